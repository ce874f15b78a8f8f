package app.autofill.otp;

import com.paytm.pgsdk.easypay.actions.EasypayBrowserFragment;

import java.util.HashMap;

import d.b.c.b.a_2;

/**
 * Holds the fragment that receives the loaded HashMap of browser params.
 */
public class BrowserParamsLoader extends a_2<HashMap<String, String>> {
    public final EasypayBrowserFragment fragment;

    public BrowserParamsLoader(EasypayBrowserFragment easypayBrowserFragment) {
        this.fragment = easypayBrowserFragment;
    }
}
