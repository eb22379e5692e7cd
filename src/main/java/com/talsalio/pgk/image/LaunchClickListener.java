/*
 * Opens its URL with ACTION_VIEW and then finishes the activity, so the promotion closes as soon
 * as the viewer has been asked for.
 */
package com.talsalio.pgk.image;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/** Open on the promotion: views the launch URL and closes the screen. */
final class LaunchClickListener implements View.OnClickListener {
    private final StartScreen screen;
    private final String url;

    LaunchClickListener(StartScreen screen, String url) {
        this.screen = screen;
        this.url = url;
    }

    public void onClick(View view) {
        this.screen.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.url)));
        this.screen.activity.finish();
    }
}
