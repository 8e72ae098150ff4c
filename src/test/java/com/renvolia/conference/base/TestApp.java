package com.renvolia.conference.base;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.renvolia.conference.base.activity.MainActivity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: the stand-in conference server on the config's port, a start through the
 * launcher, and waiting for work that the app does on its own threads.
 */
public class TestApp {

    /**
     * Starts the stand-in server from stubs/server on the config's port 8080 unless it runs. The
     * server is kept in a system property, which every Robolectric sandbox of this JVM shares.
     */
    public static void startServer() throws Exception {
        if (System.getProperties().get("conference.server") == null)
            System.getProperties().put("conference.server",
                    server.ConferenceServer.start(8080, Paths.get("stubs/server/data")));
    }

    /**
     * Stops the stand-in server, so that the app meets an unreachable server.
     */
    public static void stopServer() throws Exception {
        Object server = System.getProperties().remove("conference.server");
        if (server != null)
            ((com.sun.net.httpserver.HttpServer) server).stop(0);
    }

    /**
     * Idles the main looper until the condition holds, failing after ten seconds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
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

    /**
     * Clicks the visible view of this activity that shows the text, as a user would.
     */
    public static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        while (view != null && !view.isClickable() && view.getParent() instanceof View)
            view = (View) view.getParent();
        assertTrue("no view shows " + text, view != null && view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * A request to the stand-in server as another client would make it; returns the status and
     * the body, e.g. "200 {...}".
     */
    public static String api(String method, String path, String token, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:8080" + path).openConnection();
        conn.setRequestMethod(method);
        if (token != null)
            conn.setRequestProperty("token", token);
        if (form != null) {
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = conn.getResponseCode();
        try (Scanner body = new Scanner(status < 400 ? conn.getInputStream() : conn.getErrorStream(), "UTF-8")) {
            return status + " " + (body.useDelimiter("\\A").hasNext() ? body.next() : "");
        }
    }

    /**
     * Logs in to the stand-in server with the PIN and returns the token.
     */
    public static String token(String pin) throws Exception {
        return api("POST", "/api/login", null, "pin=" + pin).replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
    }
}
