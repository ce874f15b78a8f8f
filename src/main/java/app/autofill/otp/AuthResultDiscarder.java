/*
 * Receives a string result through the WebView ValueCallback and ignores it; the AuthHelper owner
 * is only stored.
 */
package app.autofill.otp;

import android.webkit.ValueCallback;

public class AuthResultDiscarder implements ValueCallback<String>
{
    public final AuthHelper owner;

    public AuthResultDiscarder(AuthHelper helper)
    {
        this.owner = helper;
    }

    @Override
    public void onReceiveValue(String str)
    {
    }
}
