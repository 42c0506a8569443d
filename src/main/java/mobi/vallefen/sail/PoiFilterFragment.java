/*
 * Bottom-sheet form for choosing a point-of-interest category, a maximum distance and a sort
 * order. It copies the current values from the PoiFilters singleton into its own category,
 * distance and sort fields. The user changes them through picker dialogs and a seek bar, and
 * prepareView redraws the labels after each change. Only the filter button writes the fields back
 * to PoiFilters and posts a RefreshEvent. Closing the form any other way discards the edits.
 */
package mobi.vallefen.sail;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.callbacks.RefreshEvent;
import mobi.vallefen.models.objects.PoiFilters;

import org.greenrobot.eventbus.EventBus;

public class PoiFilterFragment extends BottomSheetDialogFragment {

	public Context contextThemeWrapper;
	public LayoutInflater localInflater;
	public View rootView;

	/**
	 * Working copies of the filters: category holds an id from poi_categories_ids, distance holds
	 * kilometres in steps of 5, and sort is a row index into the sort labels.
	 */
	public int category = 0;
	public int distance = 0;
	public int sort = 0;

	public RelativeLayout categoryRelativeLayout;
	public SeekBar distanceSeekBar;
	public RelativeLayout sortRelativeLayout;

	public TextView categoryLabelTextView;
	public TextView distanceTextView;
	public TextView sortLabelTextView;

	/**
	 * Texts from the layout, captured before anything changes them, so that category 0 and
	 * distance 0 can bring them back.
	 */
	private CharSequence defaultCategoryLabel;
	private CharSequence defaultDistanceLabel;

	public ImageView closeImageView;
	public TextView clearTextView;
	public Button filterButton;

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
		bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Opens fully expanded, and the callback below requests EXPANDED again whenever a
				// drag starts.
				FrameLayout bottomSheet = (FrameLayout) bottomSheetDialog.findViewById(R.id.design_bottom_sheet);

				BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
				bottomSheetBehavior.setSkipCollapsed(true);
				bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

				bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
					@Override
					public void onStateChanged(@NonNull View bottomSheet, int newState) {
						if (newState == BottomSheetBehavior.STATE_DRAGGING) {
							bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
						}
					}

					@Override
					public void onSlide(@NonNull View bottomSheet, float slideOffset) {}
				});
			}
		});

		return bottomSheetDialog;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contextThemeWrapper = new ContextThemeWrapper(getActivity(),R.style.AppTheme);
		localInflater = inflater.cloneInContext(contextThemeWrapper);

		rootView = localInflater.inflate(R.layout.fragment_poi_filter, container, false);

		categoryRelativeLayout = (RelativeLayout)rootView.findViewById(R.id.categoryRelativeLayout);
		distanceSeekBar = (SeekBar)rootView.findViewById(R.id.distanceSeekBar);
		sortRelativeLayout = (RelativeLayout)rootView.findViewById(R.id.sortRelativeLayout);

		categoryLabelTextView = (TextView)rootView.findViewById(R.id.categoryLabelTextView);
		distanceTextView = (TextView)rootView.findViewById(R.id.distanceTextView);
		sortLabelTextView = (TextView)rootView.findViewById(R.id.sortLabelTextView);
		// Read right after inflation, before prepareView or the seek bar listener overwrite these
		// texts.
		defaultCategoryLabel = categoryLabelTextView.getText();
		defaultDistanceLabel = distanceTextView.getText();

		closeImageView = (ImageView)rootView.findViewById(R.id.closeImageView);
		clearTextView = (TextView) rootView.findViewById(R.id.clearTextView);
		filterButton = (Button)rootView.findViewById(R.id.filterButton);

		distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The seek bar moves in 5 km steps: progress 3 gives 15 km. Progress 0 means no
				// distance limit and restores the layout's default label.
				int pseudoProgress = progress * 5;
				if(pseudoProgress > 0) {
					String distanceLabel = Integer.toString(pseudoProgress) + " " + getString(R.string.stats_km);
					distanceTextView.setText(distanceLabel);
					distance = pseudoProgress;
				}
				else {
					distanceTextView.setText(defaultDistanceLabel);
					distance = 0;
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		// Clearing only resets the working copy and the labels; PoiFilters keeps its values until
		// the filter button is pressed.
		clearTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				category = 0;
				distance = 0;
				sort = 0;

				prepareView();
			}
		});

		closeImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setFilters();

				dismiss();
			}
		});

		categoryRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The names and ids arrays are read in parallel: the chosen row index selects the
				// id stored in category, so both resource arrays must have the same length and
				// order.
				AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
				String[] categories = getResources().getStringArray((R.array.poi_categories_names));
				final int[] poiIds = getResources().getIntArray(R.array.poi_categories_ids);

				builder.setSingleChoiceItems(categories, category, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						category = poiIds[which];
						prepareView();

						dialog.dismiss();
					}
				});
				builder.show();
			}
		});

		sortRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
				// Here the row index itself is stored, so sort indexes both the poi_sort array and
				// the label list in prepareView.
				builder.setSingleChoiceItems(getResources().getStringArray((R.array.poi_sort)), sort, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sort = which;
						prepareView();

						dialog.dismiss();
					}
				});
				builder.show();
			}
		});

		// Loaded after the listeners are attached. A progress change made by prepareView runs the
		// seek bar listener, which derives distance again from progress: 20 km gives progress 4
		// and back to 20, while 22 km would also give progress 4 and become 20.
		category = PoiFilters.getInstance().category;
		distance = PoiFilters.getInstance().distance;
		sort = PoiFilters.getInstance().sort;

		prepareView();

		return rootView;
	}


	public void prepareView() {
		// Four fixed labels picked by sort, so sort must stay between 0 and 3.
		String[] poiSortList = {"Odległość rosnąco", "Odległość malejąco", "Alfabetycznie rosnąco", "Alfabetycznie malejąco"};

		// Category 0 shows the layout's default label, so clearing the filters resets this text.
		if(category > 0) categoryLabelTextView.setText(MainActivity.poiCategories.get(category));
		else categoryLabelTextView.setText(defaultCategoryLabel);


		// A positive distance writes its label directly and sets progress to distance / 5. Zero
		// only resets the progress, and if that changes the progress, the listener restores the
		// default label.
		if(distance > 0) {
			String distanceLabel = Integer.toString(distance) + " " + getString(R.string.stats_km);
			distanceTextView.setText(distanceLabel);
			distanceSeekBar.setProgress(distance / 5);
		}
		else
			distanceSeekBar.setProgress(0);


		sortLabelTextView.setText(poiSortList[sort]);
	}


	public void setFilters() {
		// Copies the working values into the shared PoiFilters instance; until this point the
		// singleton still holds the values that were shown when the form opened.
		PoiFilters.getInstance().category = category;
		PoiFilters.getInstance().distance = distance;
		PoiFilters.getInstance().sort = sort;

		// The list reloads with the new filters.
		EventBus.getDefault().post(new RefreshEvent("poi"));
		dismiss();
	}


}
