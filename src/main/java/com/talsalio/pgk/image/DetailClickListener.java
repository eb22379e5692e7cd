/*
 * Decides on each click by whether the file exists in the image folder. If it is present, the
 * system is asked to open it as a package archive; if it is absent, the screen switches to the
 * download screen.
 */
package com.talsalio.pgk.image;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;

/** Play on the detail screen: installs the downloaded file, or downloads it first. */
final class DetailClickListener implements View.OnClickListener {
    private final StartScreen screen;
    private final String fileName;

    DetailClickListener(StartScreen screen, String fileName) {
        this.screen = screen;
        this.fileName = fileName;
    }

    public void onClick(View view) {
        File file = new File(StoragePaths.imageDir + this.fileName);
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            this.screen.activity.startActivity(intent);
        } else {
            this.screen.showLoading();
        }
    }
}
