/*
 * Shows a choice of three kinds of map entry (danger area, note, report) for one map position, and
 * then opens the form for the chosen kind. onCreate reads latitude, longitude and zoom from the
 * arguments. onCreateView builds the themed layout, makes its toolbar the activity's action bar
 * with an up arrow, and wires the labels, the radio group and the next button. The next button
 * swaps this screen, found by its tag "sail_add_map_info", for the chosen form in
 * R.id.frameLayout, passes the same three values on, and records the new tag in
 * MainActivity.prevTab.
 */
package mobi.vallefen.sail;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;

public class AddMapInfoFragment extends Fragment {
    public LayoutInflater localInflater;
    public Context contextThemeWrapper;

    public SharedPreferences sharedPreferences;

    RadioGroup mapInfoRadioGroup;
    RadioButton dangerAreaRadioButton;
    RadioButton noteRadioButton;
    RadioButton reportRadioButton;

    TextView dangerAreaTextView;
    TextView noteTextView;
    TextView reportTextView;
    Button nextButton;

    /**
     * Position and zoom stay 0.0 when the fragment gets no arguments, and are forwarded unchanged
     * to whichever form is opened next.
     */
    Double latitude = 0.0;
    Double longitude = 0.0;
    Double zoom = 0.0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment is not offered the options menu, so onOptionsItemSelected
        // would never see the up arrow.
        setHasOptionsMenu(true);

