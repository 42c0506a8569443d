/*
 * Bottom sheet with three choices for a logbook image: take a photo, pick one from the library, or
 * cancel. The camera option writes into a fixed file in the app's private files directory through
 * a FileProvider URI. The library option uses the system photo picker limited to images. A
 * successful result from either is posted on EventBus as a PhotoPickerEvent tagged with TAG, every
 * outcome dismisses the sheet, and MapFragment.isModalVisible stays true while the sheet exists.
 */
package mobi.vallefen.logbook;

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
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.PhotoPickerEvent;
import mobi.vallefen.sail.MapFragment;

import org.greenrobot.eventbus.EventBus;

public class LogbookImageBottomSheetDialogFragment extends BottomSheetDialogFragment {

    /**
     * Sent with every PhotoPickerEvent so subscribers can tell which screen produced the image.
     */
    public static final String TAG = "LogbookImageBottomSheetDialogFragment";

    public View rootView;
    public LayoutInflater localInflater;
    public Context contextThemeWrapper;
    Uri uri;

    ConstraintLayout avatarCameraConstraintLayout;
    ConstraintLayout avatarLibsConstraintLayout;
    ConstraintLayout avatarCancelConstraintLayout;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera target URI. This lets the TakePicture result still be posted after
        // the fragment is recreated while the camera app is in front.
        if (savedInstanceState != null) {
            uri = savedInstanceState.getParcelable("uri");
        }
        // Set here and cleared in onDestroy, so the flag covers the sheet's whole lifetime.
        MapFragment.isModalVisible = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MapFragment.isModalVisible = false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("uri", uri);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Inflating through a clone of the inflater wrapped in AppTheme styles the sheet with the
        // app theme rather than the dialog's own.
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);

        rootView = localInflater.inflate(R.layout.bottom_sheet_dialog_logbook_image, container, false);

        avatarCameraConstraintLayout = rootView.findViewById(R.id.avatarCameraConstraintLayout);
        avatarCameraConstraintLayout.setOnClickListener(v -> {
            if (getActivity() != null) {
                // Every camera shot reuses the same file name, so a new picture overwrites the
                // previous one. The authority packageName + ".provider" must match a FileProvider
                // declared for the app.
                File imageDir = new File(getActivity().getFilesDir(), "picFromCamera.jpg");
                uri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", imageDir);
                getCameraActivityResultLauncher.launch(uri);
            }
        });


        avatarLibsConstraintLayout = rootView.findViewById(R.id.avatarLibsConstraintLayout);
        avatarLibsConstraintLayout.setOnClickListener(view -> {
            pickMedia.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build());
        });

        avatarCancelConstraintLayout = rootView.findViewById(R.id.avatarCancelConstraintLayout);
        avatarCancelConstraintLayout.setOnClickListener(view -> dismiss());

        return rootView;
    }

    /**
     * Both launchers are field initializers, so they are registered before the fragment is
     * created, as registerForActivityResult requires. Here the lambda parameter uri shadows the
     * field, and the picker's own URI is what gets posted.
     */
    ActivityResultLauncher<PickVisualMediaRequest> pickMedia =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                if (uri != null) {
                    EventBus.getDefault().post(new PhotoPickerEvent(uri, TAG));
                    dismiss();
                } else {
                    dismiss();
                }
            });

    /**
     * TakePicture reports only success or failure. The posted URI is therefore the field set in
     * the camera click handler, or the one restored in onCreate.
     */
    ActivityResultLauncher<Uri> getCameraActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(), new ActivityResultCallback<Boolean>() {
        @Override
        public void onActivityResult(Boolean result) {
            if (result) {
                EventBus.getDefault().post(new PhotoPickerEvent(uri, TAG));
                dismiss();
            } else {
                dismiss();
            }
        }
    });
}
