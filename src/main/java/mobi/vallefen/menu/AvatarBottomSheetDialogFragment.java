/*
 * Shows a bottom sheet with four avatar actions: take a photo with the camera, pick an image from
 * the system photo picker, delete the photo, or cancel. Picked or captured photos are posted on
 * the default EventBus as a PhotoPickerEvent carrying the image Uri and this fragment's name as
 * sender, a delete is posted as a PhotoDeleteEvent, and the sheet dismisses itself after each
 * action. The camera target Uri lives in a field that is saved and restored across recreation, so
 * the camera result can still report it. MapFragment.isModalVisible is set true in onCreate and
 * false in onDestroy while the sheet exists.
 */
package mobi.vallefen.menu;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.PhotoDeleteEvent;
import mobi.vallefen.callbacks.PhotoPickerEvent;
import mobi.vallefen.sail.MapFragment;

import org.greenrobot.eventbus.EventBus;

public class AvatarBottomSheetDialogFragment extends BottomSheetDialogFragment {

    public static final String TAG = "AvatarBottomSheetDialogFragment";
    public Context contextThemeWrapper;
    public LayoutInflater localInflater;
    public View rootView;

    ConstraintLayout avatarCameraConstraintLayout;
    ConstraintLayout avatarLibsConstraintLayout;
    ConstraintLayout avatarDeleteConstraintLayout;
    ConstraintLayout avatarCancelConstraintLayout;

    public AvatarBottomSheetDialogFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the camera target after the fragment is recreated, for example while the camera
        // app was in front, so the TakePicture callback posts the file it wrote to rather than
        // null.
        if (savedInstanceState != null) {
            uri = savedInstanceState.getParcelable("cameraUri");
        }

        // Static flag shared with MapFragment; it is cleared again in onDestroy.
        MapFragment.isModalVisible = true;
    }

    // Register ActivityResultCallback
    ActivityResultLauncher<PickVisualMediaRequest> pickMedia = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
        // Callback is invoked after the user selects a media item or closes the
        // photo picker.
        if (uri != null) {
            // This lambda's uri is the picked image, not the camera field; null means the picker
            // was closed without a choice, and the sheet is then only dismissed.
            EventBus.getDefault().post(new PhotoPickerEvent(uri, "AvatarBottomSheetDialogFragment"));
            dismiss();
        } else {
            dismiss();
        }
    });
    /**
     * Destination the camera writes to; it is set in the camera click handler just before
     * launching.
     */
    Uri uri;
    /**
     * Registered as a field initializer so the launcher exists before the fragment is created, as
     * registerForActivityResult requires.
     */
    ActivityResultLauncher<Uri> getCameraActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(),
            new ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean result) {
                    // TakePicture reports true only when an image was saved to the Uri passed to
                    // launch, so the event carries the field set in the camera click handler.
                    if(result) {
                        EventBus.getDefault().post(new PhotoPickerEvent(uri, "AvatarBottomSheetDialogFragment"));
                        dismiss();
                    } else {
                        dismiss();
                    }
                }
            });

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate under the same "cameraUri" key.
        outState.putParcelable("cameraUri", uri);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        MapFragment.isModalVisible = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflating through a clone bound to AppTheme makes the sheet's views use the app theme
        // instead of the dialog's context theme.
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);

        rootView = localInflater.inflate(R.layout.bottom_sheet_dialog_avatar, container, false);

        avatarCameraConstraintLayout = rootView.findViewById(R.id.avatarCameraConstraintLayout);
        avatarCameraConstraintLayout.setOnClickListener(v -> {
            if(getActivity() != null) {
                // Fixed name in the app's internal files directory, so each capture overwrites the
                // previous one.
                File photoFile = new File(getActivity().getFilesDir(), "picFromCamera.jpg");
                // The authority must match a FileProvider declared as the package name plus
                // ".provider", or getUriForFile throws.
                uri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", photoFile);
                getCameraActivityResultLauncher.launch(uri);
            }
        });

        avatarLibsConstraintLayout = rootView.findViewById(R.id.avatarLibsConstraintLayout);
        // ImageOnly limits the picker to images, so videos cannot be returned.
        avatarLibsConstraintLayout.setOnClickListener(v ->
                pickMedia.launch(new PickVisualMediaRequest.Builder()
                        .setMediaType((ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE))
                        .build())
        );

        avatarDeleteConstraintLayout = rootView.findViewById(R.id.avatarDeleteConstraintLayout);
        avatarDeleteConstraintLayout.setOnClickListener(v -> {
            // The delete event carries no data; subscribers decide what to remove.
            EventBus.getDefault().post(new PhotoDeleteEvent());
            dismiss();
        });

        avatarCancelConstraintLayout = rootView.findViewById(R.id.avatarCancelConstraintLayout);
        avatarCancelConstraintLayout.setOnClickListener(v -> {
            dismiss();
        });

        return rootView;
    }




}
