package com.renvolia.conference.base;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.renvolia.conference.base.activity.MainActivity;

import java.net.BindException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: the stand-in conference server on the config's port, a start through the
 * launcher, and waiting for work that the app does on its own threads.
 */
public class TestApp {

    /**
     * Starts the stand-in server from stubs/server on port 8080, once per JVM.
     */
    public static void startServer() throws Exception {
        try {
            server.ConferenceServer.start(8080, Paths.get("stubs/server/data"));
        } catch (BindException alreadyRunning) {
            // started by an earlier test class
        }
    }

    /**
     * Idles the main looper until the condition holds, failing after ten seconds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Builds and resumes the activity that the app asked to start last.
     */
    public static <T extends Activity> T next(Class<T> type) throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertTrue(started[0].toString(), started[0].getComponent().getClassName().equals(type.getName()));
        T activity = Robolectric.buildActivity(type, started[0]).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Starts the launcher activity as the system would, with these extras, and follows it to the
     * home screen.
     */
    public static MainActivity launch(Intent extras) throws InterruptedException {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (extras != null)
            intent.putExtras(extras);
        Robolectric.buildActivity(launcherClass(intent), intent).setup();
        return next(MainActivity.class);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> launcherClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
