/*
 * WebViewClient for the payment page helper. When a page finishes loading at a URL other than the
 * helper's pageUrl, it hides the radio helper view on the UI thread. Page start and URL override
 * use the default behaviour.
 */
package app.autofill.otp;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PageLoadClient extends WebViewClient
{
    public final PaymentPageHelper owner;

    public PageLoadClient(PaymentPageHelper helper)
    {
        this.owner = helper;
    }

    @Override
    public void onPageFinished(WebView webView, String str) {
        // With no pageUrl set, nothing is hidden; an exact string match also leaves the view as it
        // is.
        if (!TextUtils.isEmpty(this.owner.pageUrl) && !str.equals(this.owner.pageUrl)) {
            this.owner.activity.runOnUiThread(new RadioDisableRunnable(this));
        }
        super.onPageFinished(webView, str);
    }

    @Override
    public void onPageStarted(WebView webView, String str, Bitmap bitmap)
    {
        super.onPageStarted(webView, str, bitmap);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String str)
    {
        return super.shouldOverrideUrlLoading(webView, str);
    }
}
