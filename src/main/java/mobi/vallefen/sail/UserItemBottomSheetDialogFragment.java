/*
 * Offers a small action sheet for one User: write a message, show the user on the map, or cancel.
 * Both actions post an EventBus event and then dismiss the sheet. The user survives recreation
 * through saved state, stored as Gson JSON plus a separate Base64 WKB string for the location.
 * While the sheet exists, MapFragment.isModalVisible is true.
 */
package mobi.vallefen.sail;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.Gson;
import com.vividsolutions.jts.io.WKBWriter;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.MessagesEvent;
import mobi.vallefen.callbacks.OnMapEventItem;
import mobi.vallefen.models.objects.User;

import org.greenrobot.eventbus.EventBus;

public class UserItemBottomSheetDialogFragment extends BottomSheetDialogFragment {

	public static final String TAG = "UserItemBottomSheetDialogFragment";

	public Context contextThemeWrapper;
	public LayoutInflater localInflater;
	public View rootView;

	ConstraintLayout userItemWriteConstraintLayout;
	ConstraintLayout userItemOnMapConstraintLayout;
	ConstraintLayout userItemCancelConstraintLayout;
	TextView userItemHeaderTextView;

	User user;


	/**
	 * Used when the sheet is opened in code. The user is held in a field, not in fragment
	 * arguments.
	 */
	public UserItemBottomSheetDialogFragment(User user) {
		this.user = user;

	}

	/**
	 * Needed for the framework's recreation. On that path onCreate takes the user, with its
	 * location, from the saved state.
	 */
	public UserItemBottomSheetDialogFragment() {
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The user is restored only when no instance was passed in. The location is set from its
		// own saved string, which is empty when the user had none.
		if (user == null && savedInstanceState != null && savedInstanceState.getString("user") != null) {
			user = new Gson().fromJson(savedInstanceState.getString("user"), User.class);
			user.setLocation(savedInstanceState.getString("location"));
		}
		// Set here and cleared in onDestroy, so the map can see that this sheet is open.
		MapFragment.isModalVisible = true;

	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		if (user != null) {
			outState.putString("user", new Gson().toJson(user));
			// The JTS geometry is written as WKB bytes and then Base64 text, so it fits in a
			// Bundle string.
			outState.putString("location", user.location != null ? Base64.encodeToString(new WKBWriter().write(user.location), Base64.DEFAULT) : "");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		MapFragment.isModalVisible = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme); // my own style here
		localInflater = inflater.cloneInContext(contextThemeWrapper);

		rootView = localInflater.inflate(R.layout.bottom_sheet_dialog_user_item, container, false);

		userItemHeaderTextView = rootView.findViewById(R.id.userItemHeaderTextView);
		// This needs a user. One created with the no-argument constructor and no saved "user" key
		// reaches here with null.
		userItemHeaderTextView.setText(user.name);

		userItemWriteConstraintLayout = rootView.findViewById(R.id.userItemWriteConstraintLayout);
		userItemWriteConstraintLayout.setOnClickListener(v -> {
			EventBus.getDefault().post(new MessagesEvent(user));
			dismiss();
		});

		userItemOnMapConstraintLayout = rootView.findViewById(R.id.userItemOnMapConstraintLayout);
		// As in the users list: a sailor with no known position has no place on the map.
		if (user.location == null) userItemOnMapConstraintLayout.setVisibility(View.GONE);
		userItemOnMapConstraintLayout.setOnClickListener(v -> {
			EventBus.getDefault().post(new OnMapEventItem(user));
			dismiss();
		});

		userItemCancelConstraintLayout = rootView.findViewById(R.id.userItemCancelConstraintLayout);
		userItemCancelConstraintLayout.setOnClickListener(v -> dismiss());

		return rootView;
	}


}
