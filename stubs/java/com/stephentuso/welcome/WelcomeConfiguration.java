// Stand-in for the welcome library (com.stephentuso.welcome), which no registry here serves: only the members the app uses.
package com.stephentuso.welcome;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a welcome screen and how it may be left.
 */
public class WelcomeConfiguration {
    public final List<BasicPage> pages;
    public final int backgroundColorRes;
    public final boolean canSkip;
    public final boolean swipeToDismiss;

    /**
     * The context is ignored in this stub; the real builder keeps it and uses it for its defaults
     * and resources.
     */
    private WelcomeConfiguration(Builder builder) {
        pages = builder.pages;
        backgroundColorRes = builder.backgroundColorRes;
        canSkip = builder.canSkip;
        swipeToDismiss = builder.swipeToDismiss;
    }

    public static class Builder {
        private final List<BasicPage> pages = new ArrayList<>();
        private int backgroundColorRes;
        private boolean canSkip;
        private boolean swipeToDismiss;

        public Builder(Context context) {
        }

        public Builder defaultBackgroundColor(int colorRes) {
            backgroundColorRes = colorRes;
            return this;
        }

        public Builder swipeToDismiss(boolean swipeToDismiss) {
            this.swipeToDismiss = swipeToDismiss;
            return this;
        }

        public Builder canSkip(boolean canSkip) {
            this.canSkip = canSkip;
            return this;
        }

        public Builder page(BasicPage page) {
            pages.add(page);
            return this;
        }

        public WelcomeConfiguration build() {
            return new WelcomeConfiguration(this);
        }
    }
}
