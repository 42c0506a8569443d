/*
 * Drives a trace's details screen under Robolectric against the test backend. Each test signs in,
 * opens a fresh trace's details through openDetails, acts on the sheet, and then checks two
 * things: the visible texts, and the record the server stored, read back through detail(id). The
 * helpers and the activity, controller and token fields come from the LogbookScreens superclass
 * and are shared state, so activity must be reassigned after every controller.recreate(). Photo
 * tests share one path: the photo sheet starts a picker for a result, the test answers it with a
 * small JPEG, and cropAndUpload drives CropActivity until it finishes.
 */
package mobi.vallefen.logbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.activity.ComponentDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.MaterialToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

import mobi.vallefen.CropActivity;
import mobi.vallefen.R;
import mobi.vallefen.TestSupport;
import mobi.vallefen.menu.AddBoatFragment;

/** A trace's details, opened from its row in the logbook: description, boat, crew, photos, sharing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogbookDetailsTest extends LogbookScreens {

    @Test
    public void aDescriptionIsSavedAndShownAgain() throws Exception {
        int id = openDetails();
        tap(sheet(), "Edit the description");
        TestSupport.waitFor(() -> current() instanceof AddInfoFragment);
        type(R.id.contentEditText, " Windy, reefed twice. ");
        click(R.id.addButton);
        // The typed text has leading and trailing spaces, yet both the bracketed sheet text and
        // the stored traceDesc are expected without them.
        TestSupport.waitFor(() -> current() instanceof LogbookDetailsFragment && TestSupport.texts(sheet()).contains("[Windy, reefed twice.]"));
        assertEquals("Windy, reefed twice.", detail(id).getString("traceDesc"));
    }

    @Test
    public void aBoatIsAddedAndSetForTheTrace() throws Exception {
        int id = openDetails();
        tap(sheet(), "Change the boat");
        TestSupport.waitFor(() -> current() instanceof SelectBoatFragment);
        click(R.id.addButton);
        TestSupport.waitFor(() -> current() instanceof AddBoatFragment);
        type(R.id.boatNameEditText, "Zefir");
        // A type must be picked as well as a name before Add saves the boat; MenuTest shows the
        // form refusing a boat without one.
        click(R.id.sailboatConstraintLayout);
        click(R.id.addButton);
        TestSupport.waitFor(() -> current() instanceof SelectBoatFragment && TestSupport.texts(sheet()).contains("[Zefir]"));
        tap(sheet(), "Zefir");
        // Tapping the row saves the boat to the trace on the server, so the test polls detail(id)
        // for that request. The back press then goes through the menu dialog's own dispatcher to
        // return from the boat list to the details.
        TestSupport.waitFor(() -> "Zefir".equals(detail(id).optString("boatName")));
        ((ComponentDialog) menu().requireDialog()).getOnBackPressedDispatcher().onBackPressed();
        TestSupport.waitFor(() -> current() instanceof LogbookDetailsFragment && TestSupport.texts(sheet()).contains("[Boat] [Zefir]"));
    }

    @Test
    public void aTapOnAFoundSailorsRadioButtonTicksIt() throws Exception {
        // The nanoTime suffix keeps the sailor's name unique across runs, so the crew search shows
        // this account and not one left by an earlier test.
        String name = "Sternik " + System.nanoTime();
        TestSupport.newAccount(name);
        openDetails();
        type(R.id.crewSearchEditText, name);
        TestSupport.waitFor(() -> TestSupport.find(sheet(), name) != null);
        // The found name and its radio button share a parent row, so the button is looked up from
        // the text's parent.
        RadioButton radio = ((View) TestSupport.find(sheet(), name).getParent()).findViewById(R.id.radioButton);
        radio.performClick();
        assertTrue(radio.isChecked());
    }

    @Test
    public void aSailorIsPutInTheCrewAndTakenOff() throws Exception {
        String name = "Bosman " + System.nanoTime();
        TestSupport.newAccount(name);
        int id = openDetails();
        type(R.id.crewSearchEditText, name);
        TestSupport.waitFor(() -> TestSupport.find(sheet(), name) != null);
        // The same row tap toggles membership. The first tap puts the sailor under On board, and a
        // second tap removes them so the empty-crew text returns.
        tap(sheet(), name);
        TestSupport.waitFor(() -> TestSupport.texts(sheet()).contains("[On board] [" + name + "]"));
        // The server's crew array follows the sheet: one entry after adding and zero after
        // removing.
        assertEquals(1, detail(id).getJSONArray("crew").length());

        tap(sheet(), name);
        TestSupport.waitFor(() -> TestSupport.texts(sheet()).contains("[No one on board yet.]"));
        assertEquals(0, detail(id).getJSONArray("crew").length());
    }

    @Test
    public void aPhotoIsAddedThroughTheCropScreenViewedAndDeleted() throws Exception {
        int id = openDetails();
        click(R.id.addPhotoButton);
        TestSupport.waitFor(() -> imageSheet() != null);
        // The file sits in the cache dir, so Uri.fromFile gives the app a readable file Uri to
        // receive as the gallery result.
        File picked = new File(activity.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            picture(out);
        }
        // The gallery tile starts the system photo picker for a result. startedForResult finds
        // that request, and the shadow answers it directly.
        imageSheet().requireView().findViewById(R.id.avatarLibsConstraintLayout).performClick();
        Intent gallery = startedForResult(MediaStore.ACTION_PICK_IMAGES);
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        cropAndUpload(id);
        // One child per photo is expected in photosLinearLayout, matching the length of the
        // server's photos array.
        LinearLayout photos = current().requireView().findViewById(R.id.photosLinearLayout);
        assertEquals(1, photos.getChildCount());
        assertEquals(1, detail(id).getJSONArray("photos").length());

        // Robolectric does not launch started activities, so the viewer is built from the captured
        // Intent.
        photos.getChildAt(0).performClick();
        Intent open = started(activity, LogbookImageActivity.class.getName());
        LogbookImageActivity viewer = Robolectric.buildActivity(LogbookImageActivity.class, open).setup().get();
        TestSupport.waitFor(() -> ((ImageView) viewer.findViewById(R.id.imagePhotoView)).getDrawable() != null);
        // Deletion goes through a confirmation. Once the viewer has finished, the details list and
        // the server's array must both be empty.
        menuItem(viewer.getWindow().getDecorView(), R.id.menu_delete);
        confirm(viewer, true);
        TestSupport.waitFor(viewer::isFinishing);
        assertEquals(0, photos.getChildCount());
        assertEquals(0, detail(id).getJSONArray("photos").length());
    }

    @Test
    public void aCameraPhotoIsAddedThroughTheCropScreen() throws Exception {
        int id = openDetails();
        click(R.id.addPhotoButton);
        TestSupport.waitFor(() -> imageSheet() != null);
        imageSheet().requireView().findViewById(R.id.avatarCameraConstraintLayout).performClick();
        Intent camera = startedForResult(MediaStore.ACTION_IMAGE_CAPTURE);
        // the camera app writes its picture where it was asked to
        try (OutputStream out = activity.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            picture(out);
        }
        // The picture already sits at EXTRA_OUTPUT, so the result comes back with a null data
        // Intent.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        cropAndUpload(id);
        assertEquals(1, ((LinearLayout) current().requireView().findViewById(R.id.photosLinearLayout)).getChildCount());
        assertEquals(1, detail(id).getJSONArray("photos").length());
    }

    @Test
    public void theTraceIsSharedAsAnImage() throws Exception {
        int id = openDetails();
        // One line is added to the trace so the share screen has a path to draw. The expected 1.0
        // km label matches the 1000 given to trace() in openDetails.
        TestSupport.call("trace_lines", token, "hid", String.valueOf(id), "lid", "l1", "type", "0",
                "line", "LINESTRING (21.7 53.75, 21.7 53.76)");
        menuItem(current().requireView(), R.id.menu_share);
        Intent share = started(activity, LogbookShareActivity.class.getName());
        LogbookShareActivity screen = Robolectric.buildActivity(LogbookShareActivity.class, share).setup().get();
        TextView distance = screen.findViewById(R.id.screenDistanceTextView);
        TestSupport.waitFor(() -> distance.getText().toString().equals("1.0 km"));
        // Share sends an ACTION_SEND wrapped in a chooser, so EXTRA_INTENT is unwrapped. The
        // streamed Uri's last segment must name a non-empty file in the external Pictures dir.
        screen.findViewById(R.id.shareScreenButton).performClick();
        Intent chooser = started(screen, Intent.ACTION_CHOOSER);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("mobi.vallefen.provider", image.getAuthority());
        assertTrue(new File(screen.getExternalFilesDir("Pictures"), image.getLastPathSegment()).length() > 0);
    }

    @Test
    public void theTraceStaysOnItsDetailsAndDescriptionFormWhenTheScreenIsRecreated() throws Exception {
        int id = openDetails();
        // The toolbar title is taken before recreation so the restored screen can be checked to
        // show this same trace.
        CharSequence date = ((MaterialToolbar) current().requireView().findViewById(R.id.materialToolbar)).getTitle();
        controller.recreate(); // e.g. the phone turned
        // recreate() makes a new activity instance, and the shared field must point at it or later
        // helpers would act on the destroyed one.
        activity = controller.get();
        TestSupport.waitFor(() -> current() instanceof LogbookDetailsFragment && TestSupport.texts(sheet()).contains("[No one on board yet.]"));
        assertEquals(date, ((MaterialToolbar) current().requireView().findViewById(R.id.materialToolbar)).getTitle());
        assertTrue(TestSupport.texts(sheet()).contains("[1.0 km]"));
        tap(sheet(), "Edit the description");
        TestSupport.waitFor(() -> current() instanceof AddInfoFragment);
        controller.recreate(); // and once more on the description form
        activity = controller.get();
        // Waiting for getView() as well ensures the restored form's views exist before text is
        // typed into them.
        TestSupport.waitFor(() -> current() instanceof AddInfoFragment && current().getView() != null);
        type(R.id.contentEditText, "Turned the phone.");
        click(R.id.addButton);
        TestSupport.waitFor(() -> "Turned the phone.".equals(detail(id).optString("traceDesc")));
    }

    @Test
    public void aBoatChosenAfterTheScreenIsRecreatedIsSetForTheTrace() throws Exception {
        int id = openDetails();
        // The boat is created straight on the server, so the list already holds Wiatr when it
        // opens.
        TestSupport.call("user_boat", token, "boatName", "Wiatr", "boatType", "1");
        tap(sheet(), "Change the boat");
        TestSupport.waitFor(() -> current() instanceof SelectBoatFragment && TestSupport.texts(sheet()).contains("[Wiatr]"));
        controller.recreate(); // e.g. the phone turned
        activity = controller.get();
        TestSupport.waitFor(() -> current() instanceof SelectBoatFragment && TestSupport.texts(sheet()).contains("[Wiatr]"));
        // After recreation the tap must still reach the same trace, which detail(id) checks
        // through boatName.
        tap(sheet(), "Wiatr");
        TestSupport.waitFor(() -> "Wiatr".equals(detail(id).optString("boatName")));
    }

    @Test
    public void detailsLeftBeforeTheyLoadDoNotCrashTheApp() throws Exception {
        // This repeats the start of openDetails but does not wait for the details to load, so
        // requests can be held first.
        token = TestSupport.signIn("Ola");
        trace("2024-06-07 09:00:00", 1000, 3600);
        openLogbook();
        // From here until release(held), the details' load cannot finish, so the sheet is
        // dismissed while the load is still pending.
        CountDownLatch held = TestSupport.holdRequests();
        tap(sheet(), "1.0 km");
        TestSupport.waitFor(() -> current() instanceof LogbookDetailsFragment && current().getView() != null);
        Fragment details = current();
        // The loader is kept by reference while the view exists. The late answer must still hide
        // it after the fragment has lost its context, without crashing.
        View loader = details.requireView().findViewById(R.id.loaderConstraintLayout);
        menu().dismiss();
        TestSupport.idle();
        // A null context shows the fragment was detached before its answer arrived.
        assertNull(details.getContext());
        TestSupport.release(held);
        TestSupport.waitFor(() -> loader.getVisibility() == View.GONE);
    }

    /** Opens the logbook on a new trace and taps its row; returns the trace's id. */
    int openDetails() throws Exception {
        token = TestSupport.signIn("Ola");
        // The row is found below by its 1.0 km label, which matches the 1000 passed here.
        int id = trace("2024-06-07 09:00:00", 1000, 3600);
        openLogbook();
        tap(sheet(), "1.0 km");
        // The test waits for the empty-crew text and not just the fragment, so callers start from
        // a loaded screen with no crew.
        TestSupport.waitFor(() -> current() instanceof LogbookDetailsFragment && TestSupport.texts(sheet()).contains("[No one on board yet.]"));
        return id;
    }

    /** MainActivity starts the crop screen for the picked picture; its Done item uploads it to the trace. */
    void cropAndUpload(int id) throws Exception {
        Intent crop = started(activity, CropActivity.class.getName());
        // The crop Intent must carry the trace's id under the id extra, so the upload goes to this
        // trace.
        assertEquals(id, crop.getIntExtra("id", 0));
        CropActivity cropScreen = Robolectric.buildActivity(CropActivity.class, crop).setup().get();
        // The crop item on the toolbar uploads the picture. Finishing marks the end, so callers
        // can read the server right after.
        menuItem(cropScreen.getWindow().getDecorView(), R.id.menu_crop);
        TestSupport.waitFor(cropScreen::isFinishing);
    }

    /** The picker the photo sheet started for its result. */
    Intent startedForResult(String action) {
        // This drains the queue of starts for a result until one has the wanted action. Each call
        // consumes every entry it passes, including ones it skips.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (action.equals(next.intent.getAction())) {
                return next.intent;
            }
        }
        throw new AssertionError(action + " not started");
    }

    static void picture(OutputStream out) {
        // Writes a small blank 64x48 JPEG at quality 90, giving the app a decodable picture
        // without an asset file.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }

    DialogFragment imageSheet() {
        // Returns null until the add-photo button has shown the sheet; tests poll for it.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(LogbookImageBottomSheetDialogFragment.TAG);
    }
}
