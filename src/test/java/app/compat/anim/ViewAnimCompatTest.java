/*
 * Checks that ViewAnimCompat's setters write alpha and translation Y straight onto a plain View;
 * the base class starts the app first.
 */
package app.compat.anim;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.pridatec.ganglia.cricket.AppTestBase;

import org.junit.Test;

public class ViewAnimCompatTest extends AppTestBase {

    @Test
    public void setAlphaAndTranslationYChangeTheView() {
        View view = new View(RuntimeEnvironment.getApplication());
        ViewAnimCompat.setAlpha(view, 0.25f);
        ViewAnimCompat.setTranslationY(view, 42f);
        // A delta of 0 demands the exact float value.
        assertEquals(0.25f, view.getAlpha(), 0f);
        assertEquals(42f, view.getTranslationY(), 0f);
    }
}
