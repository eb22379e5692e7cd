/*
 * Switches the current activity to the download screen through StartScreen.showLoading; it neither
 * finishes the activity nor starts another.
 */
package com.talsalio.pgk.image;

import android.view.View;

/** The shared download action: shows the download screen in the same activity. */
final class CoverClickListener implements View.OnClickListener {
    private final StartScreen screen;

    CoverClickListener(StartScreen screen) {
        this.screen = screen;
    }

    public void onClick(View view) {
        this.screen.showLoading();
    }
}
