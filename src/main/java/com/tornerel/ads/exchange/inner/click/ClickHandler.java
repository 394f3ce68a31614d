package com.tornerel.ads.exchange.inner.click;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.EnumSet;
import java.util.Set;

/**
 * Opens a click URL the first way of its actions that matches, and tells its listener how that
 * went.
 */
public class ClickHandler {
    /**
     * Every way of opening is allowed.
     */
    public static final Set<ClickResult> DEFAULT_ACTIONS = EnumSet.allOf(ClickResult.class);

    public interface UrlHandlerListener {
        void urlHandlingSucceeded(String url, ClickResult result);

        void urlHandlingFailed(String url, ClickResult result);
    }

    /**
     * Must not be null: handleUrl calls contains on it for any non-empty URL.
     */
    private Set<ClickResult> actions;
    private UrlHandlerListener listener;

    private ClickHandler(Set<ClickResult> actions, UrlHandlerListener listener) {
        this.actions = actions;
        this.listener = listener;
    }

    public void handleUrl(Context context, String url) {
        ClickResult lastTried = null;
        // An empty URL, or one no allowed action matches, reports failure with a null result.
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            // Enum order decides which action wins; DEEP_LINK matches any scheme, so it must stay
            // last.
            for (ClickResult action : ClickResult.values()) {
                if (!actions.contains(action) || !action.matches(uri)) {
                    continue;
                }
                lastTried = action;
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // Needed when the context is not an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    if (listener != null) {
                        listener.urlHandlingSucceeded(url, action);
                    }
                    return;
                } catch (ActivityNotFoundException e) {
                    // A matching action that no app can open ends the search; later actions are
                    // not tried, and the failure names that action.
                    break;
                }
            }
        }
        if (listener != null) {
            listener.urlHandlingFailed(url, lastTried);
        }
    }

    public static class Builder {
        private Set<ClickResult> actions = DEFAULT_ACTIONS;
        private UrlHandlerListener listener;

        public Builder withActions(Set<ClickResult> actions) {
            this.actions = actions;
            return this;
        }

        public Builder withListener(UrlHandlerListener listener) {
            this.listener = listener;
            return this;
        }

        public ClickHandler build() {
            return new ClickHandler(actions, listener);
        }
    }
}
