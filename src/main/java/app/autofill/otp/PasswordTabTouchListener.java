/*
 * Touch listener that switches the fragment's layout on any touch: it hides two views, paints a
 * third light grey and shows a fourth.
 */
package app.autofill.otp;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.paytm.pgsdk.easypay.actions.EasypayBrowserFragment;

public class PasswordTabTouchListener implements View.OnTouchListener {

    public final EasypayBrowserFragment fragment;

    public PasswordTabTouchListener(EasypayBrowserFragment easypayBrowserFragment) {
        this.fragment = easypayBrowserFragment;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Visibility 8 is View.GONE and 0 is View.VISIBLE.
        fragment.a(this.fragment).setVisibility(8);
        fragment.b(this.fragment).setVisibility(8);
        fragment.c(this.fragment).setBackgroundColor(Color.parseColor("#F2F1F1"));
        fragment.d(this.fragment).setVisibility(0);
        // Returning false leaves the event unconsumed, so the touched view still runs its own
        // click and focus handling.
        return false;
    }
}
