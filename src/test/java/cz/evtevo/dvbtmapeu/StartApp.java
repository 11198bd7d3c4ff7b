/*
 * Launches DVBTMap through the package manager's launch intent, as a launcher would, and lets it
 * run. It then renders the whole window into a bitmap, saves it as a PNG and prints every visible
 * non-empty text. NATIVE graphics mode and the fixed screen qualifier make the drawing real and
 * its size repeatable.
 */
package cz.evtevo.dvbtmapeu;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as its launcher does, with the server stand-in answering, writes a screenshot to
 * target/start-screen.png and prints the texts on screen. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Asserting the launch intent's component confirms the manifest's launcher entry is
        // DVBTMap before the activity is built from that intent.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(DVBTMap.class.getName(), launch.getComponent().getClassName());
        DVBTMap activity = Robolectric.buildActivity(DVBTMap.class, launch).setup().get();
        // Pumps the main looper for about 3.5 seconds of wall time so posted work and loads can
        // finish before the capture.
        Stub.idleFor(3500);

        View root = activity.getWindow().getDecorView();
        // Measuring with EXACTLY at the current size and laying out again ensures the tree has
        // bounds before draw.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, so the run needs a target directory in the working directory, otherwise
        // opening the stream fails.
        try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print(root);
        System.out.println("screenshot: target/start-screen.png");
    }

    /**
     * Walks the tree depth first; an INVISIBLE or GONE view is skipped with its whole subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
