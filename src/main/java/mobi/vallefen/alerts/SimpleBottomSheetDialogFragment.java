/*
 * Shows a one-message bottom sheet whose icon depends on a type code: success, error, warning,
 * info or none. onCreateView inflates the day or night layout through an AppTheme-wrapped
 * inflater, sets the text, then adjusts the image per type. The shared MapFragment.isModalVisible
 * flag is set true in onCreate and false in onDestroy.
 */
package mobi.vallefen.alerts;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import mobi.vallefen.R;
import mobi.vallefen.sail.MapFragment;

public class SimpleBottomSheetDialogFragment extends BottomSheetDialogFragment {
    /**
     * Type codes are read only in onCreateView; an unknown value leaves the image as the layout
     * defines it.
     */
    public static final int SUCCESS = 0;
    public static final int ERROR = 1;
    public static final int WARNING = 2;
    public static final int INFO = 3;
    public static final int NONE = 4;
    public static final String TAG = "SimpleBottomSheetDialogFragment";
    /**
     * Defaults to SUCCESS with the fixed default text when a constructor does not set them.
     */
    int type = 0;
    String text = "Sukces";
    public View rootView;
    TextView basicAlertTextView;
    ImageView basicAlertImageView;
    /**
     * Starts true, so the one- and two-argument constructors give the night layout; only the
     * three-argument one can choose the day layout.
     */
    boolean isNight = true;
    public Context contextThemeWrapper;
    public LayoutInflater localInflater;

    public SimpleBottomSheetDialogFragment() {

    }

    public SimpleBottomSheetDialogFragment(String text) {
        this.text = text;
    }

    public SimpleBottomSheetDialogFragment(int type, String text) {
        this.type = type;
        this.text = text;
    }

    public SimpleBottomSheetDialogFragment(int type, String text, boolean isNight) {
        this.type = type;
        this.text = text;
        this.isNight = isNight;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        return bottomSheetDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MapFragment.isModalVisible = true;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        MapFragment.isModalVisible = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);

        localInflater = inflater.cloneInContext(contextThemeWrapper);

        if (isNight) {
            rootView = localInflater.inflate(R.layout.bottom_sheet_dialog_basic_night, container, false);
        } else {
            rootView = localInflater.inflate(R.layout.bottom_sheet_dialog_basic, container, false);
        }

        basicAlertTextView = rootView.findViewById(R.id.basicAlertTextView);
        // The text is set before the type switch, so it shows even when no activity is attached;
        // only the icon setup needs one.
        basicAlertTextView.setText(text);

        basicAlertImageView = rootView.findViewById(R.id.basicAlertImageView);

        if (getActivity() != null) {
            switch (type) {
                case SUCCESS:
                    // SUCCESS keeps the layout's own drawable and only makes it visible.
                    basicAlertImageView.setVisibility(View.VISIBLE);
                    break;
                case ERROR:
                    basicAlertImageView.setImageDrawable(AppCompatResources.getDrawable(getActivity(), R.drawable.cross_round_full));
                    // The error cross is tinted with red600H, while INFO below uses the text
                    // color.
                    basicAlertImageView.setColorFilter(getActivity().getColor(R.color.red600H));
                    basicAlertImageView.setVisibility(View.VISIBLE);
                    break;
                case WARNING:
                    // WARNING and NONE give the same result: no icon and zero padding on the text.
                    basicAlertImageView.setVisibility(View.GONE);

                    basicAlertTextView.setPadding(0, 0, 0, 0);
                    break;
                case INFO:
                    basicAlertImageView.setImageDrawable(AppCompatResources.getDrawable(getActivity(), R.drawable.info_round_full));
                    basicAlertImageView.setColorFilter(getActivity().getColor(R.color.text));
                    basicAlertImageView.setVisibility(View.VISIBLE);
                    break;
                case NONE:
                    basicAlertImageView.setVisibility(View.GONE);

                    basicAlertTextView.setPadding(0, 0, 0, 0);
                    break;
            }
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
