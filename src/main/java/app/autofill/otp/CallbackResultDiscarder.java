/*
 * Accepts a string through ValueCallback and drops it unused; the NetBankingHelper passed in is
 * only kept as a field.
 */
package app.autofill.otp;

import android.webkit.ValueCallback;

public class CallbackResultDiscarder implements ValueCallback<String>
{
    public final NetBankingHelper owner;

    public CallbackResultDiscarder(NetBankingHelper helper)
    {
        this.owner = helper;
    }

    @Override
    public void onReceiveValue(String str)
    {
    }
}
