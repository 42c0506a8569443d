/*
 * Exercises the side menu sheet end to end against the test backend. Each test builds a MenuSheet
 * for a newly signed-in user, moves through its screens by tapping views, and checks both the
 * shown state and the server's records through TestSupport.call. The menu field is shared between
 * each test and the @After hook, so every test assigns it first; otherwise close() would meet
 * null. Screens that leave the menu, such as crop, mail, social links and login, are checked by
 * pulling the next started Intent from the activity's shadow, and the crop screen is then built
 * and driven by hand.
 */
package mobi.vallefen.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.MaterialToolbar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import mobi.vallefen.CropActivity;
import mobi.vallefen.R;
import mobi.vallefen.TestSupport;
import mobi.vallefen.login.LoginActivity;
import mobi.vallefen.sail.EventsDetailsFragment;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Assigned at the start of every test and closed after each one.
     */
    private MenuSheet menu;

    @After
    public void close() {
        menu.close();
    }

    @Test
    public void boatAddedAndSetCurrentIsShownInTheMenu() throws Exception {
        menu = new MenuSheet("Ola");
        menu.open(R.id.boatsConstraintLayout, MyBoatsFragment.class);
        menu.open(R.id.addButton, AddBoatFragment.class);
        ((EditText) menu.view(R.id.boatNameEditText)).setText("Omega");
        // The test expects the kayak tile to be stored as boatType 4 in the preferences.
        menu.click(R.id.kayakConstraintLayout);
        menu.click(R.id.addButton);
        menu.waitScreen(MyBoatsFragment.class);
        // A row tap makes that boat current, and the preferences change asynchronously, so
        // boatName is polled before going back.
        menu.row(R.id.myBoatsRecyclerView, "Omega").findViewById(R.id.myBoatConstraintLayout).performClick();
        TestSupport.waitFor(() -> TestSupport.prefs().getString("boatName", "").equals("Omega"));
        menu.back();
        menu.waitScreen(MenuFragment.class);
        assertEquals("Omega", menu.text(R.id.boatNameTextView));
        assertEquals(4, TestSupport.prefs().getInt("boatType", 0));
    }

    @Test
    public void addBoatFormRefusesAShortNameAndNoType() throws Exception {
        menu = new MenuSheet("Ewa");
        menu.open(R.id.boatsConstraintLayout, MyBoatsFragment.class);
        menu.open(R.id.addButton, AddBoatFragment.class);
        EditText name = menu.view(R.id.boatNameEditText);
        name.setText("Alba");
        // With a valid name and no type, only the type error shows while the name error stays
        // empty.
        menu.click(R.id.addButton);
        assertEquals(menu.activity().getString(R.string.register_boat_type_error), menu.text(R.id.boatTypeErrorTextView));
        assertEquals("", menu.text(R.id.boatNameErrorTextView));

        // " Ala " is five characters but is refused, while four-letter "Alba" passed, so the name
        // is judged after trimming. Picking kayak clears the type error.
        name.setText(" Ala ");
        menu.click(R.id.kayakConstraintLayout);
        menu.click(R.id.addButton);
        assertEquals(menu.activity().getString(R.string.register_boat_name_error), menu.text(R.id.boatNameErrorTextView));
        assertEquals("", menu.text(R.id.boatTypeErrorTextView));

        // The type picked earlier is kept, so only the name needed fixing, and exactly one boat
        // reaches the server.
        name.setText("Albatros");
        menu.click(R.id.addButton);
        menu.waitScreen(MyBoatsFragment.class);
        JSONArray boats = TestSupport.call("user_boats", menu.token).getJSONArray("boats");
        assertEquals(1, boats.length());
        assertEquals("Albatros", boats.getJSONObject(0).getString("boatName"));
    }

    @Test
    public void boatEditedThenDeletedAfterConfirmation() throws Exception {
        menu = new MenuSheet("Iga");
        // The boat is created on the server before the menu opens, so the list shows it on first
        // load.
        TestSupport.call("user_boat", menu.token, "boatName", "Alfa", "boatType", "1", "idUserBoat", "0");
        menu.open(R.id.boatsConstraintLayout, MyBoatsFragment.class);
        menu.row(R.id.myBoatsRecyclerView, "Alfa").findViewById(R.id.editImageView).performClick();
        menu.waitScreen(AddBoatFragment.class);
        assertEquals("Alfa", ((EditText) menu.view(R.id.boatNameEditText)).getText().toString());
        ((EditText) menu.view(R.id.boatNameEditText)).setText("Alfa II");
        menu.click(R.id.addButton);
        menu.waitScreen(MyBoatsFragment.class);

        menu.row(R.id.myBoatsRecyclerView, "Alfa II").findViewById(R.id.deleteImageView).performClick();
        // The delete icon opens a confirm sheet, and the row and the server's boat go only after
        // its button is pressed.
        DialogFragment confirm = (DialogFragment) MenuSheet.dialog(menu.activity(), "ConfirmBottomSheetDialogFragment");
        confirm.requireView().findViewById(R.id.confirmButton).performClick();
        TestSupport.waitFor(() -> MenuSheet.find(menu.view(R.id.myBoatsRecyclerView), "Alfa II") == null);
        assertEquals(0, TestSupport.call("user_boats", menu.token).getJSONArray("boats").length());
    }

    @Test
    public void boatEditedAfterTheScreenWasRecreatedStaysOneBoat() throws Exception {
        menu = new MenuSheet("Iga");
        TestSupport.call("user_boat", menu.token, "boatName", "Alfa", "boatType", "1", "idUserBoat", "0");
        menu.open(R.id.boatsConstraintLayout, MyBoatsFragment.class);
        menu.row(R.id.myBoatsRecyclerView, "Alfa").findViewById(R.id.editImageView).performClick();
        menu.waitScreen(AddBoatFragment.class);
        // Recreating while the edit form is open must keep the boat being edited. Saving then
        // updates Alfa, so the server still holds one boat, renamed.
        menu.controller.recreate(); // e.g. the phone turned
        menu.waitScreen(AddBoatFragment.class);
        ((EditText) menu.view(R.id.boatNameEditText)).setText("Alfa II");
        menu.click(R.id.addButton);
        menu.waitScreen(MyBoatsFragment.class);
        JSONArray boats = TestSupport.call("user_boats", menu.token).getJSONArray("boats");
        assertEquals(1, boats.length());
        assertEquals("Alfa II", boats.getJSONObject(0).getString("boatName"));
    }

    @Test
    public void tappedNoticeOpensItsTarget() throws Exception {
        menu = new MenuSheet("Nina");
        menu.open(R.id.notificationsConstraintLayout, NotificationsFragment.class);
        // The notice opens its event in a separate EventsDetailsFragment dialog, and the menu
        // sheet is expected to close.
        menu.row(R.id.listRecyclerView, "Zapraszamy na szanty").performClick();

        Fragment target = MenuSheet.dialog(menu.activity(), "EventsDetailsFragment");
        TestSupport.waitFor(() -> target.getChildFragmentManager().findFragmentById(R.id.menuFrameLayout) instanceof EventsDetailsFragment);
        TestSupport.waitFor(() -> MenuSheet.find(target.getView(), "Szanty w Mikołajkach") != null);
        TestSupport.waitFor(() -> menu.sheet() == null);
        // Reads the seen notices back from the server and looks for idNotice 2 marked as tapped.
        JSONArray seen = TestSupport.call("notices", menu.token, "seen", "1").getJSONObject("notices").getJSONArray("seen");
        boolean tapped = false;
        for (int i = 0; i < seen.length(); i++) {
            JSONObject notice = seen.getJSONObject(i);
            tapped |= notice.getInt("idNotice") == 2 && notice.getBoolean("tapped");
        }
        assertTrue(tapped);
    }

    @Test
    public void statsRankTheDayAndFilterByBoatType() throws Exception {
        String sailor = TestSupport.newAccount("Zenon");
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The start time is formatted in UTC one second before now, so the trace counts within the
        // current day's ranking.
        TestSupport.call("trace_data", sailor, "lid", "z1", "start", utc.format(new Date(new Date().getTime() - 1000)),
                "distance", "5000", "seconds", "3600", "avgSpeed", "14", "maxSpeed", "30", "boatType", "1");
        menu = new MenuSheet("Stefan");
        menu.open(R.id.statsImageView, StatsFragment.class);
        // row() waits until Zenon appears in the ranking as first opened.
        menu.row(R.id.rankRecyclerView, "Zenon");

        // Filtering by kayak must drop Zenon. Also waiting for the loader to hide keeps a list
        // that is empty while loading from passing the check too early.
        menu.click(R.id.rankKayakConstraintLayout);
        TestSupport.waitFor(() -> MenuSheet.find(menu.view(R.id.rankRecyclerView), "Zenon") == null
                && menu.view(R.id.loaderConstraintLayout).getVisibility() == View.GONE);
        // Switching to sailboats brings Zenon back, showing the filter alone had hidden him.
        menu.click(R.id.rankSailboatConstraintLayout);
        menu.row(R.id.rankRecyclerView, "Zenon");
    }

    @Test
    public void contactShowsTheFaqAndWritesAnEmail() throws Exception {
        menu = new MenuSheet("Kasia");
        menu.open(R.id.contactConstraintLayout, ContactFragment.class);
        menu.row(R.id.faqRecyclerView, "Jak dodać łódź?");
        // The mail icon starts a chooser, and the mail Intent itself sits in its EXTRA_INTENT.
        menu.click(R.id.faqEmailImageView);
        Intent chooser = shadowOf(menu.activity()).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + menu.activity().getString(R.string.app_mail), mail.getDataString());
    }

    @Test
    public void termsLoadInTheUsersLanguage() throws Exception {
        menu = new MenuSheet("Tomek");
        menu.open(R.id.termsConstraintLayout, TermsFragment.class);
        // The terms page URL is web_url plus terms_url plus the language code, expected here to be
        // pl.
        assertEquals(menu.activity().getString(R.string.web_url) + menu.activity().getString(R.string.terms_url) + "pl",
                shadowOf((android.webkit.WebView) menu.view(R.id.termsFragmentWebView)).getLastLoadedUrl());
    }

    @Test
    public void nameChangedInTheMenuAndATooShortOneRefused() throws Exception {
        menu = new MenuSheet("Basia");
        assertEquals("Basia", menu.text(R.id.nameTextView));
        // The same icon toggles editing: the first tap shows the field and the second submits it.
        menu.click(R.id.nameImageView);
        ((EditText) menu.view(R.id.nameEditText)).setText("Al ");
        menu.click(R.id.nameImageView);
        TestSupport.idle();
        // refused at once, without asking the server
        assertTrue(menu.alertShown(menu.activity().getString(R.string.register_name_error_password)));
        // After the refusal the field stays open so the name can be corrected.
        assertEquals(View.VISIBLE, menu.view(R.id.nameEditText).getVisibility());

        ((EditText) menu.view(R.id.nameEditText)).setText("Barbara");
        menu.click(R.id.nameImageView);
        // A valid name switches back to the text view, is saved to preferences, and reaches the
        // server, as seen in the stats' my entry.
        TestSupport.waitFor(() -> menu.text(R.id.nameTextView).equals("Barbara") && menu.view(R.id.nameTextView).getVisibility() == View.VISIBLE);
        assertEquals("Barbara", TestSupport.prefs().getString("name", ""));
        assertEquals("Barbara", TestSupport.call("stats", menu.token).getJSONObject("my").getString("name"));
    }

    @Test
    public void avatarPickedFromTheGalleryIsCroppedAndUploadedThenDeleted() throws Exception {
        menu = new MenuSheet("Ania");
        File photo = new File(menu.activity().getCacheDir(), "gallery.jpg");
        // The solid fill gives the gallery file real pixel data to decode and crop.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The current drawable is kept so the swap to the uploaded avatar can be detected by
        // identity.
        Drawable before = ((ImageView) menu.view(R.id.avatarCircleImageView)).getDrawable();
        menu.click(R.id.avatarCircleImageView);
        DialogFragment sheet = (DialogFragment) MenuSheet.dialog(menu.activity(), "AvatarBottomSheetDialogFragment");
        sheet.requireView().findViewById(R.id.avatarLibsConstraintLayout).performClick();
        // The picker request is answered directly through the shadow with the file's Uri.
        ShadowActivity.IntentForResult pick = shadowOf(menu.activity()).getNextStartedActivityForResult();
        shadowOf(menu.activity()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        TestSupport.idle();

        // Handling the picked image starts CropActivity, which is built from that Intent and
        // driven through its toolbar's crop item.
        Intent crop = shadowOf(menu.activity()).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        ActivityController<CropActivity> cropController = Robolectric.buildActivity(CropActivity.class, crop).setup();
        ((MaterialToolbar) cropController.get().findViewById(R.id.materialToolbar)).getMenu().performIdentifierAction(R.id.menu_crop, 0);
        TestSupport.waitFor(() -> cropController.get().isFinishing());
        cropController.pause().stop().destroy();
        // After the upload, the server returns a non-empty image for this token.
        assertTrue(avatar(menu.token).length > 0);

        // back from the crop screen, the menu shows the new picture
        menu.controller.pause().resume();
        // After the pause and resume, the menu is expected to show a different drawable instance
        // once the new avatar has loaded.
        TestSupport.waitFor(() -> ((ImageView) menu.view(R.id.avatarCircleImageView)).getDrawable() != before);

        menu.click(R.id.avatarCircleImageView);
        sheet = (DialogFragment) MenuSheet.dialog(menu.activity(), "AvatarBottomSheetDialogFragment");
        sheet.requireView().findViewById(R.id.avatarDeleteConstraintLayout).performClick();
        // The empty state is matched by ConstantState, which drawables from the same resource
        // share, since the instances differ.
        Drawable.ConstantState noPhoto = menu.activity().getDrawable(R.drawable.ic_add_avatar).getConstantState();
        TestSupport.waitFor(() -> ((ImageView) menu.view(R.id.avatarCircleImageView)).getDrawable().getConstantState() == noPhoto);
        // After deletion, the server returns an empty image for this token.
        assertEquals(0, avatar(menu.token).length);
    }

    @Test
    public void socialLinksOpenTheAppsPages() throws Exception {
        menu = new MenuSheet("Kuba");
        // Each icon starts a view Intent whose data is the page URL built from a string resource.
        menu.click(R.id.facebookImageView);
        assertEquals("https://www.facebook.com/" + menu.activity().getString(R.string.facebook_page_id),
                shadowOf(menu.activity()).getNextStartedActivity().getDataString());
        menu.click(R.id.instagramImageView);
        assertEquals("https://www.instagram.com/" + menu.activity().getString(R.string.instagram_username),
                shadowOf(menu.activity()).getNextStartedActivity().getDataString());
    }

    @Test
    public void signOutEndsTheSessionAndShowsTheLogin() throws Exception {
        menu = new MenuSheet("Olek");
        menu.click(R.id.logoutConstraintLayout);
        // Signing out finishes the activity, starts the login screen, and removes the token from
        // the preferences.
        TestSupport.waitFor(() -> menu.activity().isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(menu.activity()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(TestSupport.prefs().contains("token"));
        // The server forgets the session later, so waitServer polls until the old token's account
        // call answers with error code 102.
        MenuSheet.waitServer(() -> TestSupport.call("account", menu.token).getJSONObject("error").getInt("code") == 102);
    }

    private static byte[] avatar(String token) throws Exception {
        // Fetches the avatar bytes from the backend for the token; an empty body means the user
        // has no avatar.
        try (InputStream in = new URL(TestSupport.backendUrl() + "get_user_image.jpg?rv=1.3&token=" + token).openStream()) {
            return in.readAllBytes();
        }
    }
}
