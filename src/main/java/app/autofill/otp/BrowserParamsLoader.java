/*
 * Subclasses Gson's TypeToken with an anonymous-free concrete class so the full generic type
 * HashMap<String, String> can be read at runtime; the fragment is only stored.
 */
package app.autofill.otp;

import com.google.gson.reflect.TypeToken;
import com.paytm.pgsdk.easypay.actions.EasypayBrowserFragment;

import java.util.HashMap;

public class BrowserParamsLoader extends TypeToken<HashMap<String, String>> {
    public final EasypayBrowserFragment fragment;

    public BrowserParamsLoader(EasypayBrowserFragment easypayBrowserFragment) {
        this.fragment = easypayBrowserFragment;
    }
}
