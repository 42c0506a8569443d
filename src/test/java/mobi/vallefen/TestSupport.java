package mobi.vallefen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import backend.Backend;

/**
 * What the tests share: one backend stand-in per JVM (its address in the system properties the
 * app reads), accounts made on it, the app's preferences, and waiting for the main looper.
 */
public final class TestSupport {
    private static int accounts;

    private TestSupport() {
    }

    public static synchronized String backendUrl() throws Exception {
        endAnimationsAtOnce(); // every test reaches the backend before it starts a screen
        if (System.getProperty("vallefen.backend") == null) {
            Backend.start(0, 0);
        }
        return System.getProperty("vallefen.backend");
    }

    /**
     * Robolectric runs animation frames at once, moving its clock on; the map's endless pulses (every 3 s, one for
     * each kind) would then keep the looper busy for ever, so animations end at their first frame. Robolectric resets
     * this after each test.
     */
    static void endAnimationsAtOnce() {
        ValueAnimator.setDurationScale(0);
    }

    /** Calls the backend directly (not through the app), e.g. to make an account or another user's data. */
    public static JSONObject call(String name, String token, String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            body.append(body.length() > 0 ? "&" : "").append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], StandardCharsets.UTF_8));
        }
        URL url = new URL(backendUrl() + name + "?rv=1.3" + (token != null ? "&token=" + token : ""));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return new JSONObject(bytes.toString(StandardCharsets.UTF_8));
        }
    }

    /** Registers a new account with a name and returns its token. */
    public static String newAccount(String name) throws Exception {
        String email = "sailor" + (++accounts) + "." + System.nanoTime() + "@example.com";
        String token = call("register", null, "email", email, "password", "secret1").getString("token");
        call("user_name", token, "userName", name);
        return token;
    }

    public static SharedPreferences prefs() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
    }

    /** Stores a session as the app keeps one after signing in; returns its token. */
    public static String signIn(String name) throws Exception {
        String token = newAccount(name);
        prefs().edit().putString("token", token).putString("name", name).apply();
        return token;
    }

    public static void idle() {
        endAnimationsAtOnce();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (answers from the backend arrive on it). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
