/*
 * Builds one of several full-screen Android layouts in code on the host activity, taking its data
 * from the launching Intent's extras or from a JSON string carried in them. Each show method reads
 * its inputs and loads bitmaps from the image cache directory or from assets through BitmapLoader.
 * It sizes its views as fractions of the screen width and of the height below the status bar,
 * replaces the activity's content view, then attaches listener objects that receive this instance.
 * The constructor must run first because it requests the no-title window feature and sets
 * screenWidth and contentHeight, which every layout uses. handleBack offers a press-twice-to-exit
 * prompt, but it does nothing once a method that sets loaded has run.
 */
package com.talsalio.pgk.image;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsalio.pgk.IAlemi;
import com.talsalio.pgk.storage.FileDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public final class StartScreen {
    /**
     * Set by showList from the first cached file name containing the filter keyword; static, so
     * every instance sees the value last written.
     */
    static String cacheTag = "";
    private Bitmap coverBitmap;
    /**
     * Display height minus status bar height, set once in the constructor; every screen subtracts
     * its panel height from it and halves the rest to centre the panel vertically.
     */
    private int contentHeight;
    private String iconUrl;
    private String type;
    /**
     * Set to 1 by showSplash, showCover, showWeb and showLoading; while it is 1, handleBack
     * returns at once and the back press is ignored.
     */
    private int loaded = 0;
    /**
     * Fills the title row in showSplash; the darker colour below fills the row of action buttons.
     */
    private int bgColorLight = Color.argb(255, 173, 217, 251);
    private int bgColorDark = Color.argb(255, 202, 231, 253);
    /**
     * Static and overwritten by each constructor call; all widths, margins and button sizes below
     * are derived from it.
     */
    static int screenWidth = 0;
    private String coverUrl = null;
    private String description = null;
    IAlemi activity = null;
    String name = null;
    String title = null;
    String subtitle = null;
    String downloadUrl = null;
    String appId = null;
    String appName = null;
    /**
     * Starts as an empty array rather than null; showSplash replaces it with PNG bytes only when
     * the cached thumbnail decodes.
     */
    byte[] imageBytes = new byte[0];
    String webUrl = null;
    String mode = null;
    /**
     * Keeps its default of 1 unless showWeb parses a payload whose type equals the video type.
     */
    int playCount = 1;
    /**
     * Parallel arrays filled by showList, all sized to the item count, so index i in each one
     * describes the same item.
     */
    static String[] itemNames = null;
    static String[] itemUrls = null;
    static String[] itemLinks = null;
    static String[] itemIds = null;
    static String[] itemIcons = null;
    static Bitmap listTitleBitmap = null;
    /**
     * Created only by showLoading; kept as fields rather than locals so they stay reachable after
     * that method returns.
     */
    TextView statusText = null;
    ImageView progressFillView = null;
    /**
     * Reset to 1, 0 and 0 by showLoading before LoadingThread starts; handleBack sets
     * loadingActive back to 0 when backMode is 1.
     */
    public static int loadingActive = 0;
    public static int percentDone = 0;
    public static int retryCount = 0;
    /**
     * Ten labels, each a number followed by UNIT_SUFFIX, in descending order.
     */
    static String[] levelLabels = {"193" + Constants.UNIT_SUFFIX, "152" + Constants.UNIT_SUFFIX, "117" + Constants.UNIT_SUFFIX, "94" + Constants.UNIT_SUFFIX, "85" + Constants.UNIT_SUFFIX, "64" + Constants.UNIT_SUFFIX, "47" + Constants.UNIT_SUFFIX, "32" + Constants.UNIT_SUFFIX, "21" + Constants.UNIT_SUFFIX, "10" + Constants.UNIT_SUFFIX};
    /**
     * Id given to the loading title so that the progress track and fill can be placed BELOW it.
     */
    int titleId = 601;
    Bitmap frameBitmap1 = null;
    Bitmap frameBitmap2 = null;
    Bitmap buttonBitmap1 = null;
    Bitmap buttonBitmap2 = null;
    Bitmap iconBitmap1 = null;
    Bitmap iconBitmap2 = null;
    ImageView iconView = null;
    /**
     * Stays -1 until showLoading sets it to 1; handleBack checks it to decide whether to clear
     * loadingActive on exit.
     */
    private int backMode = -1;
    Handler uiHandler = new UiHandler(this);
    /**
     * Starts at 0, so the first back press is always more than 1500 ms after it and shows the
     * prompt instead of closing.
     */
    private long lastBackTime = 0;
    /**
     * One listener instance shared by the splash download button, the cover screen's animated
     * button and the web screen's animated icon.
     */
    private View.OnClickListener clickListener = new CoverClickListener(this);

    public StartScreen(IAlemi activity) {
        // The feature request has to come before the first setContentView, which each show method
        // makes later; Android rejects feature requests once content has been added.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.activity = activity;
        Display display = this.activity.getWindowManager().getDefaultDisplay();
        // Example: a display 1280 px high with a 50 px status bar gives contentHeight 1230, the
        // height used for centring.
        this.contentHeight = display.getHeight() - BitmapLoader.getStatusBarHeight(this.activity);
        screenWidth = display.getWidth();
    }

    /**
     * Reads the app details from the Intent extras, loads the cached cover and thumbnail, then
     * builds a title row, a cover image and a row of open and download buttons, stacked by
     * id-based BELOW rules.
     */
    public final void showSplash() {
        // Marks the screen so handleBack ignores back presses.
        this.loaded = 1;
        Intent splashIntent = this.activity.getIntent();
        String webUrl = splashIntent.getStringExtra(Constants.EXTRA_LAUNCH_URL);
        int layoutStyle = splashIntent.getIntExtra(Constants.EXTRA_LAYOUT_STYLE, 0);
        this.name = splashIntent.getStringExtra(Constants.EXTRA_NAME);
        this.title = splashIntent.getStringExtra(Constants.EXTRA_TITLE);
        this.iconUrl = splashIntent.getStringExtra(Constants.EXTRA_ICON_URL);
        this.downloadUrl = splashIntent.getStringExtra(Constants.EXTRA_IMAGE_URL);
        this.appId = splashIntent.getStringExtra(Constants.EXTRA_APP_ID);
        this.appName = splashIntent.getStringExtra(Constants.EXTRA_APP_NAME);
        this.description = splashIntent.getStringExtra(Constants.EXTRA_DESCRIPTION);
        this.subtitle = splashIntent.getStringExtra(Constants.EXTRA_SUBTITLE);
        this.type = splashIntent.getStringExtra(Constants.EXTRA_TYPE);
        String coverUrlExtra = splashIntent.getStringExtra(Constants.EXTRA_COVER_URL);
        // The name runs from the last path separator to the end (the separator is kept, because
        // there is no +1), with EXT_COVER removed and characters matching the regex stripped; with
        // type and EXT_COVER appended it forms the cached cover path. A missing icon URL extra
        // makes iconUrl null, and this line then throws.
        String iconName = this.iconUrl.substring(this.iconUrl.lastIndexOf(Constants.PATH_SEPARATOR)).replace(Constants.EXT_COVER, "").replaceAll(Constants.INVALID_CHARS_REGEX, "");
        // If the cached cover exists but does not decode, an asset bitmap is used instead; if the
        // file is absent, coverBitmap keeps its earlier value, null on a fresh instance, and the
        // cover view below shows nothing.
        if (new File(StoragePaths.imageDir + iconName + this.type + Constants.EXT_COVER).exists()) {
            this.coverBitmap = BitmapLoader.loadBitmapFile(StoragePaths.imageDir + iconName + this.type + Constants.EXT_COVER);
            if (this.coverBitmap == null) {
                this.coverBitmap = BitmapLoader.loadBitmapFromAssets(this.activity, new String(new byte[]{}));
            }
        }
        // Same naming scheme as the cover above, with EXT_THUMB in place of EXT_COVER, so cached
        // files are found by URL tail plus type.
        String thumbName = coverUrlExtra.substring(coverUrlExtra.lastIndexOf(Constants.PATH_SEPARATOR)).replace(Constants.EXT_THUMB, "").replaceAll(Constants.INVALID_CHARS_REGEX, "");
        File imageFile = new File(StoragePaths.imageDir + thumbName + this.type + Constants.EXT_THUMB);
        if (imageFile.exists()) {
            Bitmap backgroundBitmap = BitmapLoader.loadBitmapFile(StoragePaths.imageDir + thumbName + this.type + Constants.EXT_THUMB);
            // A cached thumbnail that fails to decode makes BitmapLoader fetch it from the remote
            // URL; one that decodes is kept as PNG bytes in imageBytes.
            if (backgroundBitmap == null) {
                BitmapLoader.loadBitmapAsync(coverUrlExtra);
            }
            if (backgroundBitmap != null) {
                this.imageBytes = BitmapLoader.bitmapToPng(backgroundBitmap);
            }
        }
        // Two asset frames of 500 ms each; setOneShot(false) further down makes them alternate
        // without end on the download button.
        AnimationDrawable downloadAnimation = new AnimationDrawable();
        this.frameBitmap1 = BitmapLoader.loadBitmapFromAssets(this.activity, new String(new byte[]{106}));
        this.frameBitmap2 = BitmapLoader.loadBitmapFromAssets(this.activity, new String(new byte[]{107}));
        this.buttonBitmap1 = BitmapLoader.loadBitmapFromAssets(this.activity, new String(new byte[]{108}));
        this.buttonBitmap2 = BitmapLoader.loadBitmapFromAssets(this.activity, new String(new byte[]{109}));
        // Style 1 swaps which of the two icon assets is iconBitmap1; iconView first shows
        // iconBitmap1.
        if (layoutStyle == 1) {
            this.iconBitmap1 = BitmapLoader.loadBitmapFromAssets(this.activity, new String(new byte[]{105}));
            this.iconBitmap2 = BitmapLoader.loadBitmapFromAssets(this.activity, new String(new byte[]{104}));
        } else {
            this.iconBitmap1 = BitmapLoader.loadBitmapFromAssets(this.activity, new String(new byte[]{104}));
            this.iconBitmap2 = BitmapLoader.loadBitmapFromAssets(this.activity, new String(new byte[]{105}));
        }
        Bitmap titleBitmap = BitmapLoader.loadBitmapFromAssets(this.activity, new String(new byte[]{103}));
        downloadAnimation.addFrame(new BitmapDrawable(BitmapLoader.loadBitmapFromAssets(this.activity, new String(new byte[]{106}))), 500);
        downloadAnimation.addFrame(new BitmapDrawable(BitmapLoader.loadBitmapFromAssets(this.activity, new String(new byte[]{107}))), 500);
        // Example with screenWidth 720 and contentHeight 1230: w = 675, h = 1350 / 3 = 450, left =
        // 45 / 2 = 22, top = 780 / 2 = 390. h is used only to compute top.
        int w = screenWidth * 15 / 16;
        int h = (w << 1) / 3;
        int left = (screenWidth - w) / 2;
        int top = (this.contentHeight - h) / 2;
        RelativeLayout rl = new RelativeLayout(this.activity);
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        rllp.setMargins(left, top, 0, 0);
        RelativeLayout titleRl = new RelativeLayout(this.activity);
        // The id lets the cover view's layout rule place it BELOW this title row.
        titleRl.setId(301);
        titleRl.setBackgroundColor(this.bgColorLight);
        TextView titleView = new TextView(this.activity);
        titleView.setBackgroundDrawable(new BitmapDrawable(titleBitmap));
        titleView.setTextColor(Color.BLACK);
        titleView.setText(new StringBuilder("  ").append(this.title).toString());
        titleRl.addView(titleView);
        RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        titleLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        this.iconView = new ImageView(this.activity);
        this.iconView.setImageBitmap(this.iconBitmap1);
        titleRl.addView(this.iconView, titleLp);
        // The cover is w wide and w * 14 / 30 high, for example 675 * 14 / 30 = 315 px.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, w * 14 / 30);
        lp.addRule(RelativeLayout.BELOW, titleRl.getId());
        lp.setMargins(left, 0, 0, 0);
        ImageView coverView = new ImageView(this.activity);
        // The id lets the action row's rule place it BELOW the cover.
        coverView.setId(302);
        coverView.setScaleType(ImageView.ScaleType.FIT_XY);
        coverView.setBackgroundColor(Color.TRANSPARENT);
        coverView.setImageBitmap(this.coverBitmap);
        RelativeLayout.LayoutParams alp = new RelativeLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        alp.addRule(RelativeLayout.BELOW, coverView.getId());
        alp.setMargins(left, 0, 0, 0);
        LinearLayout actionLayout = new LinearLayout(this.activity);
        actionLayout.setOrientation(LinearLayout.HORIZONTAL);
        actionLayout.setBackgroundColor(this.bgColorDark);
        LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Weight 1 on both buttons splits the row width equally between them.
        buttonLp.weight = 1.0f;
        buttonLp.gravity = Gravity.CENTER_VERTICAL;
        Button downloadButton = new Button(this.activity);
        downloadButton.setGravity(Gravity.LEFT);
        downloadButton.setTextSize(18.0f);
        downloadButton.setBackgroundDrawable(downloadAnimation);
        downloadAnimation.setOneShot(false);
        downloadAnimation.start();
        downloadButton.setTextColor(Color.BLACK);
        downloadButton.setText(new StringBuilder("  ").append(Constants.BUTTON_DOWNLOAD).toString());
        Button launchButton = new Button(this.activity);
        launchButton.setTextSize(18.0f);
        launchButton.setBackgroundDrawable(new BitmapDrawable(this.buttonBitmap1));
        launchButton.setTextColor(Color.BLACK);
        launchButton.setText(new StringBuilder("  ").append(Constants.BUTTON_OPEN).toString());
        launchButton.setGravity(Gravity.LEFT);
        // Adding launch before download puts the open button on the left in the horizontal row.
        actionLayout.addView(launchButton, buttonLp);
        actionLayout.addView(downloadButton, buttonLp);
        rl.addView(titleRl, rllp);
        rl.addView(coverView, lp);
        rl.addView(actionLayout, alp);
        // The animation is set after the layout becomes the content view; nextInt(3) picks index
        // 0, 1 or 2 at random.
        this.activity.setContentView(rl);
        rl.clearAnimation();
        rl.setAnimation(BitmapLoader.createAnimation(new Random().nextInt(3)));
        // The open button's listener gets the launch URL read from the extras; the download button
        // uses the shared clickListener.
        launchButton.setOnClickListener(new LaunchClickListener(this, webUrl));
        downloadButton.setOnClickListener(this.clickListener);
        this.iconView.setOnClickListener(new ImageClickListener(this));
        launchButton.setOnTouchListener(new ButtonTouchListener(this));
        downloadButton.setOnTouchListener(new ActionTouchListener(this));
        this.iconView.setOnTouchListener(new IconTouchListener(this));
    }

    /**
     * Finds a cache tag, copies the Intent's item maps into the static parallel arrays, and shows
     * a grey title bar with a ListView beneath it.
     */
    public final void showList() {
        // Takes the tag of the first cached file whose name contains the filter keyword
        File file = new File(StoragePaths.imageDir);
        if (file.exists()) {
            String[] cachedFiles = file.list();
            int i = 0;
            while (true) {
                if (i >= cachedFiles.length) {
                    break;
                }
                if (cachedFiles[i].contains(Constants.KEYWORD_FILTER)) {
                    // The tag is the file name with EXT_THUMB removed and invalid characters
                    // stripped; when no name matches, cacheTag keeps whatever value it had.
                    cacheTag = cachedFiles[i].replace(Constants.EXT_THUMB, "").replaceAll(Constants.INVALID_CHARS_REGEX, "");
                    break;
                }
                i++;
            }
        }
        // Each map in the serialized list yields one entry in every array, so a list of three maps
        // makes five arrays of length three.
        ArrayList<HashMap<String, String>> items = (ArrayList) this.activity.getIntent().getSerializableExtra(Constants.EXTRA_ITEMS);
        itemNames = new String[items.size()];
        itemUrls = new String[items.size()];
        itemLinks = new String[items.size()];
        itemIds = new String[items.size()];
        itemIcons = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            HashMap<String, String> item = items.get(i);
            itemIcons[i] = item.get(Constants.KEY_ICON);
            itemUrls[i] = item.get(Constants.KEY_URL);
            itemLinks[i] = item.get(Constants.KEY_LINK);
            // The item id is read under the same key as the app name extra.
            itemIds[i] = item.get(Constants.EXTRA_APP_NAME);
            // The display name is stored under the id followed by EXTRA_TITLE; String.valueOf
            // turns a null id into the text "null", and a missing saved name falls back to
            // DEFAULT_NAME.
            itemNames[i] = FileDownloader.getSavedName(this.activity, new StringBuilder(String.valueOf(itemIds[i])).append(Constants.EXTRA_TITLE).toString());
            if (itemNames[i] == null) {
                itemNames[i] = Constants.DEFAULT_NAME;
            }
        }
        listTitleBitmap = BitmapLoader.loadBitmapFromAssets(this.activity, new String(new byte[]{116}));
        RelativeLayout rl = new RelativeLayout(this.activity);
        // Dividing before multiplying rounds down first: 1080 / 16 * 15 = 67 * 15 = 1005, whereas
        // 1080 * 15 / 16 would give 1012.
        int listWidth = screenWidth / 16 * 15;
        TextView titleView = new TextView(this.activity);
        titleView.setId(201);
        RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(listWidth, screenWidth / 10);
        // The top margin centres a block three quarters of listWidth high; the title bar itself is
        // screenWidth / 10 high.
        tvlp.setMargins((screenWidth - listWidth) / 2, (this.contentHeight - listWidth * 3 / 4) / 2, 0, 0);
        titleView.setLayoutParams(tvlp);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(Constants.LIST_PLACEHOLDER);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(20.0f);
        titleView.setBackgroundColor(Color.argb(255, 225, 225, 225));
        ListView listView = new ListView(this.activity);
        RelativeLayout.LayoutParams lvlp = new RelativeLayout.LayoutParams(listWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        lvlp.addRule(RelativeLayout.BELOW, titleView.getId());
        lvlp.setMargins((screenWidth - listWidth) / 2, 0, 0, 0);
        listView.setLayoutParams(lvlp);
        // The adapter receives only the activity; the arrays above are filled before it is
        // created.
        listView.setAdapter(new ListAdapter(this.activity));
        rl.addView(titleView);
        rl.addView(listView);
        this.activity.setContentView(rl);
    }

    /**
     * Reads the detail extras and builds a white panel with a cover image on the left, a column of
     * name, title, subtitle and description text to its right, and a centred button below.
     */
    public final void showDetail() {
        Intent detailIntent = this.activity.getIntent();
        this.name = detailIntent.getStringExtra(Constants.EXTRA_NAME);
        this.appName = detailIntent.getStringExtra(Constants.EXTRA_APP_NAME);
        this.title = detailIntent.getStringExtra(Constants.EXTRA_DETAIL_TITLE);
        this.subtitle = detailIntent.getStringExtra(Constants.EXTRA_SUBTITLE);
        this.description = detailIntent.getStringExtra(Constants.EXTRA_DESCRIPTION);
        this.downloadUrl = detailIntent.getStringExtra(Constants.EXTRA_DETAIL_IMAGE);
        this.coverUrl = detailIntent.getStringExtra(Constants.EXTRA_COVER_URL);
        // Here the +1 drops the separator, so the cover file is looked up as imageDir, separator,
        // then the bare file name.
        String coverName = this.coverUrl.substring(this.coverUrl.lastIndexOf(Constants.PATH_SEPARATOR) + 1);
        String downloadName = this.downloadUrl.substring(this.downloadUrl.lastIndexOf(Constants.PATH_SEPARATOR) + 1);
        File coverFile = new File(StoragePaths.imageDir + Constants.PATH_SEPARATOR + coverName);
        Bitmap coverBmp = BitmapLoader.loadBitmapFile(coverFile.toString());
        // When the cached file does not decode, the result of BitmapLoader's asynchronous load is
        // shown instead.
        if (coverBmp == null) {
            coverBmp = BitmapLoader.loadBitmapAsync(this.coverUrl);
        }
        Bitmap bgBmp = BitmapLoader.loadBitmapFromAssets(this.activity, new String(new byte[]{116}));
        RelativeLayout bodyLayout = new RelativeLayout(this.activity);
        // Example with screenWidth 720: 720 / 8 * 7 = 630 wide and 630 * 3 / 4 = 472 high, centred
        // on both axes by the margins.
        int contentWidth = screenWidth / 8 * 7;
        RelativeLayout contentLayout = new RelativeLayout(this.activity);
        contentLayout.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(contentWidth, contentWidth * 3 / 4);
        rllp.setMargins((screenWidth - contentWidth) / 2, (this.contentHeight - contentWidth * 3 / 4) / 2, 0, 0);
        contentLayout.setLayoutParams(rllp);
        ImageView imageView = new ImageView(this.activity);
        imageView.setId(101);
        // The image is a square one sixth of the screen width with margins of one forty-eighth,
        // for example 120 px and 15 px at width 720.
        RelativeLayout.LayoutParams ivlp = new RelativeLayout.LayoutParams(screenWidth / 6, screenWidth / 6);
        ivlp.setMargins(screenWidth / 48, screenWidth / 48, 0, 0);
        imageView.setLayoutParams(ivlp);
        imageView.setImageBitmap(coverBmp);
        TextView nameView = new TextView(this.activity);
        nameView.setId(102);
        RelativeLayout.LayoutParams nvlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The text views form a chain: the name sits right of the image, and the title, subtitle
        // and description each sit BELOW the previous one. The ids 101 to 104 make these rules
        // resolvable.
        nvlp.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
        nvlp.setMargins(screenWidth / 48, screenWidth / 96, 0, 0);
        nameView.setLayoutParams(nvlp);
        nameView.setTextSize(17.0f);
        nameView.setTextColor(Color.BLACK);
        nameView.setText(this.name);
        nameView.getPaint().setFakeBoldText(true);
        TextView titleView = new TextView(this.activity);
        titleView.setId(103);
        RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvlp.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
        tvlp.addRule(RelativeLayout.BELOW, nameView.getId());
        tvlp.setMargins(screenWidth / 48, screenWidth / 96, 0, 0);
        titleView.setLayoutParams(tvlp);
        titleView.setTextSize(15.0f);
        titleView.setTextColor(Color.RED);
        titleView.getPaint().setFakeBoldText(true);
        titleView.setText(this.title);
        TextView subtitleView = new TextView(this.activity);
        subtitleView.setId(104);
        RelativeLayout.LayoutParams svlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        svlp.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
        svlp.addRule(RelativeLayout.BELOW, titleView.getId());
        svlp.setMargins(screenWidth / 48, screenWidth / 96, 0, 0);
        subtitleView.setLayoutParams(svlp);
        subtitleView.setTextSize(15.0f);
        subtitleView.setTextColor(Color.GREEN);
        subtitleView.getPaint().setFakeBoldText(true);
        subtitleView.setText(this.subtitle);
        TextView descView = new TextView(this.activity);
        RelativeLayout.LayoutParams dvlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dvlp.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
        dvlp.addRule(RelativeLayout.BELOW, subtitleView.getId());
        dvlp.setMargins(screenWidth / 48, screenWidth / 96, 0, 0);
        descView.setLayoutParams(dvlp);
        descView.setTextSize(13.0f);
        descView.setTextColor(Color.BLACK);
        descView.setText(this.description);
        Button playButton = new Button(this.activity);
        playButton.setBackgroundDrawable(new BitmapDrawable(bgBmp));
        // Shifting left by 2 multiplies by 4, so the button is four fifths of the panel width; at
        // 630 it is 504 px wide with a top margin of 630 * 10 / 17 = 370.
        RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams((contentWidth << 2) / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        blp.setMargins(0, contentWidth * 10 / 17, 0, 0);
        playButton.setLayoutParams(blp);
        playButton.setText(Constants.DETAIL_BUTTON_LABEL);
        playButton.getPaint().setFakeBoldText(true);
        // The listener gets the download URL's file name without the separator.
        playButton.setOnClickListener(new DetailClickListener(this, downloadName));
        contentLayout.addView(imageView);
        contentLayout.addView(nameView);
        contentLayout.addView(titleView);
        contentLayout.addView(subtitleView);
        contentLayout.addView(descView);
        contentLayout.addView(playButton);
        bodyLayout.addView(contentLayout);
        this.activity.setContentView(bodyLayout);
    }

    /**
     * Parses the JSON extra, loads the cover from the cache or an asset, and shows it rounded in a
     * centred frame with an animated button at the bottom and a small back button at the top
     * right.
     */
    public final void showCover() {
        this.loaded = 1;
        Intent coverIntent = this.activity.getIntent();
        String payload = coverIntent.getStringExtra(Constants.EXTRA_JSON);
        try {
            JsonReader reader = new JsonReader(payload);
            this.name = reader.getString(Constants.EXTRA_NAME);
            this.downloadUrl = reader.getString(Constants.KEY_IMAGE_URL);
            this.appName = reader.getString(Constants.EXTRA_APP_NAME);
            this.webUrl = reader.getString(Constants.EXTRA_ICON_URL);
            // The substring keeps the separator, so the cache path is imageDir directly followed
            // by the separator and the URL's file name.
            File remoteFile = new File(StoragePaths.imageDir + this.webUrl.substring(this.webUrl.lastIndexOf(Constants.PATH_SEPARATOR)));
            if (remoteFile.exists()) {
                this.coverBitmap = BitmapLoader.loadBitmapFile(remoteFile.toString());
            }
            // Layout below calls getWidth on coverBitmap, so when neither the cache nor the asset
            // gives a bitmap the activity is finished before any view is built.
            if (this.coverBitmap == null) {
                this.coverBitmap = BitmapLoader.loadBitmapFromAssets(this.activity, new String(new byte[]{105, 109}));
                if (this.coverBitmap == null) {
                    this.activity.finish();
                    return;
                }
            }
        } catch (Exception e) {
            this.activity.finish();
            return;
        }
        int coverWidth = this.coverBitmap.getWidth();
        int coverHeight = this.coverBitmap.getHeight();
        RelativeLayout bodyLayout = new RelativeLayout(this.activity);
        int contentWidth = screenWidth * 15 / 16;
        // This local shadows the field: at width 675 the frame is 675 * 35 / 46 = 513 high, or 675
        // for a square cover, and the margin below centres it within the field's screen height.
        int contentHeight = contentWidth * 35 / 46;
        // Square covers get a square frame
        if (coverWidth == coverHeight) {
            contentHeight = contentWidth;
        }
        RelativeLayout containerLayout = new RelativeLayout(this.activity);
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(contentWidth, contentHeight);
        rllp.setMargins((screenWidth - contentWidth) / 2, (this.contentHeight - contentHeight) / 2, 0, 0);
        containerLayout.setLayoutParams(rllp);
        LinearLayout.LayoutParams wrapperParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        wrapperParams.gravity = 13;
        ImageView coverView = new ImageView(this.activity);
        coverView.setLayoutParams(wrapperParams);
        Bitmap roundBmp = null;
        // A blank bitmap the size of the cover is rounded with radius 16 as the background; if
        // creating it throws, null is passed on to toRoundBitmap.
        try {
            roundBmp = Bitmap.createBitmap(coverWidth, coverHeight, Bitmap.Config.ALPHA_8);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        coverView.setBackgroundDrawable(new BitmapDrawable(BitmapLoader.toRoundBitmap(roundBmp, 16.0f)));
        // Three pixels of padding on each side inset the rounded cover image within the rounded
        // background.
        coverView.setPadding(3, 3, 3, 3);
        coverView.setImageDrawable(new BitmapDrawable(BitmapLoader.toRoundBitmap(this.coverBitmap, 16.0f)));
        containerLayout.addView(coverView);
        // At screenWidth 720 the button is 288 by 86 px, 180 px from the left and 3 px above the
        // bottom edge.
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams((screenWidth << 1) / 5, screenWidth * 3 / 25);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        iconParams.leftMargin = screenWidth / 4;
        iconParams.bottomMargin = 3;
        Button iconButton = new Button(this.activity);
        iconButton.setLayoutParams(iconParams);
        iconButton.setGravity(Gravity.CENTER_HORIZONTAL);
        AnimationDrawable iconAnim = new AnimationDrawable();
        iconAnim.addFrame(new BitmapDrawable(BitmapLoader.loadBitmapFromAssets(this.activity, new String(new byte[]{100, 114}))), 500);
        iconAnim.addFrame(new BitmapDrawable(BitmapLoader.loadBitmapFromAssets(this.activity, new String(new byte[]{100, 119}))), 500);
        iconButton.setBackgroundDrawable(iconAnim);
        iconAnim.setOneShot(false);
        iconAnim.start();
        iconButton.setOnClickListener(this.clickListener);
        containerLayout.addView(iconButton);
        // The back button is a square of screenWidth * 4 / 50 px, for example 57 px at width 720,
        // 3 px in from the top and right edges.
        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams((screenWidth << 2) / 50, (screenWidth << 2) / 50);
        backParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        backParams.topMargin = 3;
        backParams.rightMargin = 3;
        Button backButton = new Button(this.activity);
        backButton.setLayoutParams(backParams);
        backButton.setBackgroundDrawable(new BitmapDrawable(BitmapLoader.loadBitmapFromAssets(this.activity, new String(new byte[]{111}))));
        backButton.setOnClickListener(new CoverBackClickListener(this));
        containerLayout.addView(backButton);
        bodyLayout.addView(containerLayout);
        this.activity.setContentView(bodyLayout);
        containerLayout.clearAnimation();
        containerLayout.setAnimation(BitmapLoader.createAnimation(new Random().nextInt(3)));
    }

    /**
     * Parses the JSON extra, then shows the cached or remote page in a WebView inside a centred
     * frame, with an animated icon chosen by the type field and a back button.
     */
    public final void showWeb() {
        this.loaded = 1;
        Intent webIntent = this.activity.getIntent();
        String payload = webIntent.getStringExtra(Constants.EXTRA_JSON);
        try {
            JsonReader reader = new JsonReader(payload);
            this.mode = reader.getString(Constants.KEY_TYPE);
            // playCount is read only for the video type; for other types it keeps its current
            // value.
            if (Constants.TYPE_VIDEO.equals(this.mode)) {
                this.playCount = reader.getInt(Constants.KEY_PLAY_COUNT);
            }
            this.name = reader.getString(Constants.EXTRA_NAME);
            this.downloadUrl = reader.getString(Constants.KEY_IMAGE_URL);
            this.appName = reader.getString(Constants.EXTRA_APP_NAME);
            this.webUrl = reader.getString(Constants.EXTRA_ICON_URL);
        } catch (Exception e) {
            this.activity.finish();
            return;
        }
        RelativeLayout bodyLayout = new RelativeLayout(this.activity);
        int contentWidth = screenWidth * 15 / 16;
        int contentHeight = contentWidth * 35 / 46;
        // Unlike showCover, the +1 drops the separator, and the path adds its own separator after
        // imageDir.
        String imageName = this.webUrl.substring(this.webUrl.lastIndexOf(Constants.PATH_SEPARATOR) + 1);
        Bitmap imageBmp = BitmapLoader.loadBitmapFile(StoragePaths.imageDir + Constants.PATH_SEPARATOR + imageName);
        // The frame turns square only when the cached file decodes as a square bitmap; otherwise
        // it keeps the 35 / 46 ratio.
        if (imageBmp != null && imageBmp.getWidth() == imageBmp.getHeight()) {
            contentHeight = contentWidth;
        }
        RelativeLayout containerLayout = new RelativeLayout(this.activity);
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(contentWidth, contentHeight);
        rllp.setMargins((screenWidth - contentWidth) / 2, (this.contentHeight - contentHeight) / 2, 0, 0);
        containerLayout.setLayoutParams(rllp);
        LinearLayout.LayoutParams wrapperParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        wrapperParams.gravity = 13;
        WebView webView = new WebView(this.activity);
        webView.setLayoutParams(wrapperParams);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Prefers the cached copy when it is not empty
        File localFile = new File(StoragePaths.imageDir + Constants.PATH_SEPARATOR + imageName);
        // A cached file of 10 bytes or fewer is skipped; a URL whose scheme is not http or https
        // is never loaded, and the WebView then stays blank.
        if (localFile.exists() && localFile.length() > 10) {
            webView.loadUrl(Constants.FILE_URL_PREFIX + StoragePaths.imageDir + Constants.PATH_SEPARATOR + imageName);
        } else if (isWebUrl(this.webUrl)) {
            webView.loadUrl(this.webUrl);
        }
        containerLayout.addView(webView);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams((screenWidth << 1) / 5, screenWidth * 3 / 25);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Unlike the cover screen, no left margin is set, so the icon sits at the left edge, 8 px
        // above the bottom.
        iconParams.bottomMargin = 8;
        ImageView iconView = new ImageView(this.activity);
        iconView.setLayoutParams(iconParams);
        AnimationDrawable iconAnim = new AnimationDrawable();
        // Video and gif types each get two 500 ms frames; any other type gets no frames, so the
        // icon has nothing to draw.
        if (Constants.TYPE_VIDEO.equals(this.mode)) {
            iconAnim.addFrame(new BitmapDrawable(BitmapLoader.loadBitmapFromAssets(this.activity, new String(new byte[]{}))), 500);
            iconAnim.addFrame(new BitmapDrawable(BitmapLoader.loadBitmapFromAssets(this.activity, new String(new byte[]{115, 119}))), 500);
        } else if (Constants.TYPE_GIF.equals(this.mode)) {
            iconAnim.addFrame(new BitmapDrawable(BitmapLoader.loadBitmapFromAssets(this.activity, new String(new byte[]{100, 114}))), 500);
            iconAnim.addFrame(new BitmapDrawable(BitmapLoader.loadBitmapFromAssets(this.activity, new String(new byte[]{100, 119}))), 500);
        }
        iconAnim.setOneShot(false);
        iconView.setImageDrawable(iconAnim);
        iconAnim.start();
        iconView.setOnClickListener(this.clickListener);
        containerLayout.addView(iconView);
        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams((screenWidth << 2) / 50, (screenWidth << 2) / 50);
        backParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        backParams.topMargin = 3;
        backParams.rightMargin = 3;
        Button backButton = new Button(this.activity);
        backButton.setLayoutParams(backParams);
        backButton.setBackgroundDrawable(new BitmapDrawable(BitmapLoader.loadBitmapFromAssets(this.activity, new String(new byte[]{111}))));
        backButton.setOnClickListener(new WebBackClickListener(this));
        containerLayout.addView(backButton);
        bodyLayout.addView(containerLayout);
        this.activity.setContentView(bodyLayout);
        containerLayout.clearAnimation();
        containerLayout.setAnimation(BitmapLoader.createAnimation(new Random().nextInt(3)));
    }

    /**
     * Resets the shared loading state, builds a panel with a title, a progress track with a fill
     * bar, status text and a back button, then starts LoadingThread.
     */
    public final void showLoading() {
        this.loaded = 1;
        loadingActive = 1;
        percentDone = 0;
        retryCount = 0;
        // showLoading is the only place backMode becomes 1.
        this.backMode = 1;
        Intent loadIntent = this.activity.getIntent();
        this.title = loadIntent.getStringExtra(Constants.EXTRA_TITLE);
        Bitmap textureBmp = BitmapLoader.loadBitmapFromAssets(this.activity, new String(new byte[]{116}));
        Bitmap progressBmp = BitmapLoader.loadBitmapFromAssets(this.activity, new String(new byte[]{113}));
        Bitmap progressFgBmp = BitmapLoader.loadBitmapFromAssets(this.activity, new String(new byte[]{114}));
        RelativeLayout bodyLayout = new RelativeLayout(this.activity);
        int contentWidth = screenWidth * 15 / 16;
        // Example: at width 675 the panel is 225 + 33 = 258 px high.
        int contentHeight = contentWidth / 3 + contentWidth / 20;
        RelativeLayout containerLayout = new RelativeLayout(this.activity);
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(contentWidth, contentHeight);
        rllp.setMargins((screenWidth - contentWidth) / 2, (this.contentHeight - contentHeight) / 2, 0, 0);
        containerLayout.setLayoutParams(rllp);
        containerLayout.setBackgroundColor(Color.argb(255, 250, 250, 250));
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        titleParams.setMargins(0, contentWidth / 40, 0, 0);
        TextView titleView = new TextView(this.activity);
        titleView.setId(this.titleId);
        // String.valueOf turns a missing title extra into the text "null" instead of throwing.
        titleView.setText(new StringBuilder(String.valueOf(this.title)).append(" ").append(Constants.TITLE_TAG).append(Constants.TITLE_END).toString());
        titleView.setTextColor(Color.BLACK);
        titleView.getPaint().setFakeBoldText(true);
        titleView.setLayoutParams(titleParams);
        // At width 675 the track is 607 by 20 px (675 * 9 / 290 = 20).
        int progressWidth = (contentWidth * 9) / 10;
        int progressHeight = (contentWidth * 9) / 290;
        RelativeLayout.LayoutParams trackParams = new RelativeLayout.LayoutParams(progressWidth, progressHeight);
        trackParams.setMargins(contentWidth / 20, contentWidth / 20, 0, 0);
        trackParams.addRule(RelativeLayout.BELOW, this.titleId);
        ImageView trackView = new ImageView(this.activity);
        trackView.setId(602);
        trackView.setBackgroundDrawable(new BitmapDrawable(progressBmp));
        trackView.setLayoutParams(trackParams);
        // The fill starts at 5 percent of the track width, 30 px for a 607 px track. It uses the
        // same margins and BELOW rule as the track, so the two overlap, and the fill is drawn on
        // top because it is added after the track.
        RelativeLayout.LayoutParams fillParams = new RelativeLayout.LayoutParams((progressWidth * 5) / 100, progressHeight);
        fillParams.setMargins(contentWidth / 20, contentWidth / 20, 0, 0);
        // titleView's id was set to titleId above, so this rule matches the track's rule.
        fillParams.addRule(RelativeLayout.BELOW, titleView.getId());
        this.progressFillView = new ImageView(this.activity);
        this.progressFillView.setBackgroundDrawable(new BitmapDrawable(progressFgBmp));
        this.progressFillView.setLayoutParams(fillParams);
        RelativeLayout.LayoutParams txtParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        txtParams.addRule(RelativeLayout.BELOW, trackView.getId());
        txtParams.setMargins(contentWidth / 4, contentWidth / 20, 0, 0);
        this.statusText = new TextView(this.activity);
        this.statusText.setText(Constants.STATUS_PART_1 + Constants.STATUS_PART_2 + Constants.STATUS_PART_3);
        this.statusText.setLayoutParams(txtParams);
        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams((contentWidth * 3) / 10, contentWidth / 9);
        backParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        backParams.addRule(RelativeLayout.BELOW, trackView.getId());
        backParams.setMargins(0, contentWidth / 20, contentWidth / 20, 0);
        Button backButton = new Button(this.activity);
        backButton.setBackgroundDrawable(new BitmapDrawable(textureBmp));
        backButton.setText(Constants.BUTTON_BACK);
        backButton.getPaint().setFakeBoldText(true);
        backButton.setGravity(Gravity.CENTER);
        backButton.setLayoutParams(backParams);
        backButton.setOnClickListener(new LoadingClickListener(this));
        containerLayout.addView(titleView);
        containerLayout.addView(trackView);
        containerLayout.addView(this.progressFillView);
        containerLayout.addView(this.statusText);
        containerLayout.addView(backButton);
        bodyLayout.addView(containerLayout);
        this.activity.setContentView(bodyLayout);
        // The thread starts only after the content view is set, so the views it was built
        // alongside are already attached.
        new LoadingThread(this).start();
    }

    /**
     * Returns true only for an http or https scheme, compared without regard to case; null input
     * and relative strings with no scheme give false.
     */
    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Ignores the press while loaded is 1; otherwise a first press shows EXIT_PROMPT, and a second
     * press within 1.5 seconds finishes the activity.
     */
    public final void handleBack() {
        if (this.loaded == 1) {
            return;
        }
        // A second press within 1.5 seconds closes the screen
        long clickTime = System.currentTimeMillis();
        // Example: with presses at 10000 ms and 11200 ms, the second gap is 1200 ms, which is not
        // above 1500, so the activity finishes; a gap of 1600 ms would show the prompt again and
        // restart the timer.
        if (clickTime - this.lastBackTime > 1500L) {
            Toast.makeText(this.activity, Constants.EXIT_PROMPT, Toast.LENGTH_SHORT).show();
            this.lastBackTime = System.currentTimeMillis();
            return;
        }
        this.activity.finish();
        // Leaving the loading screen clears loadingActive so the shared state no longer reports a
        // load in progress.
        if (this.backMode == 1) {
            loadingActive = 0;
        }
    }
}
