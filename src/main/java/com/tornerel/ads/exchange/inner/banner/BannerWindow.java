package com.tornerel.ads.exchange.inner.banner;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tornerel.ads.exchange.inner.view.ViewUtils;

/**
 * Shows one banner at a time at the bottom of an activity's window.
 */
public class BannerWindow {
    /**
     * One banner slot for the process, shared by every caller.
     */
    private static final BannerWindow INSTANCE = new BannerWindow();

    private Activity activity;
    private View view;

    private BannerWindow() {
    }

    public static BannerWindow getInstance() {
        return INSTANCE;
    }

    public void attach(Activity activity, View view) {
        // A different view first takes the old one out of its parent; attaching the same view
        // again leaves it where it is.
        if (this.view != view) {
            hide();
        }
        this.activity = activity;
        this.view = view;
    }

    /**
     * Puts the attached banner into the activity's content frame, as wide as the screen and
     * centred at its bottom.
     */
    public void show(int screenWidth, int screenHeight) {
        // Does nothing until attach has supplied both.
        if (activity == null || view == null) {
            return;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Already in the frame: only the size changes, so no detach and reattach fires the view's
        // attach-state listeners.
        if (view.getParent() == content) {
            view.setLayoutParams(params);
            return;
        }
        ViewUtils.removeFromParent(view);
        content.addView(view, params);
    }

    /**
     * Keeps activity and view, so a later show puts the same banner back.
     */
    public void hide() {
        ViewUtils.removeFromParent(view);
    }
}
