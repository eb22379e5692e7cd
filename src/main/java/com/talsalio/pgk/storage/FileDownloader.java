/*
 * Stores and reads strings in the private shared-preferences file named downloads; getSavedName
 * gives null for a key that was never written.
 */
package com.talsalio.pgk.storage;

import android.content.Context;

/** The app's record of what it has downloaded: the download screen writes it, the list reads it back. */
public final class FileDownloader {
    private static final String PREFS = "downloads";

    public static String getSavedName(Context context, String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void setSavedName(Context context, String key, String value) {
        // commit writes synchronously, so a read made right after sees the value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
}
