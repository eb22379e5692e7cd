/*
 * Base close action: a click finishes the activity. The back-button subclasses reuse it, and
 * LoadingClickListener stops the download first.
 */
package com.talsalio.pgk.image;

import android.view.View;

/** The promotion's close icon: closes the screen. */
class ImageClickListener implements View.OnClickListener {
    final StartScreen screen;

    ImageClickListener(StartScreen screen) {
        this.screen = screen;
    }

    public void onClick(View view) {
        this.screen.activity.finish();
    }
}
