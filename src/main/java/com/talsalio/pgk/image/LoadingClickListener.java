/*
 * Clearing loadingActive first makes LoadingThread stop between chunks and skip its DONE message,
 * so no install starts after the screen closes.
 */
package com.talsalio.pgk.image;

import android.view.View;

/** Back on the download screen: stops the download and closes the screen. */
final class LoadingClickListener extends ImageClickListener {
    LoadingClickListener(StartScreen screen) {
        super(screen);
    }

    @Override
    public void onClick(View view) {
        StartScreen.loadingActive = 0;
        super.onClick(view);
    }
}
