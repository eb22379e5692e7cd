/*
 * Builds each list row from StartScreen's static item arrays, indexed by position. A row holds a
 * square icon taken from the image folder or fetched on demand, the name filling the middle, and a
 * download button. The button opens the item's url, and the row itself opens its link.
 */
package com.talsalio.pgk.image;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The rows of the list screen, over StartScreen's item arrays. */
final class ListAdapter extends BaseAdapter {
    private final Context context;

    ListAdapter(Context context) {
        this.context = context;
    }

    /**
     * itemNames sets the count, so the other item arrays must be at least as long.
     */
    public int getCount() {
        return StartScreen.itemNames.length;
    }

    public Object getItem(int position) {
        return StartScreen.itemNames[position];
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * convertView is not reused: every call builds a fresh row.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        String icon = StartScreen.itemIcons[position];
        Bitmap iconBitmap = BitmapLoader.loadBitmapFile(StoragePaths.imageDir + icon.substring(icon.lastIndexOf(Constants.PATH_SEPARATOR) + 1));
        if (iconBitmap == null) {
            // Runs only when no cached copy decodes; it waits for the download, which also leaves
            // the file in place for the next lookup.
            iconBitmap = BitmapLoader.loadBitmapAsync(icon);
        }
        // A square one eighth of the screen wide, so 90 pixels on a 720-pixel screen.
        int size = StartScreen.screenWidth / 8;
        LinearLayout row = new LinearLayout(this.context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView iconView = new ImageView(this.context);
        iconView.setImageBitmap(iconBitmap);
        row.addView(iconView, new LinearLayout.LayoutParams(size, size));
        TextView nameView = new TextView(this.context);
        nameView.setText(StartScreen.itemNames[position]);
        nameView.setTextColor(Color.BLACK);
        // Width 0 with weight 1 gives the name all the space the icon and the button leave.
        row.addView(nameView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        Button button = new Button(this.context);
        button.setText(Constants.BUTTON_DOWNLOAD);
        button.setBackgroundDrawable(new BitmapDrawable(StartScreen.listTitleBitmap));
        row.addView(button);
        button.setOnClickListener(new ViewClickListener(StartScreen.itemUrls[position]));
        row.setOnClickListener(new ViewClickListener(StartScreen.itemLinks[position]));
        return row;
    }

    /** Opens its address with ACTION_VIEW. */
    private final class ViewClickListener implements View.OnClickListener {
        private final String url;

        ViewClickListener(String url) {
            this.url = url;
        }

        public void onClick(View view) {
            ListAdapter.this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.url)));
        }
    }
}
