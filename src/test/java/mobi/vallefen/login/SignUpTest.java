/*
 * Tests registration under Robolectric: the sign-up form, the terms bottom sheet, the name step
 * and the boat step, ending on the map. Steps are reached through chained helpers: boatStep builds
 * on nameStep, which builds on fill and confirmTerms, so each test starts at the step it checks.
 * Results are read from shared preferences and also by signing in to the backend with the same
 * e-mail and secret1, so local and server state must agree.
 */
package mobi.vallefen.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.facebook.login.LoginManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.TestSupport;
import mobi.vallefen.register.RegisterActivity;
import mobi.vallefen.register.RegisterBoatActivity;
import mobi.vallefen.register.RegisterNameActivity;
import mobi.vallefen.register.TermsActivity;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends Screens {

    @Test
    public void signUpNamesTheSailorAndTheBoatThenOpensTheMap() throws Exception {
        String email = email();
        RegisterBoatActivity boat = boatStep(email);
        // Choosing the sailboat tile is what later stores boat type 1.
        boat.findViewById(R.id.sailboatConstraintLayout).performClick();
        ((EditText) boat.findViewById(R.id.nameEditText)).setText("Wind");
        boat.findViewById(R.id.nextButton).performClick();

        assertEquals(MainActivity.class.getName(), started(boat).getComponent().getClassName());
        assertEquals("Wind", TestSupport.prefs().getString("boatName", null));
        assertEquals(1, TestSupport.prefs().getInt("boatType", 0));
        // A fresh auth call reads the name and boat back from the server, not from the device.
        JSONObject auth = TestSupport.call("auth", null, "email", email, "passwd", "secret1");
        assertEquals("Ala", auth.getString("name"));
        assertEquals("Wind", auth.getString("boatName"));
        assertEquals(1, auth.getInt("boatType"));
    }

    @Test
    public void skippingTheBoatKeepsTheOtherType() throws Exception {
        String email = email();
        RegisterBoatActivity boat = boatStep(email);
        // Skipping without choosing a type still ends on the map, with type 5 stored both locally
        // and on the server.
        boat.findViewById(R.id.skipButton).performClick();

        assertEquals(MainActivity.class.getName(), started(boat).getComponent().getClassName());
        assertEquals(5, TestSupport.prefs().getInt("boatType", 0));
        assertEquals(5, TestSupport.call("auth", null, "email", email, "passwd", "secret1").getInt("boatType"));
    }

    @Test
    public void boatWithoutATypeIsRefused() throws Exception {
        // Only a name is given and no type is chosen, so the boat must be refused.
        RegisterBoatActivity boat = boatStep(email());
        ((EditText) boat.findViewById(R.id.nameEditText)).setText("Wind");
        boat.findViewById(R.id.nextButton).performClick();

        TextView error = boat.findViewById(R.id.boatTypeErrorTextView);
        assertEquals(boat.getString(R.string.register_boat_type_error), error.getText().toString());
        assertEquals(View.VISIBLE, boat.findViewById(R.id.boatTypeErrorConstraintLayout).getVisibility());
        // settle() gives any pending navigation time to happen before the test checks that none
        // did.
        settle();
        assertNull(startedNow(boat));
    }

    @Test
    public void nameTheServerRefusesShowsTheError() throws Exception {
        RegisterNameActivity name = nameStep(email());
        ((EditText) name.findViewById(R.id.nameEditText)).setText("Al");
        // The two-letter name is refused by the server, and the screen shows the alert resource
        // checked below.
        name.findViewById(R.id.nextButton).performClick();

        assertAlert(name, R.string.register_name_error_password);
        assertNull(startedNow(name));
    }

    @Test
    public void shortPasswordOrUsedEmailIsRefused() throws Exception {
        // A three-letter password is refused on the form itself, before the terms sheet appears,
        // so terms() finds no sheet.
        RegisterActivity register = fill(next(intro(), RegisterActivity.class, R.id.registerButton), email(), "abc");
        assertAlert(register, R.string.register_error_password);
        assertNull(terms(register));

        // A used address is refused only after the terms are confirmed, when the data reach the
        // server. The same screen is refilled rather than reopened.
        String used = email();
        TestSupport.call("register", null, "email", used, "password", "secret1");
        register = fill(register, used, "secret1");
        confirmTerms(register);
        assertAlert(register, R.string.register_error_email_used);
        assertNull(startedNow(register));
    }

    @Test
    public void termsSheetOpensTheTermsAndPrivacyPages() throws Exception {
        RegisterActivity register = fill(next(intro(), RegisterActivity.class, R.id.registerButton), email(), "secret1");
        // The sheet is added after the click, so the test waits for the fragment before using its
        // view.
        TestSupport.waitFor(() -> terms(register) != null);

        // The first text view of the sheet opens the terms page in a TermsActivity, and the third
        // opens the privacy page. Each check reads the URL that its WebView loaded last.
        terms(register).requireView().findViewById(R.id.confirm1TextView).performClick();
        TermsActivity terms = next(register, TermsActivity.class);
        assertEquals("https://www.sailmap.example/terms/pl", shadowOf((WebView) terms.findViewById(R.id.termsWebView)).getLastLoadedUrl());
        terms(register).requireView().findViewById(R.id.confirm3TextView).performClick();
        TermsActivity privacy = next(register, TermsActivity.class);
        assertEquals("https://www.sailmap.example/privacy/pl", shadowOf((WebView) privacy.findViewById(R.id.termsWebView)).getLastLoadedUrl());
    }

    @Test
    public void facebookSignUpAfterTheTermsMakesTheAccount() throws Exception {
        String facebookId = "fb" + System.nanoTime();
        LoginManager.setTestAccount(facebookId);
        RegisterActivity register = next(intro(), RegisterActivity.class, R.id.registerButton);
        // The Facebook button, with a fresh test account, also passes through the terms sheet
        // before the account is made.
        register.findViewById(R.id.facebookButton).performClick();
        confirmTerms(register);

        next(register, RegisterNameActivity.class);
        // The stored token must belong to an account flagged as Facebook, and the backend must
        // accept a sign-in with the same Facebook id.
        String token = TestSupport.prefs().getString("token", null);
        assertTrue(TestSupport.call("account", token).getJSONObject("user").getBoolean("fb"));
        assertTrue(TestSupport.call("auth", null, "fbUid", facebookId, "fbToken", "t").getBoolean("auth"));
    }

    /** Splash, intro, the sign-up form and its terms, then the name step; returns the boat step. */
    private RegisterBoatActivity boatStep(String email) throws Exception {
        // nameStep ends on the name screen; here a name is typed and the next button leads to the
        // boat screen.
        RegisterNameActivity name = nameStep(email);
        ((EditText) name.findViewById(R.id.nameEditText)).setText("Ala");
        return next(name, RegisterBoatActivity.class, R.id.nextButton);
    }

    private RegisterNameActivity nameStep(String email) throws Exception {
        // Every sign-up here uses secret1, the password that the auth checks in these tests sign
        // in with.
        RegisterActivity register = fill(next(intro(), RegisterActivity.class, R.id.registerButton), email, "secret1");
        confirmTerms(register);
        return next(register, RegisterNameActivity.class);
    }

    /**
     * Returns the same activity so calls can be chained; the caller checks what the click led to.
     */
    private static RegisterActivity fill(RegisterActivity register, String email, String password) {
        ((EditText) register.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) register.findViewById(R.id.passwordEditText)).setText(password);
        register.findViewById(R.id.registerButton).performClick();
        return register;
    }

    private static Fragment terms(RegisterActivity register) {
        // Null until the registration screen has shown the terms sheet under this tag.
        return register.getSupportFragmentManager().findFragmentByTag("ConfirmBottomSheetDialogFragment");
    }

    private static void confirmTerms(RegisterActivity register) throws InterruptedException {
        // The fragment can exist before its view is created, so both are awaited before the
        // confirm button is clicked.
        TestSupport.waitFor(() -> terms(register) != null && terms(register).getView() != null);
        terms(register).requireView().findViewById(R.id.confirmButton).performClick();
    }
}
