/*
 * Runnable that, when run, passes an empty string and the code 4 to the fragment's a method and
 * does nothing else.
 */
package app.autofill.otp;

import com.paytm.pgsdk.easypay.actions.EasypayBrowserFragment;

public class ErrorShowRunnable implements Runnable
{
    public final EasypayBrowserFragment fragment;

    public ErrorShowRunnable(EasypayBrowserFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void run()
    {
        this.fragment.a("", 4);
    }
}
