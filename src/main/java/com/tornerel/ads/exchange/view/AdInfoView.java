/*
 * Builds a horizontal ad row in code: a 48 dp icon, a text column that takes the remaining width,
 * and a call-to-action button. setAdInfo fills the three text lines at once and loads the icon on
 * a new thread through MsImageLoader. It then hands the bitmap to the UI thread with View.post,
 * since views may only be changed there.
 */
package com.tornerel.ads.exchange.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornerel.ads.exchange.ms.MsImageLoader;
import com.tornerel.ads.exchange.util.DensityUtils;

import java.util.Locale;

/**
 * A row with the ad's icon, title, description, app details and call to action, built in code.
 */
public class AdInfoView extends LinearLayout {
    private ImageView iconView;
    private TextView titleView;
    private TextView descView;
    private TextView detailView;
    private Button actionButton;

    public AdInfoView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xFFFFFFFF);
        // The same 8 dp value serves as padding and as the text column's side margins.
        int padding = DensityUtils.dpToPx(context, 8);
        setPadding(padding, padding, padding, padding);

        int iconSize = DensityUtils.dpToPx(context, 48);
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The grey background shows as a placeholder until an icon arrives, or stays when none
        // loads.
        iconView.setBackgroundColor(0xFFCCCCCC);
        addView(iconView, new LayoutParams(iconSize, iconSize));

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(VERTICAL);
        titleView = createText(context, 15, 0xFF222222);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        descView = createText(context, 13, 0xFF555555);
        detailView = createText(context, 12, 0xFF777777);
        column.addView(titleView);
        column.addView(descView);
        column.addView(detailView);
        // Width 0 with weight 1 lets the column take whatever width the icon and button leave, so
        // long text is ellipsized instead of pushing the button out.
        LayoutParams columnParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        columnParams.leftMargin = padding;
        columnParams.rightMargin = padding;
        addView(column, columnParams);

        actionButton = new Button(context);
        // Not clickable, so a tap on the button reaches the parent's click handling.
        actionButton.setClickable(false);
        actionButton.setFocusable(false);
        addView(actionButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private TextView createText(Context context, float sizeSp, int color) {
        TextView textView = new TextView(context);
        // setTextSize with a single argument is in sp, so text follows the user's font scale.
        textView.setTextSize(sizeSp);
        textView.setTextColor(color);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        return textView;
    }

    /**
     * Fills the row. The icon is loaded on a background thread and set when it arrives.
     */
    public void setAdInfo(final String iconUrl, String title, String description, String callToAction,
                          double rating, String appName, String downloadCount) {
        // Null values show as empty text.
        titleView.setText(title == null ? "" : title);
        descView.setText(description == null ? "" : description);
        actionButton.setText(callToAction == null ? "" : callToAction);

        StringBuilder detail = new StringBuilder();
        if (!TextUtils.isEmpty(appName)) {
            detail.append(appName).append("  ");
        }
        // The rating is always shown with one decimal in US format. For example, app "Maps", 4.5
        // and "1M" give "Maps  4.5  1M", and with no name or count just "4.5".
        detail.append(String.format(Locale.US, "%.1f", rating));
        if (!TextUtils.isEmpty(downloadCount)) {
            detail.append("  ").append(downloadCount);
        }
        detailView.setText(detail.toString());

        // With no icon URL nothing is loaded and the icon keeps what it already shows.
        if (!TextUtils.isEmpty(iconUrl)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = MsImageLoader.loadBitmap(iconUrl);
                    // A failed load leaves the icon unchanged.
                    if (bitmap != null) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                iconView.setImageBitmap(bitmap);
                            }
                        });
                    }
                }
            }).start();
        }
    }
}
