/*
 * Accepts a string through ValueCallback and discards it; the NetBankingHelper passed in is kept
 * but never used.
 */
package app.autofill.otp;

import android.webkit.ValueCallback;

public class ValueDiscarder implements ValueCallback<String>
{
    public final NetBankingHelper owner;

    public ValueDiscarder(NetBankingHelper helper)
    {
        this.owner = helper;
    }

    @Override
    public void onReceiveValue(String str)
    {
    }
}
