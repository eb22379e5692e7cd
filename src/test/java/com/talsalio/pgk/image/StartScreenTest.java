/*
 * Exercises each screen of IAlemi against a local HTTP server under Robolectric: the promotion,
 * list, detail, cover and web screens, with their press images, clicks, back handling, downloads
 * with progress, retries and cancel, and the saved-name record. Images are seeded into the same
 * folder IAlemi uses, in colours and widths that tell a cached file apart from a fetched or
 * placeholder one. Tests that download pump the main looper with await so UiHandler's messages
 * run.
 */
package com.talsalio.pgk.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.talsalio.pgk.IAlemi;
import com.talsalio.pgk.storage.FileDownloader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Matches the folder IAlemi assigns to imageDir, so files written here are the cache the
     * screens read.
     */
    private final String dir = app.getExternalFilesDir(null) + "/";
    /**
     * Field initialisers run in textual order, so the server exists before url reads its port.
     * Each test gets a new instance and therefore a new server.
     */
    private final HttpServer server = serve();
    /**
     * 300000 bytes, all zero unless a test fills them, which is large enough for several progress
     * steps.
     */
    private final byte[] apk = new byte[300000];
    /**
     * Holds back the rest of /slow.apk until a test, or stop, counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final String url = "http://127.0.0.1:" + server.getAddress().getPort();

    /** Serves /app.apk, /slow.apk (held after its first bytes until released) and /icon.png; anything else is 404. */
    private HttpServer serve() {
        try {
            // Port 0 lets the system choose a free port.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                byte[] body = path.matches("/(app|slow).apk") ? apk : path.equals("/icon.png") ? png(8, 0x00ff00) : null;
                // The content length is the full body, so the download knows its length and
                // reports percentages; a length of -1 sends a 404 with no body.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body == apk) {
                    // The first 8192 bytes are flushed before any wait, so the client sees
                    // progress of 2 percent while /slow.apk is held.
                    exchange.getResponseBody().write(body, 0, 8192);
                    exchange.getResponseBody().flush();
                    try {
                        if (path.equals("/slow.apk")) release.await();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    exchange.getResponseBody().write(body, 8192, body.length - 8192);
                } else if (body != null) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            server.start();
            return server;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @After
    public void stop() {
        // Frees any handler still waiting on /slow.apk, so stopping the server is not held up.
        release.countDown();
        server.stop(0);
    }

    /**
     * A square PNG of one colour, width pixels on each side. The loop visits each pixel once, with
     * x % width as the column and x / width as the row, so width 8 gives 64 pixels.
     */
    private static byte[] png(int width, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, width, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width * width; x++) image.setRGB(x % width, x / width, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Seeds the cache with a red square; its width identifies the file later, as distinct from the
     * server's 8-pixel green icon.
     */
    private void cache(String name, int width) throws Exception {
        Files.write(new File(dir + name).toPath(), png(width, 0xff0000));
    }

    /** Starts IAlemi as the host does, on the given screen with the given extras (name, value, ...). */
    private IAlemi start(int screen, Object... extras) {
        Intent intent = new Intent(app, IAlemi.class).putExtra(Constants.EXTRA_SCREEN, screen);
        // Extras come as name and value pairs; every value used here is a String, an Integer or a
        // list, and each goes in as Serializable.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra((String) extras[i], (Serializable) extras[i + 1]);
        return Robolectric.buildActivity(IAlemi.class, intent).setup().get();
    }

    /**
     * Depth-first, with each parent before its children.
     */
    private static List<View> views(View view, List<View> all) {
        all.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), all);
        return all;
    }

    /**
     * Returns the first view in the whole window whose trimmed text equals the given text, or
     * null.
     */
    private static View view(IAlemi activity, String text) {
        for (View view : views(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) return view;
        }
        return null;
    }

    /**
     * Takes the top-left pixel, from the first frame when the drawable animates, or 0 for a
     * drawable without a bitmap; images are then told apart by colour.
     */
    private static int color(Drawable drawable) {
        if (drawable instanceof AnimationDrawable) drawable = ((AnimationDrawable) drawable).getFrame(0);
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap == null ? 0 : bitmap.getPixel(0, 0);
    }

    /**
     * Pops the next intent the app started; null when none is left.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Idles the main looper every 20 ms until the condition holds or 10 seconds pass, then once
     * more so that messages posted at the end also run.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends a down and an up event, so the activity sees a whole back press.
     */
    private static void back(IAlemi activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Screen 0 with a full set of promotion extras. The launch URL is only viewed, never fetched,
     * while the download path selects how the server answers.
     */
    private IAlemi promotion(int layoutStyle, String downloadPath) {
        return start(0, Constants.EXTRA_LAUNCH_URL, "http://127.0.0.1/launch", Constants.EXTRA_LAYOUT_STYLE, layoutStyle,
                Constants.EXTRA_ICON_URL, url + "/img/cover.v2.png", Constants.EXTRA_COVER_URL, url + "/img/thumb.jpg",
                Constants.EXTRA_TYPE, "t", Constants.EXTRA_TITLE, "Game", Constants.EXTRA_NAME, "Game",
                Constants.EXTRA_APP_NAME, "game", Constants.EXTRA_IMAGE_URL, url + downloadPath);
    }

    /**
     * View 302 holds the promotion's cover image.
     */
    private static Drawable cover(IAlemi activity) {
        return ((ImageView) activity.findViewById(302)).getDrawable();
    }

    @Test
    public void promotionShowsItsCachedCoverAndSwapsTheIconPairForStyleOne() throws Exception {
        // The screen looks up this file for the promotion's cover, so a 20-pixel cover proves the
        // cached copy was used.
        cache("coverv2t.png", 20);
        IAlemi activity = promotion(0, "/app.apk");
        assertNotNull(view(activity, "Game"));
        assertNotNull(view(activity, Constants.BUTTON_OPEN));
        assertEquals(20, ((BitmapDrawable) cover(activity)).getBitmap().getWidth());
        // The colour of the second child of view 301 under style 0, compared again after the style
        // changes.
        int icon = color(((ImageView) ((ViewGroup) activity.findViewById(301)).getChildAt(1)).getDrawable());
        new File(dir + "coverv2t.png").delete();
        activity = promotion(1, "/app.apk");
        // Without the cached file, the cover's drawable holds no bitmap.
        assertNull(((BitmapDrawable) cover(activity)).getBitmap());
        assertNotEquals(icon, color(((ImageView) ((ViewGroup) activity.findViewById(301)).getChildAt(1)).getDrawable()));
    }

    @Test
    public void promotionOpensTheLaunchUrlShowsPressedImagesAndCloses() {
        IAlemi activity = promotion(0, "/app.apk");
        View open = view(activity, Constants.BUTTON_OPEN);
        int normal = color(open.getBackground());
        long now = SystemClock.uptimeMillis();
        // Down switches to the pressed image, so the colour changes; up restores it. Because the
        // listener returns false, the view also posts a click, hence the idle before checking the
        // launch intent.
        open.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertNotEquals(normal, color(open.getBackground()));
        open.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(normal, color(open.getBackground()));
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1/launch", intent.getDataString());
        assertTrue(activity.isFinishing());

        activity = promotion(0, "/app.apk");
        ((ViewGroup) activity.findViewById(301)).getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void promotionDownloadSavesRecordsAndInstallsTheFile() throws Exception {
        // Seeded random bytes make the saved file checkable byte for byte.
        new Random(1).nextBytes(apk);
        IAlemi activity = promotion(0, "/app.apk");
        view(activity, Constants.BUTTON_DOWNLOAD).performClick();
        // The download screen shows at once, with the name and the title tag.
        assertNotNull(view(activity, "Game " + Constants.TITLE_TAG + Constants.TITLE_END));
        await(() -> activity.isFinishing());
        assertArrayEquals(apk, Files.readAllBytes(new File(dir + "app.apk").toPath()));
        assertEquals(100, StartScreen.percentDone);
        assertEquals(0, StartScreen.loadingActive);
        assertNotNull(view(activity, "100%"));
        List<View> all = views(activity.getWindow().getDecorView(), new ArrayList<>());
        View track = activity.findViewById(602);
        // In tree order, the view after 602 is the fill, which at 100 percent is as wide as 602.
        assertEquals(track.getLayoutParams().width, all.get(all.indexOf(track) + 1).getLayoutParams().width);
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("file://" + dir + "app.apk", intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // Recorded under appName plus EXTRA_TITLE, the key the list reads.
        assertEquals("Game", FileDownloader.getSavedName(app, "game" + Constants.EXTRA_TITLE));
    }

    @Test
    public void downloadCountsThreeFailedTriesOrStopsOnBack() throws Exception {
        // /missing.apk answers 404, so every try throws and the third sends FAILED.
        IAlemi activity = promotion(0, "/missing.apk");
        view(activity, Constants.BUTTON_DOWNLOAD).performClick();
        await(() -> StartScreen.loadingActive == 0);
        assertEquals(3, StartScreen.retryCount);
        assertNotNull(view(activity, "Download failed"));
        // A failure keeps the activity open with its message.
        assertFalse(activity.isFinishing());

        IAlemi slow = promotion(0, "/slow.apk");
        view(slow, Constants.BUTTON_DOWNLOAD).performClick();
        // Waits for the first flushed chunk, about 2 percent, while the server holds back the
        // rest.
        await(() -> StartScreen.percentDone > 0);
        view(slow, Constants.BUTTON_BACK).performClick();
        assertTrue(slow.isFinishing());
        assertEquals(0, StartScreen.loadingActive);
        // Lets the held body finish; the thread, seeing the flag cleared, posts no DONE, so no
        // install intent appears.
        release.countDown();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(started());
    }

    /**
     * One list entry, keyed by the constants the list screen reads.
     */
    private static HashMap<String, String> item(String appName, String icon, String url, String link) {
        HashMap<String, String> item = new HashMap<>();
        item.put(Constants.EXTRA_APP_NAME, appName);
        item.put(Constants.KEY_ICON, icon);
        item.put(Constants.KEY_URL, url);
        item.put(Constants.KEY_LINK, link);
        return item;
    }

    @Test
    public void listShowsRecordedNamesAndIconsAndOpensUrlAndLink() throws Exception {
        // Item one is cached at width 6 with the recorded name First. Item two has neither, so it
        // is fetched as the 8-pixel icon and shown under DEFAULT_NAME.
        cache("one.png", 6);
        FileDownloader.setSavedName(app, "one" + Constants.EXTRA_TITLE, "First");
        ArrayList<HashMap<String, String>> items = new ArrayList<>();
        items.add(item("one", url + "/img/one.png", "http://127.0.0.1/url1", "http://127.0.0.1/link1"));
        items.add(item("two", url + "/icon.png", "http://127.0.0.1/url2", "http://127.0.0.1/link2"));
        IAlemi activity = start(1, Constants.EXTRA_ITEMS, items);
        View first = view(activity, "First");
        View second = view(activity, Constants.DEFAULT_NAME);
        assertEquals(6, ((BitmapDrawable) ((ImageView) ((ViewGroup) first.getParent()).getChildAt(0)).getDrawable()).getBitmap().getWidth());
        assertEquals(8, ((BitmapDrawable) ((ImageView) ((ViewGroup) second.getParent()).getChildAt(0)).getDrawable()).getBitmap().getWidth());
        assertTrue(new File(dir + "icon.png").exists());
        ((ViewGroup) second.getParent()).getChildAt(2).performClick();
        assertEquals("http://127.0.0.1/url2", started().getDataString());
        ((View) second.getParent()).performClick();
        assertEquals("http://127.0.0.1/link2", started().getDataString());
    }

    @Test
    public void backKeyClosesTheListOnASecondPressAndIsIgnoredOnThePromotion() {
        // An empty list is enough: the first back press shows EXIT_PROMPT, and the second closes
        // the activity.
        IAlemi activity = start(1, Constants.EXTRA_ITEMS, new ArrayList<HashMap<String, String>>());
        back(activity);
        assertEquals(Constants.EXIT_PROMPT, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());

        ShadowToast.reset();
        activity = promotion(0, "/app.apk");
        // On the promotion, back shows nothing and keeps the activity open.
        back(activity);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void detailPlayInstallsThePresentFileElseDownloadsAndRecordsIt() throws Exception {
        // An empty app.apk matching the detail image URL's last segment makes Play install rather
        // than download.
        cache("cover.png", 6);
        new File(dir + "app.apk").createNewFile();
        IAlemi activity = start(2, Constants.EXTRA_NAME, "Game", Constants.EXTRA_DETAIL_TITLE, "Best", Constants.EXTRA_APP_NAME, "game",
                Constants.EXTRA_DETAIL_IMAGE, url + "/app.apk", Constants.EXTRA_COVER_URL, url + "/img/cover.png");
        assertNotNull(view(activity, "Best"));
        view(activity, Constants.DETAIL_BUTTON_LABEL).performClick();
        Intent intent = started();
        assertEquals("file://" + dir + "app.apk", intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertFalse(activity.isFinishing());

        // With the file gone, Play opens the download screen, whose download from /app.apk ends by
        // recording the name and closing the activity.
        new File(dir + "app.apk").delete();
        view(activity, Constants.DETAIL_BUTTON_LABEL).performClick();
        assertNotNull(view(activity, Constants.BUTTON_BACK));
        await(() -> activity.isFinishing());
        assertEquals("Game", FileDownloader.getSavedName(app, "game" + Constants.EXTRA_TITLE));
    }

    /**
     * A gif-type JSON payload whose download URL answers 404, so any download from it ends failed
     * without closing the activity.
     */
    private IAlemi payload(int screen, String iconUrl) throws Exception {
        JSONObject json = new JSONObject().put(Constants.KEY_TYPE, Constants.TYPE_GIF).put(Constants.EXTRA_NAME, "Game")
                .put(Constants.KEY_IMAGE_URL, url + "/missing.apk").put(Constants.EXTRA_APP_NAME, "game").put(Constants.EXTRA_ICON_URL, iconUrl);
        return start(screen, Constants.EXTRA_TITLE, "Game", Constants.EXTRA_JSON, json.toString());
    }

    /** The cover's or web page's own views: the image or page, the download icon, the close button. */
    private static ViewGroup container(IAlemi activity) {
        return (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /**
     * Clicks the download icon, checks that the download screen appeared, and waits for the
     * failing download to stop.
     */
    private static void downloadsFrom(IAlemi activity) throws InterruptedException {
        container(activity).getChildAt(1).performClick();
        assertNotNull(view(activity, "Game " + Constants.TITLE_TAG + Constants.TITLE_END));
        await(() -> StartScreen.loadingActive == 0);
    }

    @Test
    public void coverShowsItsCachedImageElseThePlaceholderAndDownloadsOrCloses() throws Exception {
        // A cached 12-pixel image is shown; without it, the cover shows some other image.
        cache("c.png", 12);
        IAlemi activity = payload(3, url + "/img/c.png");
        assertEquals(12, ((BitmapDrawable) ((ImageView) container(activity).getChildAt(0)).getDrawable()).getBitmap().getWidth());
        downloadsFrom(activity);

        new File(dir + "c.png").delete();
        activity = payload(3, url + "/img/c.png");
        assertNotEquals(12, ((BitmapDrawable) ((ImageView) container(activity).getChildAt(0)).getDrawable()).getBitmap().getWidth());
        // The third child, the close button, finishes the activity.
        container(activity).getChildAt(2).performClick();
        assertTrue(activity.isFinishing());
        // Without a JSON payload, the screen finishes at once.
        assertTrue(start(3, Constants.EXTRA_TITLE, "Game").isFinishing());
    }

    @Test
    public void webLoadsTheCachedFileElseAWebUrlElseNothingAndDownloadsOrCloses() throws Exception {
        // Eleven zero bytes are enough, since only the loaded URL is checked, not the content.
        Files.write(new File(dir + "w.gif").toPath(), new byte[11]);
        IAlemi activity = payload(4, url + "/img/w.gif");
        // dir already ends in a slash, so the expected URL holds two slashes before the name.
        assertEquals("file://" + dir + "/w.gif", shadowOf((WebView) container(activity).getChildAt(0)).getLastLoadedUrl());
        container(activity).getChildAt(2).performClick();
        assertTrue(activity.isFinishing());

        new File(dir + "w.gif").delete();
        activity = payload(4, url + "/img/w.gif");
        // With no cached file, the page loads the icon URL itself.
        assertEquals(url + "/img/w.gif", shadowOf((WebView) container(activity).getChildAt(0)).getLastLoadedUrl());
        downloadsFrom(activity);
        // A relative icon URL leads to no load at all.
        assertNull(shadowOf((WebView) container(payload(4, "img/w.gif")).getChildAt(0)).getLastLoadedUrl());
        // Malformed JSON finishes the screen at once.
        assertTrue(start(4, Constants.EXTRA_JSON, "{").isFinishing());
    }
}
