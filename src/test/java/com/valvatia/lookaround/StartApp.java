/*
 * One JUnit test under Robolectric that walks the app through its startup screens. After Host's
 * setup and started services, the launcher activity is built, and while the current activity is
 * finishing, the activity it started replaces it. After a location fix and three seconds of
 * idling, the decor view of the activity reached is drawn to a PNG and its texts are walked
 * depth-first.
 */
package com.valvatia.lookaround;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: brings the stand-in server up, runs the app from its manifest's launcher under
 * Robolectric, follows the screens it hands off to, saves the screen it reaches as
 * target/start-screen.png and prints the texts shown. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = Host.setUp();
        Host.runStartedServices(app);

        Activity activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Intent next;
        // Stops at the first activity that is not finishing, or at one that finishes without
        // starting another; in that last case the finishing activity is the one drawn.
        while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = launch(next);
        }
        Host.locationFix(42.6977, 23.3219);
        // Idles Host for three seconds of wall time with a 50 ms sleep between rounds, so about 60
        // rounds run.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            Host.idle();
            Thread.sleep(50);
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + activity.getClass().getSimpleName() + ", saved as " + png.getAbsolutePath());
        printTexts(screen);
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // Needs an explicit component: an intent that names only an action makes getComponent
        // return null and this line throw.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, post-create, resume and visible, so the activity is on screen
        // before the loop checks whether it is finishing.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone hides its whole subtree, so nothing below it is
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty EditText prints its hint in brackets, e.g. "[Nickname]", or "[null]" with
            // no hint; any other TextView prints its text, so an empty one prints nothing.
            String shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText().toString() : "[" + text.getHint() + "]";
            if (!shown.isEmpty()) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