        Bundle b = getArguments();
        if (b != null) {
            // Bundle.getDouble returns 0.0 for a missing key, so a bundle holding only "lat" still
            // gives longitude 0.0 and zoom 0.0 rather than failing.
            latitude = b.getDouble("lat");
            longitude = b.getDouble("long");
            zoom = b.getDouble("zoom");
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Clearing first removes any items already in the menu, so this screen shows no menu
        // items, only the up arrow.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // When the fragment is detached there is no activity to send a back press to, so the item
        // goes to the default handling.
        if (getActivity() == null) return super.onOptionsItemSelected(item);

        // android.R.id.home is the up arrow enabled in onCreateView; tapping it acts like the
        // system back button.
        if (id == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() != null) {
            // Preferences and title are only set while attached; the preferences file name comes
            // from a string resource.
            sharedPreferences = getActivity().getSharedPreferences(getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
            getActivity().setTitle(getString(R.string.add_map_info_title));
        }

        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        // The cloned inflater inflates the layout under AppTheme whatever the theme of the
        // incoming inflater's context.
        localInflater = inflater.cloneInContext(contextThemeWrapper);
        View rootView = localInflater.inflate(R.layout.fragment_add_map_info, container, false);

        // This layout's toolbar becomes the activity's action bar; the cast below requires the
        // host activity to be an AppCompatActivity.
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mapInfoRadioGroup = rootView.findViewById(R.id.mapInfoRadioGroup);
        dangerAreaRadioButton = rootView.findViewById(R.id.dangerAreaRadioButton);
        noteRadioButton = rootView.findViewById(R.id.noteRadioButton);
        reportRadioButton = rootView.findViewById(R.id.reportRadioButton);

        dangerAreaTextView = rootView.findViewById(R.id.dangerAreaTextView);
        noteTextView = rootView.findViewById(R.id.noteTextView);
        reportTextView = rootView.findViewById(R.id.reportTextView);

        nextButton = rootView.findViewById(R.id.nextButton);


        // The default choice is checked before the group listener is attached, so this does not
        // run the listener and the starting colors come from the layout.
        dangerAreaRadioButton.setChecked(true);

        // Tapping a label checks its radio button, which in turn runs the group listener and
        // updates the colors.
        dangerAreaTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dangerAreaRadioButton.setChecked(true);
            }
        });

        noteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noteRadioButton.setChecked(true);
            }
        });

        reportTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportRadioButton.setChecked(true);
            }
        });

        // Colors the checked option orange and the other two backgroundAlt; it tests the buttons
        // directly and ignores the id passed in.
        mapInfoRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (dangerAreaRadioButton.isChecked()) {
                    dangerAreaRadioButton.setTextColor(getResources().getColor(R.color.orange));
                    noteRadioButton.setTextColor(getResources().getColor(R.color.backgroundAlt));
                    reportRadioButton.setTextColor(getResources().getColor(R.color.backgroundAlt));
                } else if (noteRadioButton.isChecked()) {
                    dangerAreaRadioButton.setTextColor(getResources().getColor(R.color.backgroundAlt));
                    noteRadioButton.setTextColor(getResources().getColor(R.color.orange));
                    reportRadioButton.setTextColor(getResources().getColor(R.color.backgroundAlt));
                } else if (reportRadioButton.isChecked()) {
                    dangerAreaRadioButton.setTextColor(getResources().getColor(R.color.backgroundAlt));
                    noteRadioButton.setTextColor(getResources().getColor(R.color.backgroundAlt));
                    reportRadioButton.setTextColor(getResources().getColor(R.color.orange));
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The three branches take the same steps and differ only in the form class and in
                // the tag used for the fragment, the back stack entry and MainActivity.prevTab.
                if (dangerAreaRadioButton.isChecked()) {
                    if (getActivity() == null) return;

                    // Running queued transactions first makes the tag lookup below see the current
                    // fragment state.
                    getActivity().getSupportFragmentManager().executePendingTransactions();
                    Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag("sail_add_map_info");
                    // If no fragment is registered under "sail_add_map_info", the click does
                    // nothing.
                    if (f != null) {
                        FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();

                        Fragment newFragment = new DangerAreaFragment();
                        Bundle args = new Bundle();
                        args.putDouble("lat", latitude);
                        args.putDouble("long", longitude);
                        args.putDouble("zoom", zoom);
                        newFragment.setArguments(args);

                        if (newFragment.isAdded()) {
                            t.remove(newFragment);
                        }

                        // Adding the form and removing this screen in one back-stack transaction
                        // means a back press reverses both and shows this screen again.
                        t.add(R.id.frameLayout, newFragment, "sail_danger_area");
                        t.remove(f);
                        t.addToBackStack("sail_danger_area");
                        // The static field is updated before commit, so MainActivity reads the new
                        // tag even before the transaction has run.
                        MainActivity.prevTab = "sail_danger_area";
                        t.commit();
                    }
                } else if (noteRadioButton.isChecked()) {
                    if (getActivity() == null) return;

                    getActivity().getSupportFragmentManager().executePendingTransactions();
                    Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag("sail_add_map_info");
                    if (f != null) {
                        FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();

                        Fragment newFragment = new NoteFragment();
                        Bundle args = new Bundle();
                        args.putDouble("lat", latitude);
                        args.putDouble("long", longitude);
                        args.putDouble("zoom", zoom);
                        newFragment.setArguments(args);

                        if (newFragment.isAdded()) {
                            t.remove(newFragment);
                        }

                        // Same swap as for the danger area, with the note form under the tag
                        // "sail_note".
                        t.add(R.id.frameLayout, newFragment, "sail_note");
                        t.remove(f);
                        t.addToBackStack("sail_note");
                        MainActivity.prevTab = "sail_note";
                        t.commit();
                    }
                } else if (reportRadioButton.isChecked()) {
                    if (getActivity() == null) return;

                    getActivity().getSupportFragmentManager().executePendingTransactions();
                    Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag("sail_add_map_info");
                    if (f != null) {
                        FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();

                        Fragment newFragment = new ReportFragment();
                        Bundle args = new Bundle();
                        args.putDouble("lat", latitude);
                        args.putDouble("long", longitude);
                        args.putDouble("zoom", zoom);
                        newFragment.setArguments(args);

                        if (newFragment.isAdded()) {
                            t.remove(newFragment);
                        }

                        // Same swap again, with the report form under the tag "sail_report".
                        t.add(R.id.frameLayout, newFragment, "sail_report");
                        t.remove(f);
                        t.addToBackStack("sail_report");
                        MainActivity.prevTab = "sail_report";
                        t.commit();
                    }
                }
            }
        });

        return rootView;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
