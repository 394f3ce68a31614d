/*
 * Reports an ad view's visibility changes. addImpressionListener keeps the last known state in a
 * one-element array that a pre-draw listener and an attach listener share. The pre-draw check runs
 * on every frame while the view is attached; attaching hooks it in and checks at once, and
 * detaching unhooks it and counts as hidden. update calls onImpression(true) and onHide only when
 * the state changes, so a view that stays visible is reported once until it hides again.
 * registerClickableViews sets one click listener on the given views.
 */
package com.tornerel.ads.exchange.inner;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.tornerel.ads.exchange.ImpressionListener;

import java.util.List;

/**
 * Tells when an ad view comes on screen (at least half of it) and when it leaves, and wires the
 * ad's clickable views.
 */
public class ImpressionTracker {
    private Context context;

    public ImpressionTracker(Context context) {
        this.context = context;
    }

    public void addImpressionListener(final ViewGroup view, final ImpressionListener listener) {
        // The state is held in an array element so the anonymous listeners can update it.
        final boolean[] visible = new boolean[1];
        final ViewTreeObserver.OnPreDrawListener preDrawListener =
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        update(view, listener, visible, isVisible(view));
                        return true;
                    }
                };
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
                update(view, listener, visible, isVisible(view));
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                update(view, listener, visible, false);
            }
        });
        // An already attached view gets no attach event, so it is hooked and checked here.
        if (view.isAttachedToWindow()) {
            view.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            update(view, listener, visible, isVisible(view));
        }
    }

    private void update(View view, ImpressionListener listener, boolean[] visible, boolean now) {
        if (now && !visible[0]) {
            listener.onImpression(true);
        } else if (!now && visible[0]) {
            listener.onHide();
        }
        visible[0] = now;
    }

    private boolean isVisible(View view) {
        Rect rect = new Rect();
        // Held as a long, the area and the doubled visible area below are compared without int
        // overflow.
        long area = (long) view.getWidth() * view.getHeight();
        if (!view.isShown() || area <= 0 || !view.getGlobalVisibleRect(rect)) {
            return false;
        }
        // A view counts as visible when at least half its area shows: a 300 by 200 view (60000)
        // with a 300 by 100 visible rect gives 2 × 30000 = 60000, which counts.
        return 2L * rect.width() * rect.height() >= area;
    }

    /**
     * Sets the listener on each clickable view, or on the view itself when there are none.
     */
    public void registerClickableViews(View view, List<View> clickableViews,
                                       View.OnClickListener listener) {
        // A null or empty list makes the whole view clickable instead.
        if (clickableViews == null || clickableViews.isEmpty()) {
            view.setOnClickListener(listener);
            return;
        }
        for (View clickableView : clickableViews) {
            clickableView.setOnClickListener(listener);
        }
    }
}
