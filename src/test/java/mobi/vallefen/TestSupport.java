package mobi.vallefen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.StandInLedger;
import com.loopj.android.http.AsyncHttpClient;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.Backend;
import mobi.vallefen.R;
import mobi.vallefen.helpers.RestClient;

/**
 * What the tests share: one backend stand-in per JVM (its address in the system properties the
 * app reads), accounts made on it, the app's preferences, and waiting for the main looper.
 */
public final class TestSupport {
    private static int accounts;
    private static final ExecutorService ONE_REQUEST_AT_A_TIME = Executors.newSingleThreadExecutor();

    private TestSupport() {
    }

    public static synchronized String backendUrl() throws Exception {
        endAnimationsAtOnce(); // every test reaches the backend before it starts a screen
        oneRequestAtATime();
        if (System.getProperty("vallefen.backend") == null) {
            Backend.start(0, 0);
        }
        return System.getProperty("vallefen.backend");
    }

    /**
     * The app's AsyncHttpClient shares one HttpContext among its threads: on a busy machine a request can read
     * another's released connection from it and fail with "Connection has been shut down". In tests it sends one
     * request at a time.
     */
    private static void oneRequestAtATime() throws Exception {
        Field field = RestClient.class.getDeclaredField("client");
        field.setAccessible(true);
        AsyncHttpClient client = (AsyncHttpClient) field.get(null);
        if (client.getThreadPool() != ONE_REQUEST_AT_A_TIME) {
            client.setThreadPool(ONE_REQUEST_AT_A_TIME);
        }
    }

    /**
     * Holds the app's requests (they wait their turn on the one request thread) until {@link #release}, or for half a
     * minute, should a test fail first.
     */
    public static CountDownLatch holdRequests() {
        CountDownLatch held = new CountDownLatch(1);
        ONE_REQUEST_AT_A_TIME.execute(() -> {
            try {
                held.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return held;
    }

    /**
     * Lets the held requests go and waits until the server has answered them; each answer is then queued on the main
     * looper behind its request's start.
     */
    public static void release(CountDownLatch held) throws Exception {
        held.countDown();
        ONE_REQUEST_AT_A_TIME.submit(() -> { }).get();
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
        return signIn(name, newAccount(name));
    }

    /** Stores this account's session as the app keeps one after signing in; returns its token. */
    public static String signIn(String name, String token) {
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

    /** PRO bought earlier with the billing stand-in and confirmed by the backend. */
    public static void buyPro(String token) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String pid = context.getString(R.string.pro_product_id);
        List<Purchase> bought = new ArrayList<>();
        List<ProductDetails> details = new ArrayList<>();
        BillingClient client = BillingClient.newBuilder(context).setListener((result, purchases) -> {
            if (purchases != null) bought.addAll(purchases);
        }).build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(List.of(QueryProductDetailsParams.Product
                .newBuilder().setProductId(pid).setProductType(BillingClient.ProductType.INAPP).build())).build(), (r, list) -> details.addAll(list));
        TestSupport.waitFor(() -> !details.isEmpty());
        StandInLedger.setNextPurchase(pid);
        client.launchBillingFlow(null, BillingFlowParams.newBuilder().setProductDetailsParamsList(List.of(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details.get(0)).build())).build());
        TestSupport.waitFor(() -> !bought.isEmpty());
        Purchase purchase = bought.get(0);
        assertTrue(TestSupport.call("purchase_pro_a", token, "oid", purchase.getOrderId(), "pt", purchase.getPurchaseToken(),
                "pid", pid).getBoolean("result"));
    }

    /** The first visible view under view (not a text field) showing exactly that text, or null. */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The visible texts under a view, each in brackets, in screen order. */
    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        collect(view, texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
