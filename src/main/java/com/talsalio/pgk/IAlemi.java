/*
 * Hosts every screen in one activity: it sets the image folder, builds a StartScreen, lets an int
 * extra pick which screen to show, and hands the back key to that screen.
 */
package com.talsalio.pgk;

import android.app.Activity;
import android.os.Bundle;

import com.talsalio.pgk.image.Constants;
import com.talsalio.pgk.image.StartScreen;
import com.talsalio.pgk.image.StoragePaths;

public class IAlemi extends Activity {
    private StartScreen screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is set before StartScreen is built, because the screens and loaders join their file
        // names to it.
        StoragePaths.imageDir = getExternalFilesDir(null) + "/";
        this.screen = new StartScreen(this);
        // A missing extra reads as 0 and, like any other unlisted value, shows the splash.
        switch (getIntent().getIntExtra(Constants.EXTRA_SCREEN, 0)) {
            case 1:
                this.screen.showList();
                break;
            case 2:
                this.screen.showDetail();
                break;
            case 3:
                this.screen.showCover();
                break;
            case 4:
                this.screen.showWeb();
                break;
            default:
                this.screen.showSplash();
        }
    }

    @Override
    public void onBackPressed() {
        this.screen.handleBack();
    }
}
