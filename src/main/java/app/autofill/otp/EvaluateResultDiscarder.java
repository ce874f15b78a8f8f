/*
 * ValueCallback for string results whose onReceiveValue is empty, so any value passed in is
 * dropped; the owner is only stored.
 */
package app.autofill.otp;

import android.webkit.ValueCallback;

public class EvaluateResultDiscarder implements ValueCallback<String>
{
    public final NetBankingHelper owner;

    public EvaluateResultDiscarder(NetBankingHelper helper)
    {
        this.owner = helper;
    }

    @Override
    public void onReceiveValue(String str)
    {
    }
}
