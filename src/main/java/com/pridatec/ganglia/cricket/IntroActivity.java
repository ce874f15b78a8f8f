/*
 * Builds the configuration for a three-page welcome screen on a white background: Follow, Play and
 * Win, each with an icon, a title and a line of text.
 */
package com.pridatec.ganglia.cricket;

import com.pridatec.ganglia.cricket.release.R;
import com.stephentuso.welcome.BasicPage;
import com.stephentuso.welcome.WelcomeActivity;
import com.stephentuso.welcome.WelcomeConfiguration;

public class IntroActivity extends WelcomeActivity {

    @Override
    protected WelcomeConfiguration configuration() {
        // Pages show in the order they are added. swipeToDismiss is off so the screen cannot be
        // swiped away, while canSkip still lets the user leave early.
        return new WelcomeConfiguration.Builder(this).defaultBackgroundColor(R.color.white)
                .swipeToDismiss(false).page(new BasicPage(R.drawable.ic_follow, "Follow",
                        "Message your favourite team or player and get custom score alerts, news and updates."))
                .page(new BasicPage(R.drawable.ic_play, "Play", "Play the ultimate live prediction game with friends, family or strangers."))
                .page(new BasicPage(R.drawable.ic_win, "Win", "Get Verified and Win Daily Gift Cards from Top Brands."))
                .canSkip(true)
                .build();
    }
}
