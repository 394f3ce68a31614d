package com.tornerel.ads.exchange.inner;

import android.content.Context;
import android.content.Intent;

import com.tornerel.ads.exchange.inner.click.ClickHandler;
import com.tornerel.ads.exchange.inner.click.ClickResult;
import com.tornerel.ads.exchange.inner.vast.util.UrlUtil;
import com.tornerel.ads.exchange.ms.MsResponse;
import com.tornerel.ads.exchange.util.AppInstallChecker;
import com.tornerel.ads.exchange.util.Logger;

import java.util.List;

/**
 * Handles a click on a JSON ad by its action type: an installed app is launched, anything else
 * opens the first click URL (a web page, a market link or a download link alike).
 */
public class AdClickHandler {
    private static final String TAG = "AdClickHandler";

    public static void handleClick(Context context, MsResponse response) {
        if (response == null) {
            return;
        }
        // Type 1 launches the installed app. Without a launch intent it falls through to the URL.
        if (response.getActionType() == 1
                && AppInstallChecker.isInstalled(context, response.getPackageName())) {
            Intent intent = context.getPackageManager()
                    .getLaunchIntentForPackage(response.getPackageName());
            if (intent != null) {
                // Needed because the context may not be an activity, and startActivity from such a
                // context requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            }
        }
        List<String> clickUrls = UrlUtil.parseUrls(response.getClickUrls());
        // With no click URLs, null is passed on to handleUrl.
        openUrl(context, clickUrls.isEmpty() ? null : clickUrls.get(0));
    }

    /**
     * Opens a click URL through ClickHandler, the first of its ways that matches, and logs how
     * that went.
     */
    public static void openUrl(Context context, String url) {
        // A new handler is built for each click, with the default ways in their set order.
        new ClickHandler.Builder()
                .withActions(ClickHandler.DEFAULT_ACTIONS)
                .withListener(new ClickHandler.UrlHandlerListener() {
                    @Override
                    public void urlHandlingSucceeded(String url, ClickResult result) {
                        Logger.log(TAG, "click opened " + url + " as " + result);
                    }

                    @Override
                    public void urlHandlingFailed(String url, ClickResult result) {
                        Logger.log(TAG, "click failed " + url);
                    }
                })
                .build()
                .handleUrl(context, url);
    }
}
