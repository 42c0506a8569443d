/*
 * Full-screen viewer for one trace photo, identified by the idTrace and pid arguments. On view
 * creation it installs its toolbar as the activity's action bar and downloads the JPEG from
 * history_photo.jpg into a PhotoView. The delete action asks for confirmation, then posts to
 * history_photos_delete while a loader is shown. A true result leaves the screen through the
 * activity's back press. A false result or a failed request hides the loader and shows an error
 * alert.
 */
package mobi.vallefen.sail;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.github.chrisbanes.photoview.PhotoView;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import mobi.vallefen.R;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

public class PoiImageFragment extends Fragment {

	Context contextThemeWrapper;
	LayoutInflater localInflater;
	View rootView;

	ConstraintLayout rootConstraintLayout;
	ConstraintLayout loaderConstraintLayout;
	PhotoView imagePhotoView;

	/**
	 * Both stay 0 when no arguments were given; they go out as tid and pid in the download and the
	 * delete request.
	 */
	int idTrace;
	int pid;

	MenuItem deleteMenuItem;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		if(bundle != null) {
			idTrace = bundle.getInt("idTrace");
			pid = bundle.getInt("pid");
		}

		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first removes items already added to the menu, leaving only the ones from
		// menu_delete.
		menu.clear();
		inflater.inflate(R.menu.menu_delete, menu);
		deleteMenuItem = menu.findItem((R.id.actionSearch));

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow behaves like the system back key.
		if (item.getItemId() == android.R.id.home) {
			if(getActivity() != null)
				getActivity().onBackPressed();
			return true;
		}

		if (item.getItemId() == R.id.menu_delete) {
			// The dialog uses the themed context built in onCreateView, and deleting starts only
			// from its positive button.
			AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
			builder.setTitle(R.string.logbook_image_title);
			builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setPositiveButton(R.string.common_delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteImage();
					dialog.dismiss();
				}
			});
			builder.show();
		}

		return super.onOptionsItemSelected(item);
	}


	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
		localInflater = inflater.cloneInContext(contextThemeWrapper);

		rootView = localInflater.inflate(R.layout.fragment_logbook_image, container, false);

		Toolbar actionBar = rootView.findViewById(R.id.toolbar);
		// setSupportActionBar needs an AppCompatActivity, so the cast requires the host activity
		// to be one.
		if(getActivity() != null) {
			((AppCompatActivity) getActivity()).setSupportActionBar(actionBar);
			ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			if (supportActionBar != null) {
				supportActionBar.setDisplayShowHomeEnabled(true);
				supportActionBar.setDisplayHomeAsUpEnabled(true);
			}
		}

		rootConstraintLayout = rootView.findViewById(R.id.rootConstraintLayout);
		loaderConstraintLayout = rootView.findViewById(R.id.loaderConstraintLayout);
		imagePhotoView = rootView.findViewById(R.id.imagePhotoView);

		// The download is requested every time the view is created, for example when returning
		// from the back stack.
		printImage();


		return rootView;
	}


	/// UTILS

	public void toggleLoader(boolean isVisible) {
		if(isVisible) loaderConstraintLayout.setVisibility((View.VISIBLE));
		else loaderConstraintLayout.setVisibility(View.GONE);
	}


	/// REST

	public void printImage() {
		RequestParams params = new RequestParams();
		params.put("tid", idTrace);
		params.put("pid", pid);

		RestClient.get("history_photo.jpg", params, new BinaryHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
				// Only a non-empty body is decoded; otherwise the PhotoView keeps whatever it
				// showed before.
				if (binaryData.length > 0) {

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
					final Bitmap image = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length, options);

					imagePhotoView.setImageBitmap(image);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
			}
		});
	}

	public void deleteImage() {
		RequestParams params = new RequestParams();
		// The delete request sends the same pid and tid pair as the download.
		params.put("pid", pid);
		params.put("tid", idTrace);

		RestClient.post("history_photos_delete", params, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				// On success the loader is left visible, because the screen is closed by the back
				// press.
				toggleLoader(true);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// Only status 200 is handled. Inside it, a missing or non-boolean result key
				// throws JSONException, which hides the loader without an alert.
				if(statusCode == 200) {
					try {
						boolean isSuccess = response.getBoolean("result");
						if(isSuccess) {
							// getActivity is null if the fragment was detached before the response
							// arrived, and then nothing is done.
							if(getActivity() != null)
								getActivity().onBackPressed();
						}
						else {
							toggleLoader(false);
							if(getActivity() != null)
								AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						toggleLoader(false);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Both onFailure overloads, one for a JSON error body and one for a plain-text
				// body, hide the loader and show the same alert.
				toggleLoader(false);
				if(getActivity() != null)
					AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				toggleLoader(false);
				if(getActivity() != null)
					AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
			}

			@Override
			public void onRetry(int retryNo) {}
		});
	}

}
