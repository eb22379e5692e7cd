/*
 * Receives LoadingThread's messages on the main looper, so it may touch views. PROGRESS widens the
 * fill bar and updates the text, DONE records and installs the file, and FAILED reports without
 * closing.
 */
package com.talsalio.pgk.image;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;

import com.talsalio.pgk.storage.FileDownloader;

/** Shows the download's progress on the main looper; at its end records it and installs the file. */
final class UiHandler extends Handler {
    static final int PROGRESS = 0;
    static final int DONE = 1;
    static final int FAILED = 2;
    private final StartScreen screen;

    UiHandler(StartScreen screen) {
        super(Looper.getMainLooper());
        this.screen = screen;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == PROGRESS) {
            ViewGroup.LayoutParams params = this.screen.progressFillView.getLayoutParams();
            // Scaled from view 602's width: with 400 pixels and 25 percent the fill is 100 pixels,
            // and at 100 percent it matches 602, as the download test checks.
            params.width = this.screen.activity.findViewById(602).getLayoutParams().width * msg.arg1 / 100;
            this.screen.progressFillView.setLayoutParams(params);
            this.screen.statusText.setText(msg.arg1 + "%");
        } else if (msg.what == DONE) {
            // Keyed by appName plus EXTRA_TITLE, the same key the list test records names under.
            FileDownloader.setSavedName(this.screen.activity, this.screen.appName + Constants.EXTRA_TITLE, this.screen.name);
            // The file is there now, so Play's own action installs it
            new DetailClickListener(this.screen, (String) msg.obj).onClick(null);
            StartScreen.loadingActive = 0;
            this.screen.activity.finish();
        } else {
            this.screen.statusText.setText("Download failed");
            // The activity stays open so the failure text stays visible.
            StartScreen.loadingActive = 0;
        }
    }
}
