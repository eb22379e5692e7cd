/*
 * Adds nothing of its own: a click finishes the activity through ImageClickListener.
 */
package com.talsalio.pgk.image;

/** The cover's close button: closes the screen. */
final class CoverBackClickListener extends ImageClickListener {
    CoverBackClickListener(StartScreen screen) {
        super(screen);
    }
}
