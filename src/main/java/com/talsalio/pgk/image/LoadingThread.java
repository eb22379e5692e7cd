/*
 * Runs the download off the main thread while StartScreen.loadingActive is 1, and talks to the
 * screen only through uiHandler messages. Failed tries count up in StartScreen.retryCount, and the
 * third one sends FAILED.
 */
package com.talsalio.pgk.image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URL;

/** Downloads screen.downloadUrl into imageDir, posting its progress, end or failure to screen.uiHandler. */
final class LoadingThread extends Thread {
    private final StartScreen screen;

    LoadingThread(StartScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        String url = this.screen.downloadUrl;
        File file = new File(StoragePaths.imageDir + url.substring(url.lastIndexOf(Constants.PATH_SEPARATOR) + 1));
        // Tries again after each IOException; a download that ends, whether whole or cut short by
        // a cleared flag, returns without another try.
        while (StartScreen.loadingActive == 1) {
            try {
                download(url, file);
                // A flag cleared during the download means the user left, so no DONE is sent.
                if (StartScreen.loadingActive == 1) {
                    this.screen.uiHandler.obtainMessage(UiHandler.DONE, file.getName()).sendToTarget();
                }
                return;
            } catch (IOException e) {
                if (++StartScreen.retryCount == 3) {
                    this.screen.uiHandler.sendEmptyMessage(UiHandler.FAILED);
                    return;
                }
            }
        }
    }

    private void download(String url, File file) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        long length = connection.getContentLength();
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            long done = 0;
            // The flag is checked before every read, so clearing it stops the transfer within one
            // 8192-byte chunk.
            for (int n; StartScreen.loadingActive == 1 && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                // With a content length of 300000, 8192 bytes give 819200 / 300000 = 2 percent; an
                // unknown length of -1 always reports 0. done is a long, so the product cannot
                // overflow an int.
                int percent = length > 0 ? (int) (done * 100 / length) : 0;
                // Messages go out only when the whole-number percent changes.
                if (percent != StartScreen.percentDone) {
                    StartScreen.percentDone = percent;
                    this.screen.uiHandler.obtainMessage(UiHandler.PROGRESS, percent, 0).sendToTarget();
                }
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
