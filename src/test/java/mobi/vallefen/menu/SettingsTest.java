package mobi.vallefen.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.facebook.login.LoginManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.TestSupport;
import mobi.vallefen.settings.SettingsEmailFragment;
import mobi.vallefen.settings.SettingsFragment;
import mobi.vallefen.settings.SettingsLangsFragment;
import mobi.vallefen.settings.SettingsPasswordFragment;
import mobi.vallefen.settings.SettingsSocialFragment;
import mobi.vallefen.settings.SettingsStylesFragment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MenuSheet menu;

    @After
    public void close() {
        LoginManager.setTestAccount(null);
        menu.close();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** The settings screen, once the account has loaded. */
    private void openSettings(String name) throws Exception {
        openSettings(new MenuSheet(name));
    }

    private void openSettings(MenuSheet sheet) throws Exception {
        menu = sheet;
        menu.open(R.id.cogImageView, SettingsFragment.class);
        // the rows answer clicks once the account has come (the loader is hidden before its request starts too)
        TestSupport.waitFor(() -> menu.view(R.id.emailConstraintLayout).hasOnClickListeners()
                && menu.view(R.id.loaderConstraintLayout).getVisibility() == View.GONE);
    }

    /** Sends the screen's request while requests are held, closes the sheet, then lets the answer reach the closed screen. */
    private void closeBeforeTheAnswer(Fragment screen, Runnable send) throws Exception {
        CountDownLatch held = TestSupport.holdRequests();
        send.run();
        menu.sheet().dismiss();
        TestSupport.idle();
        assertNull(screen.getActivity());
        TestSupport.release(held);
    }

    private JSONObject account() throws Exception {
        return TestSupport.call("account", menu.token).getJSONObject("user");
    }

    @Test
    @Config(qualifiers = "pl")
    public void englishChosenRelabelsTheSettings() throws Exception {
        openSettings("Jan");
        assertTrue(MenuSheet.find(menu.screen().getView(), "Język") != null);
        assertEquals("Polski", menu.text(R.id.langsOptionTextView));
        assertEquals("Ciemny", menu.text(R.id.stylesOptionTextView));

        menu.open(R.id.langsConstraintLayout, SettingsLangsFragment.class);
        menu.click(R.id.englishConstraintLayout);
        assertEquals(View.VISIBLE, menu.view(R.id.englishImageView).getVisibility());
        menu.back();
        menu.waitScreen(SettingsFragment.class);
        assertEquals("English", menu.text(R.id.langsOptionTextView));
        assertEquals("Dark", menu.text(R.id.stylesOptionTextView));
        assertTrue(MenuSheet.find(menu.screen().getView(), "Language") != null);
        assertEquals("en", TestSupport.prefs().getString("lang", ""));
    }

    @Test
    public void newEmailGetsAnActivationLink() throws Exception {
        openSettings("Marta");
        menu.open(R.id.emailConstraintLayout, SettingsEmailFragment.class);
        assertEquals(account().getString("email"), menu.text(R.id.emailEditText));
        String email = "marta." + System.nanoTime() + "@example.com";
        ((EditText) menu.view(R.id.emailEditText)).setText(email);
        menu.click(R.id.addButton);
        menu.alert(menu.activity().getString(R.string.settings_activation_success));
        assertEquals(email, account().getString("newEmail"));
    }

    @Test
    public void emailFormRefusesAnEmptyFieldAndTheServerAUsedAddress() throws Exception {
        String used = "used." + System.nanoTime() + "@example.com";
        TestSupport.call("register", null, "email", used, "password", "secret1");
        openSettings("Marek");
        menu.open(R.id.emailConstraintLayout, SettingsEmailFragment.class);
        ((EditText) menu.view(R.id.emailEditText)).setText("  ");
        menu.click(R.id.addButton);
        assertEquals(menu.activity().getString(R.string.settings_email_incorrect), menu.text(R.id.emailErrorTextView));
        assertEquals(View.GONE, menu.view(R.id.loaderConstraintLayout).getVisibility());

        ((EditText) menu.view(R.id.emailEditText)).setText(used);
        menu.click(R.id.addButton);
        TestSupport.waitFor(() -> menu.text(R.id.emailErrorTextView).equals(menu.activity().getString(R.string.settings_email_registered)));
        assertTrue(account().isNull("newEmail"));
    }

    @Test
    public void usedEmailRefusedAfterTheSheetIsClosed() throws Exception {
        String used = "used." + System.nanoTime() + "@example.com";
        TestSupport.call("register", null, "email", used, "password", "secret1");
        openSettings("Ewa");
        SettingsEmailFragment screen = menu.open(R.id.emailConstraintLayout, SettingsEmailFragment.class);
        ((EditText) menu.view(R.id.emailEditText)).setText(used);
        View loader = menu.view(R.id.loaderConstraintLayout);
        closeBeforeTheAnswer(screen, () -> menu.click(R.id.addButton));
        // the loader shown when the request started is hidden by its answer
        TestSupport.waitFor(() -> loader.getVisibility() == View.GONE);
        assertTrue(account().isNull("newEmail"));
    }

    @Test
    public void passwordChangedOnceTheCurrentOneIsRight() throws Exception {
        openSettings("Adam");
        menu.open(R.id.passwordConstraintLayout, SettingsPasswordFragment.class);
        ((EditText) menu.view(R.id.actualEditText)).setText("wrong1");
        ((EditText) menu.view(R.id.newEditText)).setText("sailing2");
        ((EditText) menu.view(R.id.repeatEditText)).setText("sailing2");
        menu.click(R.id.addButton);
        menu.alert(menu.activity().getString(R.string.account_password_rest_error_old));

        ((EditText) menu.view(R.id.actualEditText)).setText("secret1");
        menu.click(R.id.addButton);
        menu.alert(menu.activity().getString(R.string.account_password_rest_success));
        menu.waitScreen(SettingsFragment.class);
        JSONObject auth = TestSupport.call("auth", null, "email", account().getString("email"), "passwd", "sailing2");
        assertTrue(auth.getBoolean("auth"));
    }

    @Test
    public void passwordChangedThoughTheSheetIsClosedBeforeTheAnswer() throws Exception {
        openSettings("Piotr");
        SettingsPasswordFragment screen = menu.open(R.id.passwordConstraintLayout, SettingsPasswordFragment.class);
        ((EditText) menu.view(R.id.actualEditText)).setText("secret1");
        ((EditText) menu.view(R.id.newEditText)).setText("sailing2");
        ((EditText) menu.view(R.id.repeatEditText)).setText("sailing2");
        View loader = menu.view(R.id.loaderConstraintLayout);
        closeBeforeTheAnswer(screen, () -> menu.click(R.id.addButton));
        TestSupport.waitFor(() -> loader.getVisibility() == View.GONE);
        assertTrue(TestSupport.call("auth", null, "email", account().getString("email"), "passwd", "sailing2").getBoolean("auth"));
    }

    @Test
    public void passwordActivatedForAFacebookAccount() throws Exception {
        // a Facebook profile with an e-mail (the backend stand-in's data.json)
        String token = TestSupport.call("register_fb", null, "fbUid", "100004711", "fbToken", "t").getString("token");
        openSettings(new MenuSheet("Marta", token));
        menu.open(R.id.passwordConstraintLayout, SettingsPasswordFragment.class);
        menu.click(R.id.addButton);
        menu.alert(menu.activity().getString(R.string.account_password_activation_success));
    }

    @Test
    public void facebookLinkedAndUnlinkedButNotAnotherUsersAccount() throws Exception {
        String taken = "fb" + System.nanoTime();
        TestSupport.call("register_fb", null, "fbUid", taken, "fbToken", "t");
        openSettings("Lena");
        menu.open(R.id.socialsConstraintLayout, SettingsSocialFragment.class);
        LoginManager.setTestAccount(taken);
        menu.click(R.id.facebookInButton);
        menu.alert(menu.activity().getString(R.string.account_socials_facebook_error));
        assertEquals(View.VISIBLE, menu.view(R.id.facebookInButton).getVisibility());
        assertFalse(account().getBoolean("fb"));

        LoginManager.setTestAccount("fb" + System.nanoTime());
        menu.click(R.id.facebookInButton);
        MenuSheet.waitServer(() -> account().getBoolean("fb"));
        menu.back();
        menu.waitScreen(SettingsFragment.class);
        String linked = menu.activity().getString(R.string.settings_socials_facebook);
        TestSupport.waitFor(() -> menu.text(R.id.socialsOptionTextView).equals(linked));

        menu.open(R.id.socialsConstraintLayout, SettingsSocialFragment.class);
        assertEquals(View.VISIBLE, menu.view(R.id.facebookOutButton).getVisibility());
        menu.click(R.id.facebookOutButton);
        TestSupport.waitFor(() -> menu.view(R.id.facebookInButton).getVisibility() == View.VISIBLE);
        assertFalse(account().getBoolean("fb"));
    }

    @Test
    public void anotherUsersFacebookRefusedAfterTheSheetIsClosed() throws Exception {
        String taken = "fb" + System.nanoTime();
        TestSupport.call("register_fb", null, "fbUid", taken, "fbToken", "t");
        openSettings("Iga");
        SettingsSocialFragment screen = menu.open(R.id.socialsConstraintLayout, SettingsSocialFragment.class);
        View linkButton = menu.view(R.id.facebookInButton);
        LoginManager.setTestAccount(taken);
        closeBeforeTheAnswer(screen, () -> {
            linkButton.performClick();
            TestSupport.idle(); // the login's result comes on the looper and sends the request
            assertEquals(View.GONE, linkButton.getVisibility());
        });
        TestSupport.waitFor(() -> linkButton.getVisibility() == View.VISIBLE); // the answer reached the closed screen
        assertFalse(account().getBoolean("fb"));
    }

    @Test
    public void accountDeletedOnlyAfterConfirmation() throws Exception {
        openSettings("Robert");
        menu.click(R.id.deleteConstraintLayout);
        DialogFragment confirm = (DialogFragment) MenuSheet.dialog(menu.activity(), "ConfirmBottomSheetDialogFragment");
        confirm.requireView().findViewById(R.id.cancelButton).performClick();
        TestSupport.idle();
        assertTrue(TestSupport.call("account", menu.token).getBoolean("result"));

        menu.click(R.id.deleteConstraintLayout);
        TestSupport.waitFor(() -> menu.activity().getSupportFragmentManager().findFragmentByTag("ConfirmBottomSheetDialogFragment") != confirm);
        DialogFragment confirm2 = (DialogFragment) MenuSheet.dialog(menu.activity(), "ConfirmBottomSheetDialogFragment");
        confirm2.requireView().findViewById(R.id.confirmButton).performClick();
        menu.alert(menu.activity().getString(R.string.account_delete_success));
        assertFalse(TestSupport.call("account", menu.token).getBoolean("result"));
    }

    @Test
    public void lightStyleChosen() throws Exception {
        openSettings("Zofia");
        MainActivity activity = menu.activity();
        menu.open(R.id.stylesConstraintLayout, SettingsStylesFragment.class);
        menu.click(R.id.lightConstraintLayout);
        // the activity is recreated in the new style; its menu sheet comes back on the screen it showed
        TestSupport.waitFor(() -> menu.activity() != activity);
        menu.waitScreen(SettingsStylesFragment.class);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        menu.back();
        menu.waitScreen(SettingsFragment.class);
        assertEquals(menu.activity().getString(R.string.settings_style_light), menu.text(R.id.stylesOptionTextView));
    }
}
