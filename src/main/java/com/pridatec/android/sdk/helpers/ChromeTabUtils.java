/*
 * Opens a link in a Custom Tab when some installed web browser offers the Custom Tabs service, and
 * otherwise in an in-app FinestWebView screen. openUrl repeats the support check on every call
 * rather than caching the result.
 */
package com.pridatec.android.sdk.helpers;

import com.thefinestartist.finestwebview.FinestWebView;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import com.pridatec.android.sdk.R;


import java.util.List;

public class ChromeTabUtils
{
    public static boolean isChromeTabSupported(Context context)
    {
        // The URL only serves to find apps that handle web links; nothing is loaded from it.
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.sample-site.example"));
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        for(ResolveInfo info : activities){
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
            serviceIntent.setPackage(info.activityInfo.packageName);
            // The first browser package that also resolves the Custom Tabs service returns true;
            // with no matching service, or no browsers at all, the loop falls through to false.
            if(pm.resolveService(serviceIntent, 0) != null)
                return true;
        }

        return false;
    }

    public static void openUrl(Context ctx, String url) {

        if(isChromeTabSupported(ctx)) {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            // The toolbar takes the SDK's primary color; the fallback branch applies its own style
            // resource instead.
            builder.setToolbarColor(ctx.getResources().getColor(R.color.colorPrimary));
            builder.addDefaultShareMenuItem();
            builder.setShowTitle(true);
            builder.enableUrlBarHiding();
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(ctx, Uri.parse(url));
        }else {
            FinestWebView.Builder finestWebView = new FinestWebView.Builder(ctx);
            finestWebView.theme(R.style.FinestWebViewTheme);
            finestWebView.show(url);
        }

    }
}
