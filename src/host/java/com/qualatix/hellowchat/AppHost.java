package com.qualatix.hellowchat;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the start command (not a test; it checks nothing): launches the
 * activity that the manifest names as launcher, then each activity that the open one starts,
 * printing which is open and saving a PNG of every screen under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        bindOnDemand(app);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        File dir = new File("target/screens");
        dir.mkdirs();
        for (int screen = 1; intent != null && screen <= 5; screen++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("Open: " + type.getSimpleName());
            letTimePass(1000);
            save(activity, new File(dir, screen + "-" + type.getSimpleName() + ".png"));
            for (int waited = 0; (intent = shadowOf(app).getNextStartedActivity()) == null
                    && waited < 10000; waited += 100) {
                letTimePass(100);
            }
        }
    }

    /** Like Android, creates PresenceService when the app first binds it; Robolectric hands it on. */
    static void bindOnDemand(Application app) {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PresenceService.class),
                new LocalBinder(null) {
                    private Service service;

                    @Override
                    public Service getService() {
                        if (service == null) {
                            service = Robolectric.buildService(PresenceService.class).create().get();
                        }
                        return service;
                    }
                });
    }

    /** Lets time pass for the app: the main looper's clock and the background threads. */
    private static void letTimePass(int millis) throws InterruptedException {
        for (int i = 0; i < millis; i += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static void save(Activity activity, File file) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
