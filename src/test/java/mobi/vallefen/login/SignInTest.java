/*
 * Tests the sign-in side of the app under Robolectric. Accounts are made first through the backend
 * with TestSupport.call. Each test then walks from the intro to the login or forgotten-password
 * screen, fills fields and clicks. It then checks which screen started, which alert showed, and
 * what session the shared preferences hold. A saved token is also checked against the backend, so
 * it must be a live session and not only a stored string. The tests rely on email() giving an
 * address that no account uses yet.
 */
package mobi.vallefen.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.TestSupport;
import mobi.vallefen.register.RegisterActivity;
import mobi.vallefen.register.RegisterNameActivity;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends Screens {

    @Test
    public void introShowsItsSlidesAndLeadsToLoginAndSignUp() throws Exception {
        IntroActivity intro = intro();
        String[] headers = intro.getResources().getStringArray(R.array.login_intro_headers);
        ViewPager pager = intro.findViewById(R.id.introViewPager);
        // The intro has four slides, and the first slide's header is among the pager's attached
        // children from the start.
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(headers(pager).contains(headers[0]));
        // Jumping to the last slide and idling makes the pager attach that page, so its header
        // joins the children that headers() reads.
        pager.setCurrentItem(3);
        TestSupport.idle();
        assertTrue(headers(pager).contains(headers[3]));

        // The same intro instance serves both buttons, so each button is checked to lead to its
        // own screen.
        next(intro, LoginActivity.class, R.id.loginButton);
        next(intro, RegisterActivity.class, R.id.registerButton);
    }

    @Test
    public void signingInStoresTheSessionAndOpensTheMap() throws Exception {
        String email = account("Ala");
        LoginActivity login = login(email, "secret1");

        assertEquals(MainActivity.class.getName(), started(login).getComponent().getClassName());
        assertEquals("Ala", TestSupport.prefs().getString("name", null));
        String token = TestSupport.prefs().getString("token", null);
        // Asking the backend for the account behind the stored token proves the token is a working
        // session for this e-mail.
        assertEquals(email, TestSupport.call("account", token).getJSONObject("user").getString("email"));
    }

    @Test
    public void wrongPasswordShowsTheError() throws Exception {
        // The account's password is secret1, so secret2 must be refused.
        LoginActivity login = login(account("Ala"), "secret2");

        assertAlert(login, R.string.login_error);
        // A refused sign-in must leave no token behind and start no screen.
        assertFalse(TestSupport.prefs().contains("token"));
        assertNull(startedNow(login));
    }

    @Test
    public void emptyFieldShakesTheFormAndSendsNothing() throws Exception {
        String email = account("Ala");
        LoginActivity login = next(intro(), LoginActivity.class, R.id.loginButton);
        // With the choreographer paused, animation frames advance only as the main looper's clock
        // is moved, so the shake can be caught partway.
        ShadowChoreographer.setPaused(true);
        ValueAnimator.setDurationScale(1); // TestSupport.idle() ends animations at once; the shake runs at its pace here
        ((EditText) login.findViewById(R.id.emailEditText)).setText(email);
        login.findViewById(R.id.loginButton).performClick();

        // Three 16 ms steps, about three frames, land inside the shake, while the password field
        // is still off its rest position.
        for (int frame = 0; frame < 3; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertNotEquals(0f, login.findViewById(R.id.passwordEditText).getTranslationX(), 0);
        // The absence checks come after settle() rather than mid-shake, so anything the click set
        // off later is counted too.
        settle();
        assertNull(alert(login));
        assertNull(startedNow(login));
        assertFalse(TestSupport.prefs().contains("token"));
    }

    @Test
    public void accountWithoutANameIsAskedForOne() throws Exception {
        String email = email();
        // Registered without a user_name call, so the account has no name.
        TestSupport.call("register", null, "email", email, "password", "secret1");

        // Signing in to an account without a name leads to the name step of registration instead
        // of the map.
        next(login(email, "secret1"), RegisterNameActivity.class);
    }

    @Test
    public void forgottenPasswordSendsTheLinkOnlyToAnAccount() throws Exception {
        String email = account("Ala");
        LoginActivity login = next(intro(), LoginActivity.class, R.id.loginButton);
        // The same forgotten-password screen is reused for three addresses: a registered one, a
        // fresh one with no account, and a malformed one.
        ForgottenPasswordActivity forgotten = next(login, ForgottenPasswordActivity.class, R.id.forgotten2TextView);
        send(forgotten, email);
        assertAlert(forgotten, R.string.login_forgotten_success);

        // A fresh address has no account, so it gets the unknown-address error rather than the
        // success alert.
        send(forgotten, email());
        assertAlert(forgotten, R.string.login_forgotten_error_email);

        // A malformed address is refused with the e-mail format message that the registration form
        // also uses.
        send(forgotten, "sailor@");
        assertAlert(forgotten, R.string.register_error_email);
    }

    @Test
    public void facebookSignInCancelledLeavesTheScreen() throws Exception {
        LoginActivity login = next(intro(), LoginActivity.class, R.id.loginButton);
        // No test account is set here, and the click must end with neither an alert nor a new
        // screen.
        login.findViewById(R.id.facebookButton).performClick();

        settle();
        assertNull(alert(login));
        assertNull(startedNow(login));
    }

    @Test
    public void facebookSignInWithoutAnAccountShowsTheServersError() throws Exception {
        // An id for which no account was registered on the backend.
        LoginManager.setTestAccount("fb42");
        LoginActivity login = next(intro(), LoginActivity.class, R.id.loginButton);
        login.findViewById(R.id.facebookButton).performClick();

        assertAlert(login, R.string.login_error_facebook);
        // The failed Facebook sign-in must leave no Facebook access token behind.
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(startedNow(login));
    }

    @Test
    public void facebookSignInOfAnAccountOpensTheMap() throws Exception {
        // nanoTime makes the Facebook id new on each run, so register_fb creates a fresh account
        // instead of meeting an old one.
        String facebookId = "fb" + System.nanoTime();
        String token = TestSupport.call("register_fb", null, "fbUid", facebookId, "fbToken", "t").getString("token");
        // The name is set so that sign-in goes on to the map, not to the name step.
        TestSupport.call("user_name", token, "userName", "Ala");
        LoginManager.setTestAccount(facebookId);
        LoginActivity login = next(intro(), LoginActivity.class, R.id.loginButton);
        login.findViewById(R.id.facebookButton).performClick();

        assertEquals(MainActivity.class.getName(), started(login).getComponent().getClassName());
        assertEquals("Ala", TestSupport.prefs().getString("name", null));
    }

    /** An account with the password secret1; returns its e-mail. */
    private static String account(String name) throws Exception {
        // Registration returns a token, which is used at once to name the account. Without a name,
        // sign-in would lead to the name step, as accountWithoutANameIsAskedForOne shows.
        String email = email();
        String token = TestSupport.call("register", null, "email", email, "password", "secret1").getString("token");
        TestSupport.call("user_name", token, "userName", name);
        return email;
    }

    /**
     * Walks from the intro to the login screen, fills both fields and clicks. It returns right
     * after the click, so callers check next what the click led to.
     */
    private LoginActivity login(String email, String password) throws Exception {
        LoginActivity login = next(intro(), LoginActivity.class, R.id.loginButton);
        ((EditText) login.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    private static void send(ForgottenPasswordActivity forgotten, String email) {
        ((EditText) forgotten.findViewById(R.id.emailEditText)).setText(email);
        forgotten.findViewById(R.id.sendButton).performClick();
    }

    private static List<String> headers(ViewPager pager) {
        List<String> headers = new ArrayList<>();
        // Only the pages the pager currently holds as children are read, so a slide's header shows
        // up only once its page is attached.
        for (int i = 0; i < pager.getChildCount(); i++) {
            headers.add(((TextView) pager.getChildAt(i).findViewById(R.id.headerTextView)).getText().toString());
        }
        return headers;
    }
}
