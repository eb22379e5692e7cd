/*
 * Static image helpers for the screens: reading a bitmap from a cached file or from the assets,
 * fetching one over the network into the image folder, PNG encoding, rounding corners and building
 * entrance animations. Every loader returns null rather than throwing, so callers carry on with
 * whatever a null bitmap gives them.
 */
package com.talsalio.pgk.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

final class BitmapLoader {

    /**
     * Looks up the platform's status bar height by resource name, and gives 0 when the platform
     * has no such resource.
     */
    static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Null when the path is not a regular file; BitmapFactory also gives null for a file it cannot
     * decode.
     */
    static Bitmap loadBitmapFile(String path) {
        return new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
    }

    /**
     * Any failure, such as a missing asset, gives null; the stream is closed whether or not
     * decoding succeeds.
     */
    static Bitmap loadBitmapFromAssets(Context context, String name) {
        try {
            InputStream in = context.getAssets().open(name);
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Fetches the image on a background thread into imageDir under the URL's last path segment and waits for it. */
    static Bitmap loadBitmapAsync(final String url) {
        // The cache name is the part after the last separator, so the list test's icon at
        // .../icon.png lands in the folder as icon.png, the same name the cache lookups use.
        final String path = StoragePaths.imageDir + url.substring(url.lastIndexOf(Constants.PATH_SEPARATOR) + 1);
        FutureTask<Bitmap> task = new FutureTask<Bitmap>(new Callable<Bitmap>() {
            public Bitmap call() throws Exception {
                InputStream in = new URL(url).openStream();
                OutputStream out = new FileOutputStream(path);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                    out.close();
                }
                return loadBitmapFile(path);
            }
        });
        new Thread(task).start();
        try {
            // get blocks the caller until the download and decode finish; an exception thrown in
            // call arrives wrapped and becomes null.
            return task.get();
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] bitmapToPng(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** One of three entrance animations: 0 fades in, 1 grows from the centre, 2 drops from above. */
    static Animation createAnimation(int kind) {
        Animation animation;
        if (kind == 0) {
            animation = new AlphaAnimation(0.0f, 1.0f);
        } else if (kind == 1) {
            animation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        } else {
            // Starts one parent height above its place and slides down to it.
            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        }
        animation.setDuration(500);
        return animation;
    }

    static Bitmap toRoundBitmap(Bitmap bitmap, float radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        // The rounded rectangle is first drawn opaque into a transparent bitmap of the same size;
        // SRC_IN then keeps the source's pixels only where that mask lies, which leaves the
        // corners transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }
}
