package com.pridatec.ganglia.cricket;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * The start command's host part (tools/start.sh), not a test: Robolectric creates the real
 * Application, launches MainActivity, runs the main looper until the first screen settles, then
 * writes what the screen shows and the next screen it opened to target/start.txt, and a picture of
 * the screen to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity is built before startup is awaited, so what it shows and opens is a first
        // launch's.
        awaitStarted();
        // Null when nothing was opened, printed as "none".
        Intent next = shadowOf(activity).getNextStartedActivity();
        View root = activity.getWindow().getDecorView();
        // No real window lays the view out, so it is measured and laid out at a fixed 480 by 800.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must already exist, or FileOutputStream throws FileNotFoundException.
        try (FileOutputStream png = new FileOutputStream("target/start.png");
             PrintWriter text = new PrintWriter("target/start.txt")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            text.println("Screen: " + activity.getClass().getSimpleName() + " (picture: target/start.png)");
            describe(root, text);
            text.println("Next screen opened: " + (next == null ? "none" : next.getComponent().getClassName()));
        }
    }

    private static void describe(View view, PrintWriter out) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
