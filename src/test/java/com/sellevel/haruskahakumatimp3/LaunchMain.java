/*
 * Finds the launcher Activity from the package manager and starts it with its launch intent. A
 * Device then settles the services and broadcasts the launch triggers, and the window is laid out
 * at a fixed size before being read and drawn.
 */
package com.sellevel.haruskahakumatimp3;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as a device does: the launcher Activity from the manifest, with the services that
 * it starts and binds. Prints what the screen shows and saves it as target/launch.png. Plain
 * `mvn test` skips it; run it with `mvn -q test -Dtest=LaunchMain`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchMain {
    @Test
    public void launch() throws Exception {
        // Created before the Activity, so static state is reset and the bound service is ready
        // when the Activity starts.
        Device device = new Device();
        Intent launcher = device.app.getPackageManager()
                .getLaunchIntentForPackage(device.app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        // Without this, the services started during launch would not run and the track list could
        // still be empty.
        device.run();

        View screen = activity.getWindow().getDecorView();
        // Measuring and laying out the decor view at exactly 480 by 800 fixes which list rows
        // exist and matches the bitmap size below.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        System.out.println("Title: " + activity.getActionBar().getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.track_list);
        // Only rows the RecyclerView has laid out are children, so tracks past the screen are not
        // printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Track: " + ((TextView) list.getChildAt(i).findViewById(R.id.track_title)).getText());
        }
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/launch.png");
    }
}
