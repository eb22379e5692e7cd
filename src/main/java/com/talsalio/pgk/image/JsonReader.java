/*
 * A JSONObject parsed from text; malformed text makes the constructor throw JSONException.
 */
package com.talsalio.pgk.image;

import org.json.JSONException;
import org.json.JSONObject;

/** The JSON payload of the cover and web screens. */
final class JsonReader extends JSONObject {
    JsonReader(String json) throws JSONException {
        super(json);
    }
}
