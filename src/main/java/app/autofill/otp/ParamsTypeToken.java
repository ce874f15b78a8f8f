/*
 * Gson type token describing a HashMap from String to String, made as a subclass so the generic
 * type is kept; the fragment is only stored.
 */
package app.autofill.otp;

import com.google.gson.reflect.TypeToken;
import com.paytm.pgsdk.easypay.actions.EasypayBrowserFragment;

import java.util.HashMap;

public class ParamsTypeToken extends TypeToken<HashMap<String, String>>
{
    public final EasypayBrowserFragment fragment;

    public ParamsTypeToken(EasypayBrowserFragment fragment)
    {
        this.fragment = fragment;
    }
}
