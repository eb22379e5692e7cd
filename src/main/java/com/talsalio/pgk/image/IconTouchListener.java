/*
 * Press feedback for the icon, using StartScreen's icon bitmaps.
 */
package com.talsalio.pgk.image;

import android.graphics.Bitmap;
import android.view.View;

/** The promotion's close icon: the second icon while pressed, the first again on release. */
final class IconTouchListener extends ButtonTouchListener {
    IconTouchListener(StartScreen screen) {
        super(screen);
    }

    @Override
    Bitmap image(boolean pressed) {
        return pressed ? this.screen.iconBitmap2 : this.screen.iconBitmap1;
    }

    @Override
    void show(View view, Bitmap bitmap) {
        this.screen.iconView.setImageBitmap(bitmap);
    }
}
