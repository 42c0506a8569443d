/*
 * Shows one sailor from the map as a themed bottom-sheet page, built from the properties of the
 * GeoJSON feature held in UserBottomSheetDialogFragment.userFeature. onCreateView parses those
 * properties, fills name, boat, water body, distance, speed and avatar, and then takes one of two
 * layouts depending on Sailing.getInstance().mopr. When mopr is positive, the page shows
 * coordinates, emergency state and row-style actions, and reportUser and reportUserCancel post
 * emergency requests through RestClient. Otherwise only the favourite and message buttons are
 * wired. Favourite changes leave through EventBus, and message taps swap the parent sheet's child
 * fragment.
 */
package mobi.vallefen.sail;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mapbox.geojson.Feature;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.FavouriteCallback;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.CircleImageView;
import mobi.vallefen.helpers.Names;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.messages.MessagesUserFragment;
import mobi.vallefen.models.Refresher;
import mobi.vallefen.models.objects.MyUnits;
import mobi.vallefen.models.objects.Sailing;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its arguments come from the shared static feature rather than from a Bundle.
 */
public class UserFragment extends BottomSheetDialogFragment {
	public static final String TAG = "UserFragment";

	/**
	 * The inflater is cloned onto an AppTheme wrapper so the dialog's views take the app style
	 * instead of the sheet's default theme.
	 */
	public Context contextThemeWrapper;
	public LayoutInflater localInflater;
	public View rootView;

	LinearLayout rootLinearLayout;

	Feature feature;


