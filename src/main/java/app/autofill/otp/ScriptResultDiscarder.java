/*
 * ValueCallback for string results that ignores every value it receives; the NetBankingHelper
 * owner is only stored.
 */
package app.autofill.otp;

import android.webkit.ValueCallback;

public class ScriptResultDiscarder implements ValueCallback<String>
{
    public final NetBankingHelper owner;

    public ScriptResultDiscarder(NetBankingHelper helper)
    {
        this.owner = helper;
    }

    @Override
    public void onReceiveValue(String str)
    {
    }
}
