/*
 * Drives the app under Robolectric from the command line. It turns a JSON file into launch extras,
 * optionally seeds the image folder, starts IAlemi, and prints the view tree after start and after
 * each scripted tap or back press. The printed indices are the ones tap numbers refer to, and
 * after each step the main looper is pumped until no download is active, so the download's results
 * show.
 */
package com.talsalio.pgk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsalio.pgk.image.StartScreen;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The start example: does the host's part and prints each screen.
 * mvn -B test -Dtest=Launch -Dextras=FILE [-Dcache=DIR] [-Dtap=N,back,...]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        // The extras property is required: without it, new File receives null and throws a
        // NullPointerException.
        JSONObject extras = new JSONObject(new String(Files.readAllBytes(new File(System.getProperty("extras")).toPath())));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IAlemi.class);
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = extras.get(key);
            // JSON numbers become int extras, so fractions are truncated: 2.7 is sent as 2.
            if (value instanceof Number) {
                intent.putExtra(key, ((Number) value).intValue());
            } else if (value instanceof JSONArray) {
                ArrayList<HashMap<String, String>> items = new ArrayList<>();
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    JSONObject object = ((JSONArray) value).getJSONObject(i);
                    HashMap<String, String> item = new HashMap<>();
                    for (Iterator<String> names = object.keys(); names.hasNext(); ) {
                        String name = names.next();
                        item.put(name, object.getString(name));
                    }
                    items.add(item);
                }
                intent.putExtra(key, items);
            } else {
                // Strings pass through unchanged, and anything else, such as a nested object, goes
                // as its JSON text; this is how a cover or web payload is supplied.
                intent.putExtra(key, value.toString());
            }
        }
        if (System.getProperty("cache") != null) {
            // This is the same folder IAlemi uses as imageDir, so the copied files act as already
            // cached images and downloads.
            File imageDir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
            for (File file : new File(System.getProperty("cache")).listFiles()) {
                Files.copy(file.toPath(), new File(imageDir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // setup runs create, start and resume, so the chosen screen is built before the first
        // print.
        Activity activity = Robolectric.buildActivity(IAlemi.class, intent).setup().get();
        List<View> views = print(activity, "start");
        // With no tap property, the split gives one empty token, so the looper is still pumped
        // once and nothing is reprinted.
        for (String tap : System.getProperty("tap", "").split(",")) {
            if (tap.equals("back")) {
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else if (!tap.isEmpty()) {
                views.get(Integer.parseInt(tap)).performClick();
            }
            // Polls every 100 ms for up to 30 seconds; when no download is running, it stops after
            // the first idle.
            for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
                shadowOf(Looper.getMainLooper()).idle();
                if (StartScreen.loadingActive == 0 || System.currentTimeMillis() > end) {
                    break;
                }
            }
            views = tap.isEmpty() ? views : print(activity, "tap " + tap);
        }
    }

    /**
     * Lists every view depth-first with its index, class, any text, image size and a WebView's
     * last URL. It then prints the latest toast, every newly started intent and whether the
     * activity is finishing.
     */
    private static List<View> print(Activity activity, String when) {
        System.out.println("== " + when);
        List<View> views = new ArrayList<>();
        collect(activity.findViewById(android.R.id.content), views);
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            StringBuilder line = new StringBuilder(i + ": " + view.getClass().getSimpleName());
            if (view instanceof TextView) {
                line.append(" \"").append(((TextView) view).getText()).append('"');
            }
            // An ImageView's own drawable wins; otherwise the background is used, taking its
            // current frame when it animates.
            Drawable image = view instanceof ImageView && ((ImageView) view).getDrawable() != null ? ((ImageView) view).getDrawable() : view.getBackground();
            if (image instanceof AnimationDrawable) {
                image = ((AnimationDrawable) image).getCurrent();
            }
            Bitmap bitmap = image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap() : null;
            line.append(bitmap == null ? "" : " image " + bitmap.getWidth() + "x" + bitmap.getHeight());
            if (view instanceof WebView) {
                line.append(" loaded ").append(shadowOf((WebView) view).getLastLoadedUrl());
            }
            System.out.println(line);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            // Reset so the same toast is not printed again after the next tap.
            ShadowToast.reset();
        }
        // getNextStartedActivity removes each intent it returns, so every started activity is
        // printed only once.
        for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started.getAction() + " " + started.getDataString() + " " + started.getType());
        }
        System.out.println("finished: " + activity.isFinishing());
        return views;
    }

    /**
     * Pre-order, with each parent before its children, giving the order that tap indices use.
     */
    private static void collect(View view, List<View> views) {
        views.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), views);
        }
    }
}