	/**
	 * Stays null when the fragment has no activity, and MyUnits then receives null.
	 */
	SharedPreferences sharedPreferences;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// ta linijka pozwala zastosować własny styl do BottomSheetDialogFragment
		contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme); // my own style here
		localInflater = inflater.cloneInContext(contextThemeWrapper); // and use it instead of inflater

		rootView = localInflater.inflate(R.layout.fragment_user, container, false);

		if (getActivity() != null) {
			// The key comes from a string resource, so every screen that uses the same resource
			// reads the same preferences file, including the unit setting used for speed.
			sharedPreferences = getActivity().getSharedPreferences(getActivity().getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
		}

		// The parent sheet must set this static field before this fragment is created. The feature
		// also goes into favourite events later.
		feature = UserBottomSheetDialogFragment.userFeature;


		// The id must be a numeric string, or NumberFormatException stops view creation.
		int userId = Integer.parseInt(feature.getStringProperty("id"));
		int userBoatTypeId = 0;
		try {
			// An absent, null or empty idBoatType keeps 0, and the catch also maps non-numeric
			// text to 0.
			if (feature.hasProperty("idBoatType") && feature.getStringProperty("idBoatType") != null && !feature.getStringProperty("idBoatType").equals(""))
				userBoatTypeId = Integer.parseInt(feature.getStringProperty("idBoatType"));
		} catch (Exception e) {
			// an invalid boat type is ignored
		}
		String userName = feature.getStringProperty("name");
		// The map stores a missing boat or water body name as a JSON null, which getStringProperty cannot read.
		String userBoatName = feature.getProperty("boatName").isJsonNull() ? null : feature.getStringProperty("boatName");
		// The server can send the text "null" here, which counts as missing and gives 0. A zero
		// distance later hides the distance row.
		float userDistance = feature.hasProperty("distance") && !feature.getStringProperty("distance").equals("null") ? Float.parseFloat(feature.getStringProperty("distance")) : 0;
		Float userSpeed = feature.hasProperty("speed") && !feature.getStringProperty("speed").equals("null") ? Float.parseFloat(feature.getStringProperty("speed")) : 0;
		// A one-element array lets the anonymous click listeners flip the favourite state, which a
		// plain local could not do because captured locals must be effectively final.
		final boolean[] isFav = {Boolean.parseBoolean(feature.getStringProperty("fav"))};
		boolean isPhoto = Boolean.parseBoolean(feature.getStringProperty("isPhoto"));
		String waterObjectTitle = feature.getProperty("waterObject").isJsonNull() ? null : feature.getStringProperty("waterObject");
		Double latitude = Double.parseDouble(feature.getStringProperty("latitude"));
		Double longitude = Double.parseDouble(feature.getStringProperty("longitude"));
		boolean isPro = Boolean.parseBoolean(feature.getStringProperty("isPro"));
		// The map stores inEmergency as an integer 1 or 0. A missing property would throw here.
		Double inEmergency = feature.getNumberProperty("inEmergency").doubleValue();
		long emergencyTime = 0L;
		// The value is in milliseconds since the epoch, as DateFormat.format later reads a Long.
		if (feature.hasProperty("emergencyTime"))
			emergencyTime = Long.parseLong(feature.getStringProperty("emergencyTime"));


		rootLinearLayout = (LinearLayout) rootView.findViewById(R.id.rootLinearLayout);

		CircleImageView userAvatar = rootView.findViewById(R.id.avatarUserCircleImageView);
		ConstraintLayout proLayout = rootView.findViewById(R.id.proConstraintLayout);

		TextView userNameTextView = rootView.findViewById(R.id.dialogUserNameTextView);
		TextView boatNameTextView = rootView.findViewById(R.id.dialogUserBoatNameTextView);
		TextView locationTextView = rootView.findViewById(R.id.dialogLocationTextView);
		RelativeLayout distanceLayout = rootView.findViewById(R.id.dialogUserDistanceRelativeLayout);
		TextView userDistanceTextView = rootView.findViewById(R.id.dialogUserDistanceTextView);
		TextView userSpeedTextView = rootView.findViewById(R.id.dialogUserSpeedTextView);
		ConstraintLayout userConstraintLayout = rootView.findViewById(R.id.userConstraintLayout);
		MaterialButton favButton = rootView.findViewById(R.id.favButton);
		MaterialButton messageButton = rootView.findViewById(R.id.messageButton);

		TextView emergenciesTextView = rootView.findViewById(R.id.dialogUserEmergenciesTextView);
		TextView positionTextView = rootView.findViewById(R.id.dialogUserPositionTextView);
		TextView longitudeTextView = rootView.findViewById(R.id.dialogUserLongitudeTextView);
		TextView latitudeTextView = rootView.findViewById(R.id.dialogUserLatitudeTextView);

		TextView userEmergencyTitleTextView = rootView.findViewById(R.id.dialogUserEmergencyTitleTextView);
		ConstraintLayout userEmergencyConstraintLayout = rootView.findViewById(R.id.dialogUserEmergencyExtendConstraintLayout);
		ConstraintLayout dialogUserEmergencyConstraintLayout = rootView.findViewById(R.id.dialogUserEmergencyConstraintLayout);
		ConstraintLayout dialogUserEmergencyCancelConstraintLayout = rootView.findViewById(R.id.dialogUserEmergencyCancelConstraintLayout);
		ConstraintLayout userMessageConstraintLayout = rootView.findViewById(R.id.dialogUserMessageConstraintLayout);
		ConstraintLayout userFavConstraintLayout = rootView.findViewById(R.id.dialogUserFavConstraintLayout);
		TextView userFavTitleTextView = rootView.findViewById(R.id.dialogUserFavTitleTextView);


		if (isPro)
			proLayout.setVisibility(View.VISIBLE);

		String waterObjectName = "";
		if (getActivity() != null) {
			// A null or empty water body name falls back to the no-name string resource. Without
			// an activity the name stays empty and the location row is hidden.
			waterObjectName = waterObjectTitle != null && !waterObjectTitle.equals("") ? waterObjectTitle : getActivity().getString(R.string.map_dialog_water_object_no_name);
		}
		// The speed is converted by MyUnits using the stored unit choice and shown with one
		// decimal and the unit abbreviation. The English locale keeps a dot separator, so 3.25
		// prints as "3.3" followed by the unit.
		String userSpeedValue = String.format(Locale.ENGLISH, "%.1f", userSpeed != null ? MyUnits.getSpeedValue(userSpeed.doubleValue(), sharedPreferences).doubleValue() : 0.0) + " " + MyUnits.getUnit(sharedPreferences).speedAbr;

		if (getActivity() != null) {
			if (isPhoto) {
				// The URL carries the session token and user id. The IntegerVersionSignature from
				// Pop lets Glide tell cached versions of the avatar apart.
				Glide
						.with(getActivity())
						.load(RestClient.backend("https://api.boat-service.example/user_image.jpg?token=") + RestClient.token + "&id=" + userId)
						.placeholder(R.drawable.ic_no_user_image)
						.signature(new Pop.IntegerVersionSignature())
						.into(userAvatar);
			} else {
				userAvatar.setImageDrawable(AppCompatResources.getDrawable(getActivity(), R.drawable.ic_no_user_image));
			}
		}

		String distance = "";
		// For example, 850 gives "850.0 m" through Float.toString, and 2360 gives 2.36 km,
		// formatted as "2.4 km".
		if (userDistance == 0)
			distance = "";
		else if (userDistance < 1000)
			distance = Float.toString(userDistance) + " m";
		else
			distance = String.format(Locale.ENGLISH, "%.1f", (userDistance / 1000)) + " km";


		// INVISIBLE rather than GONE keeps the name's space in the layout when the name is empty.
		if (!userName.equals("")) {
			userNameTextView.setVisibility(View.VISIBLE);
			userNameTextView.setText(userName);
		} else {
			userNameTextView.setVisibility(View.INVISIBLE);
		}
		if (getActivity() != null) {

			boatNameTextView.setText(userBoatName != null ? userBoatName : getActivity().getString(R.string.map_dialog_boat_no_name));
		}

		if (!distance.equals("")) {
			distanceLayout.setVisibility(View.VISIBLE);
			userDistanceTextView.setText(distance);
		} else {
			distanceLayout.setVisibility(View.GONE);
		}
		if (!userSpeedValue.equals("")) {
			userSpeedTextView.setVisibility(View.VISIBLE);
			userSpeedTextView.setText(userSpeedValue);
		} else {
			userSpeedTextView.setVisibility(View.GONE);
		}
		if (!waterObjectName.equals("")) {
			locationTextView.setVisibility(View.VISIBLE);
			locationTextView.setText(waterObjectName);
		} else locationTextView.setVisibility(View.GONE);


		// A positive mopr selects the extended layout. The plain user block is hidden, and
		// coordinates, emergency and action rows are shown. Any other value keeps the two-button
		// layout below.
		if (Sailing.getInstance().mopr > 0) {
			userConstraintLayout.setVisibility(View.GONE);

			emergenciesTextView.setVisibility(View.VISIBLE);
			positionTextView.setVisibility(View.VISIBLE);
			longitudeTextView.setVisibility(View.VISIBLE);
			latitudeTextView.setVisibility(View.VISIBLE);

			dialogUserEmergencyConstraintLayout.setVisibility(View.VISIBLE);
			dialogUserEmergencyCancelConstraintLayout.setVisibility(View.VISIBLE);
			userMessageConstraintLayout.setVisibility(View.VISIBLE);
			userFavConstraintLayout.setVisibility(View.VISIBLE);
			userFavTitleTextView.setVisibility(View.VISIBLE);


			// Six decimal places are used, with a dot separator whatever the device locale.
			String longitudeValue = String.format(Locale.ENGLISH, "%.6f", longitude);
			String latitudeValue = String.format(Locale.ENGLISH, "%.6f", latitude);

			longitudeTextView.setText(longitudeValue);
			latitudeTextView.setText(latitudeValue);



			if (emergencyTime > 0L) {
				long currentTime = (new java.util.Date()).getTime() / 1000;
				long emergencySec = emergencyTime / 1000;
				Calendar calendar = Calendar.getInstance();
				// The timezone is set on the shared static formatter in Names, so the change also
				// holds for its later uses.
				Names.SIMPLE_DATE_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
				// Formatting and then parsing with the same formatter turns the millisecond value
				// into a Date at the formatter's precision. The calendar then hands that Date to
				// Names.getNiceDateWithTime.
				String date = Names.SIMPLE_DATE_TIME_FORMAT.format(emergencyTime);
				Date emergencyDate = null;
				try {
					emergencyDate = Names.SIMPLE_DATE_TIME_FORMAT.parse(date);
					if (emergencyDate != null) {
						calendar.setTime(emergencyDate);
						emergenciesTextView.setText(getString(R.string.map_dialog_has_emergency) + " " + Names.getNiceDateWithTime(calendar.getTime(), true, false, false));
					}
				} catch (ParseException e) {
					// A parse failure is rethrown unchecked, which ends view creation.
					throw new RuntimeException(e);
				}
			}

			// An inEmergency value of 1 means a report is already active, so the action reads as
			// extending it.
			if (inEmergency == 1)
				userEmergencyTitleTextView.setText(getString(R.string.map_dialog_emergency_extend));

			// Unlike the checks above, this branch calls getActivity() without a null check.
			String addFav = getActivity().getString(R.string.map_dialog_fav_add);
			String removeFav = getActivity().getString(R.string.map_dialog_fav_remove);
			String favText = isFav[0] ? removeFav : addFav;

		    userFavTitleTextView.setText(favText);

			boolean finalIsPhoto = isPhoto;
			userMessageConstraintLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// This only works when the sheet is nested in a UserBottomSheetDialogFragment.
					// With no parent the tap does nothing, and another parent type fails the cast.
					UserBottomSheetDialogFragment mainSheetFragment = (UserBottomSheetDialogFragment) getParentFragment();
					if (mainSheetFragment != null)
						mainSheetFragment.replaceChildFragment(new MessagesUserFragment(userId,
							finalIsPhoto,
							userName,
								userBoatName,
								"UserBottomSheetDialogFragment"),
							"MessagesUserFragment");
				}
			});

			userFavConstraintLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The event carries the state before the toggle. For example, a current
					// favourite posts true, becomes false and shows the add label, so the receiver
					// decides from the old value.
					FavouriteCallback favouriteCallback = new FavouriteCallback(feature, isFav[0]);
					EventBus.getDefault().post(favouriteCallback);
					isFav[0] = !isFav[0];
					if (getActivity() != null) {
						String fav = getActivity().getString(R.string.map_dialog_fav_add);
						String isFavText = isFav[0] ? getActivity().getString(R.string.map_dialog_fav_remove) : fav;
						userFavTitleTextView.setText(isFavText);
					}
				}
			});

			dialogUserEmergencyConstraintLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The title switches to the extend text as soon as the request is sent, before
					// the server answers. The alert in reportUser reports the outcome.
					reportUser(userId, latitude, longitude);
					userEmergencyTitleTextView.setText(getString(R.string.map_dialog_emergency_extend));
				}
			});

			dialogUserEmergencyCancelConstraintLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					reportUserCancel(userId);
					// The title goes back to the plain emergency text at once, whatever the server
					// later replies.
					userEmergencyTitleTextView.setText(getString(R.string.map_dialog_emergency));
				}
			});

		} else {
			// Both labels start as the generic add text, and only a current favourite gets the
			// delete text and the filled heart icon.
			String addFav = getActivity().getString(R.string.common_add);
			String removeFav =  addFav;
			if(isFav[0]) {
				removeFav = getActivity().getString(R.string.common_delete);
				favButton.setIcon(AppCompatResources.getDrawable(getActivity(), R.drawable.ic_heart_white_full));
			}


			String favText = isFav[0] ? removeFav : addFav;

			favButton.setText(favText);
			favButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					FavouriteCallback favouriteCallback = new FavouriteCallback(feature, isFav[0]);
					EventBus.getDefault().post(favouriteCallback);
					isFav[0] = !isFav[0];
					if (getActivity() != null) {
						String fav = getActivity().getString(R.string.common_add);
						// The icon is reset to the empty heart first and filled again only if the
						// user is now a favourite, so each tap leaves exactly one matching icon.
						favButton.setIcon(AppCompatResources.getDrawable(getActivity(), R.drawable.ic_heart_white));
						String isFavText = isFav[0] ? getActivity().getString(R.string.common_delete) : fav;
						if(isFav[0])
							favButton.setIcon(AppCompatResources.getDrawable(getActivity(), R.drawable.ic_heart_white_full));
						favButton.setText(isFavText);
					}
				}
			});

			boolean finalIsPhoto = isPhoto;
			messageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					UserBottomSheetDialogFragment mainSheetFragment = (UserBottomSheetDialogFragment) getParentFragment();
					if (mainSheetFragment != null)
						mainSheetFragment.replaceChildFragment(new MessagesUserFragment(userId,
							finalIsPhoto,
							userName,
								userBoatName,
								"UserBottomSheetDialogFragment"),
							"MessagesUserFragment");
				}
			});

		}


		return rootView;
	}


	/**
	 * The latitude is sent as x and the longitude as y. Only a 200 status with a true result
	 * refreshes the map locations and shows the sent alert. A false result shows nothing, and a
	 * transport failure shows the error alert with type 1.
	 */
	public void reportUser(final int userId, double lat, double lng) {
		RequestParams params = new RequestParams();
		params.put("id", Integer.toString(userId));
		params.put("x", Double.toString(lat));
		params.put("y", Double.toString(lng));

		RestClient.post("emergency_report", params, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {

			}

			@Override
			public void onRetry(int retryNo) {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (statusCode == 200 && response.getBoolean("result")) {
						Refresher.locations(true);
						// The callback arrives after the request, so the fragment may have been
						// removed by then. getString needs an attached fragment.
						if (isAdded() && getActivity() != null) {
							AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.map_dialog_emergency_send), 0);
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}


			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				if (getActivity() != null) {
					AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.map_dialog_emergency_send_error), 1);
				}
			}
		});
	}


	/**
	 * Works like reportUser but for the cancel endpoint. Here an unreadable result field also
	 * shows the cancel error alert, not just a log entry.
	 */
	public void reportUserCancel(final int userId) {
		RequestParams params = new RequestParams();
		params.put("id", Integer.toString(userId));

		RestClient.post("emergency_report_cancel", params, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {

			}

			@Override
			public void onRetry(int retryNo) {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject legend) {
				try {
					if (statusCode == 200 && legend.getBoolean("result")) {
						Refresher.locations(true);
						if (getActivity() != null) {
							AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.map_dialog_emergency_canceled), 0);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (getActivity() != null) {

						AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.map_dialog_emergency_cancel_error), 1);
					}
				}
			}


			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				if (getActivity() != null) {
					AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.map_dialog_emergency_cancel_error), 1);
				}
			}
		});
	}


}
