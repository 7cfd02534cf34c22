/*
 * Starts the app's launcher activity under Robolectric and reports what it shows. The backend is
 * started first, on the port given by the "backend.port" system property. The activity is then
 * chosen by asking the package manager for MAIN/LAUNCHER in the app's own package, and driven
 * through its full start-up. The main looper is pumped for a fixed time so that background work
 * can post its results. Finally the visible text is printed and the window is drawn into a 480x800
 * PNG.
 */
package com.alnoro.caraffinity.launch;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as a device would: the application, then the manifest's
 * MAIN/LAUNCHER activity, against the backend replacement (stubs/backend) started first. Prints the text on screen and saves a screenshot to
 * target/screenshot.png. Run by the README's start command (mvn -Pstart test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        backend.Server.start(Integer.getInteger("backend.port"));
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first activity that matches is used; when the manifest declares none, get(0) throws
        // and the run fails before any activity starts.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> activityClass =
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup() runs the usual start-up callbacks up to a resumed, visible activity, so onCreate
        // and onResume work such as network tasks has already begun here.
        Activity activity = Robolectric.buildActivity(activityClass, main).setup().get();
        // The wait is 15000 ms unless the launch.waitMillis system property sets another value.
        long until = System.currentTimeMillis() + Long.getLong("launch.waitMillis", 15000);
        while (System.currentTimeMillis() < until) {
            // Each pass runs the tasks queued on the main thread, such as AsyncTask results. The
            // sleep gives background threads time to finish and post theirs.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
        // One last pass picks up anything posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activityClass.getSimpleName() + " on screen:");
        printText(root);
        // The size is set by hand so the view tree fills exactly the 480x800 bitmap it is drawn
        // into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshot.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("=== screenshot: " + out.getAbsolutePath());
    }

    /**
     * Walks the tree depth-first in child order, printing each non-empty TextView, which includes
     * buttons and edit fields. A view that is not VISIBLE is skipped together with all its
     * children.
     */
    private static void printText(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
