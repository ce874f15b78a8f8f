/*
 * Listener for a fragment's view animation. When the animation ends, it makes the view returned by
 * the fragment's a visible and sets the background of the view from c. When the animation is
 * cancelled, it clears the stored animator's listener. Repeat and start need no action.
 */
package app.autofill.otp;

import android.animation.Animator;
import android.graphics.Color;
import android.view.View;
import android.view.ViewPropertyAnimator;

import com.paytm.pgsdk.easypay.actions.EasypayBrowserFragment;

public class ViewFadeListener implements Animator.AnimatorListener
{
    public final EasypayBrowserFragment fragment;
    public final ViewPropertyAnimator animator;

    public ViewFadeListener(EasypayBrowserFragment fragment, ViewPropertyAnimator animator)
    {
        this.fragment = fragment;
        this.animator = animator;
    }

    @Override
    public void onAnimationCancel(Animator animator)
    {
        this.animator.setListener(null);
    }

    @Override
    public void onAnimationEnd(Animator animator)
    {
        EasypayBrowserFragment.a(this.fragment).setVisibility(View.VISIBLE);
        // Color.parseColor turns the hex string into an opaque ARGB int for the background.
        EasypayBrowserFragment.c(this.fragment).setBackgroundColor(Color.parseColor("#F2F1F1"));
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }

    @Override
    public void onAnimationStart(Animator animator) {
    }
}
