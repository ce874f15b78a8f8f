package app.autofill.otp;

import com.paytm.pgsdk.easypay.actions.EasypayBrowserFragment;

import java.util.HashMap;

/**
 * Type token for a String-to-String HashMap. The fragment field is stored but never read here.
 */
public class ParamsTypeToken extends d.b.c.b.a_2<HashMap<String, String>>
{
    public final EasypayBrowserFragment fragment;

    public ParamsTypeToken(EasypayBrowserFragment fragment)
    {
        this.fragment = fragment;
    }
}
