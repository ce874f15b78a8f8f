/*
 * Forwards every broadcast it receives to the fragment's e() method, ignoring the context and
 * intent, so which broadcasts trigger it depends solely on where it is registered.
 */
package app.autofill.otp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.paytm.pgsdk.easypay.actions.EasypayBrowserFragment;

public class FragmentBroadcastReceiver extends BroadcastReceiver {
    public final EasypayBrowserFragment fragment;

    public FragmentBroadcastReceiver(EasypayBrowserFragment easypayBrowserFragment) {
        this.fragment = easypayBrowserFragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.fragment.e();
    }
}
