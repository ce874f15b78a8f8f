/*
 * Runs a JavaScript snippet in the WebView as soon as it is constructed, built by joining the
 * functionStart and functionEnd entries of params behind a javascript: URL prefix.
 */
package app.autofill.otp;

import android.app.Activity;
import android.webkit.WebView;

import com.paytm.pgsdk.easypay.actions.EasypayBrowserFragment;

import java.util.Map;

public class JsFunctionInjector {
    public Activity activity;
    public EasypayBrowserFragment fragment;
    public Map<String, String> params;
    public WebView webView;

    public JsFunctionInjector(Activity activity, WebView webView, EasypayBrowserFragment fragment, Map<String, String> params) {
        this.activity = activity;
        this.fragment = fragment;
        this.params = params;
        this.webView = webView;
        // If either key is missing from params, string concatenation inserts the text "null" in
        // its place.
        String stringBuilder = "javascript:" + ((String) this.params.get("functionStart")) +
                ((String) this.params.get("functionEnd"));
        this.webView.loadUrl(stringBuilder);
    }
}
