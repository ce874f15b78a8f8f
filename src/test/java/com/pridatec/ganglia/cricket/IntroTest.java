/*
 * Clicks through the intro: the title reads Follow, Play, then Win, the last page's button reads
 * Done, and a third click finishes the activity.
 */
package com.pridatec.ganglia.cricket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

public class IntroTest extends AppTestBase {

    @Test
    public void theIntroShowsItsThreePagesAndFinishes() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals("Follow", intro.title.getText().toString());
        intro.next.performClick();
        assertEquals("Play", intro.title.getText().toString());
        intro.next.performClick();
        assertEquals("Win", intro.title.getText().toString());
        assertEquals("Done", intro.next.getText().toString());
        // This click on Done ends the intro instead of turning a page.
        intro.next.performClick();
        assertTrue(intro.isFinishing());
    }
}
