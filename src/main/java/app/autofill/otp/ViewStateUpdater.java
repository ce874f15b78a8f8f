/*
 * Runnable carrying a state code and an optional message that changes the visibility of the
 * fragment's e, f, g and h views when run. Codes other than 0, 1, 3 and 4 change nothing.
 */
package app.autofill.otp;

import android.view.View;

import com.paytm.pgsdk.easypay.actions.EasypayBrowserFragment;

public class ViewStateUpdater implements Runnable
{
    public final EasypayBrowserFragment fragment;
    public final int state;
    public final String message;

    public ViewStateUpdater(EasypayBrowserFragment fragment, int state, String message)
    {
        this.fragment = fragment;
        this.state = state;
        this.message = message;
    }

    // State 1 shows the message, 0 restores the default view, 3 hides and 4 shows the optional view.
    @Override
    public void run()
    {
        int state = this.state;
        if (state == 1) {
            // In state 1, e is hidden only if it is showing, and f and g are shown even when
            // message is null. In that case f keeps its old text, because the return skips only
            // the text update.
            if (EasypayBrowserFragment.e(this.fragment).getVisibility() == View.VISIBLE) {
                EasypayBrowserFragment.e(this.fragment).setVisibility(View.GONE);
            }
            EasypayBrowserFragment.f(this.fragment).setVisibility(View.VISIBLE);
            EasypayBrowserFragment.g(this.fragment).setVisibility(View.VISIBLE);
            if (this.message == null) {
                return;
            }
            EasypayBrowserFragment.f(this.fragment).setText(this.message);
        }
        else if (state == 0) {
            // State 0 hides f and g together when f is visible or g is already gone, then shows e
            // in every case.
            if (EasypayBrowserFragment.f(this.fragment).getVisibility() == View.VISIBLE || EasypayBrowserFragment.g(this.fragment).getVisibility() == View.GONE) {
                EasypayBrowserFragment.f(this.fragment).setVisibility(View.GONE);
                EasypayBrowserFragment.g(this.fragment).setVisibility(View.GONE);
            }
            EasypayBrowserFragment.e(this.fragment).setVisibility(View.VISIBLE);
        }
        else if (state == 3) {
            // h may be null, so states 3 and 4 check it first and leave the layout unchanged when
            // it is absent.
            if (EasypayBrowserFragment.h(this.fragment) != null) {
                EasypayBrowserFragment.h(this.fragment).setVisibility(View.GONE);
            }
        }
        else if (state == 4 && EasypayBrowserFragment.h(this.fragment) != null) {
            EasypayBrowserFragment.h(this.fragment).setVisibility(View.VISIBLE);
        }
    }
}
