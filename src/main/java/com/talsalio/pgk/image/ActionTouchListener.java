/*
 * Gives the same press feedback as ButtonTouchListener, but draws it from StartScreen's frame
 * bitmaps instead of its button bitmaps.
 */
package com.talsalio.pgk.image;

import android.graphics.Bitmap;

/** Download on the promotion: the second frame while pressed, the first again on release. */
final class ActionTouchListener extends ButtonTouchListener {
    ActionTouchListener(StartScreen screen) {
        super(screen);
    }

    @Override
    Bitmap image(boolean pressed) {
        return pressed ? this.screen.frameBitmap2 : this.screen.frameBitmap1;
    }
}
