/*
 * Animator listener that sets a view to GONE when its animation ends and detaches itself from the
 * ViewPropertyAnimator on end or cancel; start and repeat events are ignored.
 */
package app.autofill.otp;

import android.animation.Animator;
import android.view.View;
import android.view.ViewPropertyAnimator;

import com.paytm.pgsdk.easypay.actions.EasypayBrowserFragment;

public class HideViewAnimatorListener implements Animator.AnimatorListener {
    public final EasypayBrowserFragment fragment;
    public final View view;
    public final ViewPropertyAnimator animator;
    public HideViewAnimatorListener(EasypayBrowserFragment easypayBrowserFragment, View view, ViewPropertyAnimator viewPropertyAnimator) {
        this.fragment = easypayBrowserFragment;
        this.view = view;
        this.animator = viewPropertyAnimator;
    }

    @Override
    public void onAnimationStart(Animator animator) {
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        // Clears the listener so later animations started on the same animator do not call back
        // into this object.
        this.animator.setListener(null);
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // 8 is View.GONE, so the view also stops taking up layout space, not just drawing.
        this.view.setVisibility(8);
        this.animator.setListener(null);
    }
}
