// Stand-in for Alerter (com.tapadoo.alerter), which no registry here serves: only the members the SDK uses.
package com.tapadoo.alerter;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * A banner over the top of an activity that goes away after its duration, or when swiped aside.
 */
public class Alerter {

    private static LinearLayout showing;

    private final Activity activity;
    private final LinearLayout banner;
    private final ImageView icon;
    private final TextView title;
    private final TextView text;
    private long duration = 3000L;
    private boolean swipeToDismiss;

    private Alerter(Activity activity) {
        this.activity = activity;
        banner = new LinearLayout(activity);
        banner.setOrientation(LinearLayout.HORIZONTAL);
        banner.setPadding(24, 24, 24, 24);
        banner.setBackgroundColor(0xFF333333);
        icon = new ImageView(activity);
        // The icon starts hidden in this stub and is shown only after showIcon(true), whereas
        // Alerter shows its icon by default.
        icon.setVisibility(ImageView.GONE);
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(activity);
        title.setTextColor(0xFFFFFFFF);
        text = new TextView(activity);
        text.setTextColor(0xFFFFFFFF);
        texts.addView(title);
        texts.addView(text);
        banner.addView(icon, new LinearLayout.LayoutParams(96, 96));
        banner.addView(texts);
    }

    public static Alerter create(Activity activity) {
        return new Alerter(activity);
    }

    public static boolean isShowing() {
        return showing != null && showing.getParent() != null;
    }

    public Alerter setTitle(CharSequence value) {
        title.setText(value);
        return this;
    }

    public Alerter setText(CharSequence value) {
        text.setText(value);
        return this;
    }

    public Alerter setIcon(Drawable drawable) {
        icon.setImageDrawable(drawable);
        return this;
    }

    public Alerter setIconColorFilter(int color) {
        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return this;
    }

    public Alerter setBackgroundColorRes(int colorRes) {
        banner.setBackgroundColor(ContextCompat.getColor(activity, colorRes));
        return this;
    }

    public Alerter setDuration(long milliseconds) {
        duration = milliseconds;
        return this;
    }

    public Alerter showIcon(boolean show) {
        icon.setVisibility(show ? ImageView.VISIBLE : ImageView.GONE);
        return this;
    }

    public Alerter enableSwipeToDismiss() {
        swipeToDismiss = true;
        return this;
    }

    public Alerter show() {
        if (activity == null || activity.isFinishing()) {
            return this;
        }
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        if (isShowing()) {
            ((ViewGroup) showing.getParent()).removeView(showing);
        }
        if (swipeToDismiss) {
            final float[] downX = new float[1];
            banner.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX[0] = event.getX();
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        && Math.abs(event.getX() - downX[0]) > v.getWidth() / 3f) {
                    hide(decor);
                }
                return true;
            });
        }
        decor.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        showing = banner;
        banner.postDelayed(() -> hide(decor), duration);
        return this;
    }

    private void hide(ViewGroup decor) {
        // The banner is removed at once here, with no exit animation, whereas Alerter animates the
        // banner out before removing it.
        decor.removeView(banner);
        if (showing == banner) {
            showing = null;
        }
    }
}
