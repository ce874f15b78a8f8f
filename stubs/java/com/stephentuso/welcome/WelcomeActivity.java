// Stand-in for the welcome library (com.stephentuso.welcome), which no registry here serves: only the members the app uses.
package com.stephentuso.welcome;

import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

/**
 * Shows the configured pages one at a time: "Next" goes on, "Done" on the last page and "Skip"
 * (when skipping is allowed) finish; with swipe to dismiss, a swipe on the last page finishes too.
 */
public abstract class WelcomeActivity extends AppCompatActivity {

    protected abstract WelcomeConfiguration configuration();

    public WelcomeConfiguration configuration;
    public int page;
    public ImageView image;
    public TextView title;
    public TextView description;
    public Button next;
    public Button skip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configuration = configuration();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(48, 48, 48, 48);
        if (configuration.backgroundColorRes != 0) {
            root.setBackgroundColor(ContextCompat.getColor(this, configuration.backgroundColorRes));
        }
        image = new ImageView(this);
        title = new TextView(this);
        title.setTextSize(24);
        title.setTextColor(0xFF212121);
        description = new TextView(this);
        description.setTextColor(0xFF424242);
        description.setGravity(Gravity.CENTER);
        next = new Button(this);
        skip = new Button(this);
        skip.setText("Skip");
        skip.setVisibility(configuration.canSkip ? Button.VISIBLE : Button.GONE);
        root.addView(image);
        root.addView(title);
        root.addView(description);
        root.addView(next);
        root.addView(skip);
        setContentView(root);
        next.setOnClickListener(v -> showPage(page + 1));
        skip.setOnClickListener(v -> finish());
        // Unlike the welcome library, whose pages sit in a swipeable pager, this stub changes
        // pages only through Next; a touch does nothing except a leftward swipe longer than a
        // third of the width on the last page, which finishes.
        if (configuration.swipeToDismiss) {
            final float[] downX = new float[1];
            root.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX[0] = event.getX();
                } else if (event.getAction() == MotionEvent.ACTION_UP && page == configuration.pages.size() - 1
                        && downX[0] - event.getX() > v.getWidth() / 3f) {
                    finish();
                }
                return true;
            });
        }
        showPage(0);
    }

    public void showPage(int index) {
        if (index >= configuration.pages.size()) {
            finish();
            return;
        }
        page = index;
        BasicPage current = configuration.pages.get(index);
        image.setImageResource(current.drawableResId);
        title.setText(current.title);
        description.setText(current.description);
        next.setText(index == configuration.pages.size() - 1 ? "Done" : "Next");
    }
}
