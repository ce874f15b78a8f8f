/*
 * Runnable that, when run, passes an empty string and the code 3 to the fragment's a method, so
 * that call can be queued as a task.
 */
package app.autofill.otp;

import com.paytm.pgsdk.easypay.actions.EasypayBrowserFragment;

public class ErrorDismissRunnable implements Runnable
{
    public final EasypayBrowserFragment fragment;

    public ErrorDismissRunnable(EasypayBrowserFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void run()
    {
        this.fragment.a("", 3);
    }
}
