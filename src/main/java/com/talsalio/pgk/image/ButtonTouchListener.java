/*
 * Swaps a view's background between a pressed and a normal bitmap as touches arrive. Subclasses
 * change only which pair image picks and, for the icon, where show puts the bitmap.
 */
package com.talsalio.pgk.image;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;

/** Open on the promotion: the second image of its pair while pressed, the first again on release. */
class ButtonTouchListener implements View.OnTouchListener {
    final StartScreen screen;

    ButtonTouchListener(StartScreen screen) {
        this.screen = screen;
    }

    Bitmap image(boolean pressed) {
        return pressed ? this.screen.buttonBitmap2 : this.screen.buttonBitmap1;
    }

    void show(View view, Bitmap bitmap) {
        view.setBackgroundDrawable(new BitmapDrawable(bitmap));
    }

    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            show(view, image(true));
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            show(view, image(false));
        }
        // Returning false leaves the event to the view itself, so its click listener still fires
        // after release.
        return false;
    }
}
