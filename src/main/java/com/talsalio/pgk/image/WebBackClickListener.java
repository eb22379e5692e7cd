/*
 * Only a named subclass; a click finishes the activity as ImageClickListener does.
 */
package com.talsalio.pgk.image;

/** The web page's close button: closes the screen. */
final class WebBackClickListener extends ImageClickListener {
    WebBackClickListener(StartScreen screen) {
        super(screen);
    }
}
