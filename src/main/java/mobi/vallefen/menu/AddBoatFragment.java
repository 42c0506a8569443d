/*
 * Shows a form for adding a boat, or editing one when a MyBoat is passed in, inside a parent
 * MenuBottomSheetDialogFragment. onCreateView inflates the layout, pre-fills the name and type in
 * edit mode, and wires five clickable rows that check a radio button and draw its highlight by
 * hand. The add button checks the name and type, then addBoatRest posts them with the boat's id (0
 * when adding) to the "user_boat" endpoint. The response either shows an alert and returns to the
 * parent, or marks the name field as wrong. The mode flag and boat are written to the saved state
 * and read back in onCreate so a recreated form keeps its mode.
 */
package mobi.vallefen.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import mobi.vallefen.R;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.MyBoat;
import mobi.vallefen.sail.MenuBottomSheetDialogFragment;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class AddBoatFragment extends Fragment {
    public final static String TAG = "AddBoatFragment";
    public Context contextThemeWrapper;
    public LayoutInflater localInflater;
    public View rootView;
    public NestedScrollView scrollView;
    LinearLayout rootLinearLayout;
    ConstraintLayout loaderConstraintLayout;
    ConstraintLayout boatNameErrorConstraintLayout;
    TextView boatNameErrorTextView;
    ConstraintLayout boatTypeErrorConstraintLayout;
    TextView boatTypeErrorTextView;
    RadioGroup boatsRadioGroup;
    ConstraintLayout sailboatConstraintLayout;
    RadioButton sailboatRadioButton;
    ConstraintLayout motorboatConstraintLayout;
    RadioButton motorboatRadioButton;
    ConstraintLayout houseboatConstraintLayout;
    RadioButton houseboatRadioButton;
    ConstraintLayout kayakConstraintLayout;
    RadioButton kayakRadioButton;
    ConstraintLayout otherConstraintLayout;
    RadioButton otherRadioButton;
    EditText boatNameEditText;
    Button addButton;
    /**
     * The boat being edited, or null in add mode; addBoatRest reads its idUserBoat, and
     * onSaveInstanceState stores it as Gson JSON.
     */
    MyBoat myBoat = null;
    /**
     * Picks the toolbar title and whether onCreateView pre-fills the form; set only by the
     * one-argument constructor or by the saved state.
     */
    boolean edit = false;

    /**
     * The no-argument constructor is add mode: myBoat stays null, so idUserBoat is sent as 0. A
     * recreated form takes its mode and boat back from the saved state in onCreate.
     */
    public AddBoatFragment() {
    }

    /**
     * Edit mode: the boat's name and type pre-fill the form and its idUserBoat is sent with the
     * request.
     */
    public AddBoatFragment(MyBoat myBoat) {
        this.myBoat = myBoat;
        this.edit = true;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating through a ContextThemeWrapper applies AppTheme to the form whatever theme the
        // host activity uses.
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);
        rootView = localInflater.inflate(R.layout.fragment_add_boat, container, false);

        MaterialToolbar materialToolbar = rootView.findViewById(R.id.materialToolbar);
        materialToolbar.setTitle((edit) ? R.string.add_boat_edit_title : R.string.add_boat_title);
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back navigation goes through the parent; a null parent does nothing, and the
                // cast needs the parent, when present, to be a MenuBottomSheetDialogFragment.
                MenuBottomSheetDialogFragment menuBottomSheetDialogFragment = (MenuBottomSheetDialogFragment) getParentFragment();
                if (menuBottomSheetDialogFragment != null) {
                    menuBottomSheetDialogFragment.navigateBack();
                }
            }
        });

        rootLinearLayout = rootView.findViewById(R.id.rootLinearLayout);
        loaderConstraintLayout = rootView.findViewById(R.id.loaderConstraintLayout);

        scrollView = rootView.findViewById(R.id.nestedScrollView);

        boatNameErrorConstraintLayout = rootView.findViewById(R.id.boatNameErrorConstraintLayout);
        boatNameErrorTextView = rootView.findViewById(R.id.boatNameErrorTextView);
        boatTypeErrorConstraintLayout = rootView.findViewById(R.id.boatTypeErrorConstraintLayout);
        boatTypeErrorTextView = rootView.findViewById(R.id.boatTypeErrorTextView);
        boatsRadioGroup = rootView.findViewById(R.id.boatsRadioGroup);
        sailboatConstraintLayout = rootView.findViewById(R.id.sailboatConstraintLayout);
        motorboatConstraintLayout = rootView.findViewById(R.id.motorboatConstraintLayout);
        houseboatConstraintLayout = rootView.findViewById(R.id.houseboatConstraintLayout);
        kayakConstraintLayout = rootView.findViewById(R.id.kayakConstraintLayout);
        otherConstraintLayout = rootView.findViewById(R.id.otherConstraintLayout);
        sailboatRadioButton = rootView.findViewById(R.id.sailboatRadioButton);
        motorboatRadioButton = rootView.findViewById(R.id.motorboatRadioButton);
        houseboatRadioButton = rootView.findViewById(R.id.houseboatRadioButton);
        kayakRadioButton = rootView.findViewById(R.id.kayakRadioButton);
        otherRadioButton = rootView.findViewById(R.id.otherRadioButton);
        boatNameEditText = rootView.findViewById(R.id.boatNameEditText);
        addButton = rootView.findViewById(R.id.addButton);

        // Pre-filling happens only in edit mode and only while attached, since the drawables are
        // loaded from the activity.
        if (getActivity() != null) {
            if (edit) {
                boatNameEditText.setText(myBoat.boatName);

                // Type ids 1 to 4 pick their own row; any other value, including 5, selects the
                // "other" row. Checking the group sets the checked state only, so each case also
                // sets the highlight background and top check icon itself.
                switch (myBoat.idBoatType) {
                    case 1:
                        boatsRadioGroup.check(R.id.sailboatRadioButton);
                        sailboatRadioButton.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.style_radiobutton_check_bg));
                        sailboatRadioButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.check_circle_full), null, null);
                        break;
                    case 2:
                        boatsRadioGroup.check(R.id.motorboatRadioButton);
                        motorboatRadioButton.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.style_radiobutton_check_bg));
                        motorboatRadioButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.check_circle_full), null, null);
                        break;
                    case 3:
                        boatsRadioGroup.check(R.id.houseboatRadioButton);
                        houseboatRadioButton.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.style_radiobutton_check_bg));
                        houseboatRadioButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.check_circle_full), null, null);
                        break;
                    case 4:
                        boatsRadioGroup.check(R.id.kayakRadioButton);
                        kayakRadioButton.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.style_radiobutton_check_bg));
                        kayakRadioButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.check_circle_full), null, null);
                        break;
                    default:
                        boatsRadioGroup.check(R.id.otherRadioButton);
                        otherRadioButton.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.style_radiobutton_check_bg));
                        otherRadioButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.check_circle_full), null, null);
                }
            }
        }

        // Clicks land on each row's ConstraintLayout rather than the radio button; every handler
        // first clears all highlights so only the chosen row shows the check icon.
        sailboatConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    clearCheckRadioGroup();
                    sailboatRadioButton.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.style_radiobutton_check_bg));
                    sailboatRadioButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.check_circle_full), null, null);

                    boatsRadioGroup.check(R.id.sailboatRadioButton);
                }
            }
        });

        motorboatConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    clearCheckRadioGroup();
                    motorboatRadioButton.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.style_radiobutton_check_bg));
                    motorboatRadioButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.check_circle_full), null, null);

                    boatsRadioGroup.check(R.id.motorboatRadioButton);
                }
            }
        });

        houseboatConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    clearCheckRadioGroup();
                    houseboatRadioButton.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.style_radiobutton_check_bg));
                    houseboatRadioButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.check_circle_full), null, null);

                    boatsRadioGroup.check(R.id.houseboatRadioButton);
                }
            }
        });

        kayakConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    clearCheckRadioGroup();
                    kayakRadioButton.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.style_radiobutton_check_bg));
                    kayakRadioButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.check_circle_full), null, null);

                    boatsRadioGroup.check(R.id.kayakRadioButton);
                }
            }
        });

        otherConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    clearCheckRadioGroup();
                    otherRadioButton.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.style_radiobutton_check_bg));
                    otherRadioButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.check_circle_full), null, null);

                    boatsRadioGroup.check(R.id.otherRadioButton);
                }
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View v) {
                // Both checks always run, so the name and type tips can show at the same time; the
                // request is sent only when no check failed.
                int errors = 0;
                int boatId = 0;

                // Errors from the previous attempt are reset first, so a field the user has fixed
                // loses its red text and tip.
                setEditTextError(boatNameEditText, false);
                setErrorTip(boatNameErrorConstraintLayout, boatNameErrorTextView, "", false);
                setErrorTip(boatTypeErrorConstraintLayout, boatTypeErrorTextView, "", false);

                // The trimmed name needs at least four characters: "  Ark " trims to "Ark" (3) and
                // is rejected, while "Ark1" (4) passes.
                if ((boatNameEditText.getText().toString().trim().equals("") || boatNameEditText.getText().toString().trim().length() <= 3)) {
                    setEditTextError(boatNameEditText, true);
                    setErrorTip(boatNameErrorConstraintLayout, boatNameErrorTextView, getString(R.string.register_boat_name_error), true);
                    errors++;
                }

                // Boat type ids sent to the server: 1 sailboat, 2 motorboat, 3 houseboat, 4 kayak, 5 other
                if (boatsRadioGroup.getCheckedRadioButtonId() == R.id.sailboatRadioButton) {
                    boatId = 1;
                } else if (boatsRadioGroup.getCheckedRadioButtonId() == R.id.motorboatRadioButton) {
                    boatId = 2;
                } else if (boatsRadioGroup.getCheckedRadioButtonId() == R.id.houseboatRadioButton) {
                    boatId = 3;
                } else if (boatsRadioGroup.getCheckedRadioButtonId() == R.id.kayakRadioButton) {
                    boatId = 4;
                } else if (boatsRadioGroup.getCheckedRadioButtonId() == R.id.otherRadioButton) {
                    boatId = 5;
                }

                // boatId stays 0 only when no radio button in the group is checked.
                if (boatId == 0) {
                    setErrorTip(boatTypeErrorConstraintLayout, boatTypeErrorTextView, getString(R.string.register_boat_type_error), true);
                    errors++;
                }

                if (errors == 0) {
                    // The trimmed name is sent; addBoatRest trims it again, which changes nothing.
                    addBoatRest(boatNameEditText.getText().toString().trim(), boatId);
                }

            }
        });

        // The root layout is stretched to the full window height reported by Pop.getWindowHeight.
        ViewGroup.LayoutParams params = rootLinearLayout.getLayoutParams();
        int windowHeight = Pop.getWindowHeight(getContext());
        if (params != null) {
            params.height = windowHeight;
        }
        rootLinearLayout.setLayoutParams(params);

        // The cast needs the loader's parent to be a CoordinatorLayout. With h the pixel value
        // Pop.dpToPx returns for 80, the loader gets height windowHeight - h and top margin h, so
        // its bottom still meets the window's bottom: for a 2000 px window and h = 240 it is 1760
        // px tall starting 240 px down.
        CoordinatorLayout.LayoutParams coordinatorLayoutParams = (CoordinatorLayout.LayoutParams) loaderConstraintLayout.getLayoutParams();
        int height = Pop.getWindowHeight(getContext());
        if (coordinatorLayoutParams != null) {
            coordinatorLayoutParams.height = height - Pop.dpToPx(80, getResources().getDisplayMetrics());
            coordinatorLayoutParams.setMargins(0, Pop.dpToPx(80, getResources().getDisplayMetrics()), 0, 0);
        }
        loaderConstraintLayout.setLayoutParams(coordinatorLayoutParams);
        // Swallow clicks so the views beneath the loader can't be touched
        loaderConstraintLayout.setOnClickListener(view -> {
        });

        // Fresh CoordinatorLayout params replace the inflated ones, pinning the add button to the
        // bottom centre with a 16 dp bottom margin; this also relies on a CoordinatorLayout
        // parent.
        CoordinatorLayout.LayoutParams buttonLayoutParams = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.WRAP_CONTENT,
                CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        buttonLayoutParams.bottomMargin = Pop.dpToPx(16, getResources().getDisplayMetrics());
        addButton.setLayoutParams(buttonLayoutParams);

        return rootView;
    }

    /**
     * Only removes the highlight background and top icon from all five buttons; it leaves the
     * group's checked id alone, since each row handler calls check right after.
     */
    public void clearCheckRadioGroup() {
        sailboatRadioButton.setBackground(null);
        sailboatRadioButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        motorboatRadioButton.setBackground(null);
        motorboatRadioButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        houseboatRadioButton.setBackground(null);
        houseboatRadioButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        kayakRadioButton.setBackground(null);
        kayakRadioButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        otherRadioButton.setBackground(null);
        otherRadioButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    /**
     * Shows an error by turning the text red and clears it by restoring the normal text colour;
     * does nothing once detached from the activity.
     */
    public void setEditTextError(EditText editText, boolean error) {
        if (getActivity() != null) {
            if (error) {
                editText.setTextColor(getActivity().getColor(R.color.red));
            } else {
                editText.setTextColor(getActivity().getColor(R.color.text));
            }
        }
    }

    /**
     * INVISIBLE, not GONE, keeps the tip's space in the layout, so showing or hiding it doesn't
     * shift the fields below. The message is used only when visible is true.
     */
    public void setErrorTip(ConstraintLayout layout, TextView textView, String msg, boolean visible) {
        if (getActivity() != null) {
            if (visible) {
                layout.setVisibility(View.VISIBLE);
                textView.setText(msg);
            } else {
                layout.setVisibility(View.INVISIBLE);
                textView.setText("");
            }
        }
    }

    /**
     * Sends one POST whether adding or editing; idUserBoat tells the two apart, 0 for a new boat
     * and the existing id when editing. The handler's callbacks drive the loader and the field
     * errors.
     */
    public void addBoatRest(String boatName, int boatType) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("boatName", boatName.trim());
        requestParams.put("boatType", boatType);
        // myBoat is null in add mode, so 0 is sent.
        requestParams.put("idUserBoat", (myBoat != null) ? myBoat.idUserBoat : 0);

        RestClient.post("user_boat", requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                toggleLoader(true);
                setEditTextError(boatNameEditText, false);
                setErrorTip(boatNameErrorConstraintLayout, boatNameErrorTextView, "", false);
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                toggleLoader(false);
                // Any success status other than 200 hides the loader and nothing else.
                if (statusCode == 200) {
                    try {
                        if (response.getBoolean("result")) {
                            // With result true, an "exists" key means the save did not count as
                            // new: a true value shows an alert and the form stays open, a false
                            // value does nothing. Without the key the save succeeded.
                            if (response.has("exists")) {
                                if (response.getBoolean("exists")) {
                                    if (getActivity() != null) {
                                        AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.add_boat_exists), 3);
                                    }
                                }
                            } else {
                                // On success the alert needs the activity, but going back needs
                                // only the parent; with no parent the form stays open without an
                                // alert.
                                MenuBottomSheetDialogFragment menuBottomSheetDialogFragment = (MenuBottomSheetDialogFragment) getParentFragment();
                                if (menuBottomSheetDialogFragment != null) {
                                    if (getActivity() != null) {
                                        AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.add_boat_success), 0);
                                    }

                                    menuBottomSheetDialogFragment.navigateBack();
                                }
                            }
                        } else if (getActivity() != null) {
                            // With result false the server returns an "errors" object; only its
                            // "boatName" key is shown, as the same name tip used by local
                            // validation.
                            JSONObject errors = response.getJSONObject("errors");
                            if (errors.has("boatName")) {
                                setEditTextError(boatNameEditText, true);
                                setErrorTip(boatNameErrorConstraintLayout, boatNameErrorTextView, getString(R.string.register_boat_name_error), true);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                toggleLoader(false);
                if (getActivity() != null) {
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The JSON-body failure goes to the string overload, so both kinds of failure hide
                // the loader and show the same alert.
                onFailure(statusCode, headers, (String) null, throwable);
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            edit = savedInstanceState.getBoolean("edit");
            myBoat = new Gson().fromJson(savedInstanceState.getString("myBoat"), MyBoat.class);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("edit", edit);
        outState.putString("myBoat", new Gson().toJson(myBoat));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * GONE takes the loader out of the layout entirely, so it no longer swallows clicks on the
     * form.
     */
    public void toggleLoader(boolean status) {
        if (status) {
            loaderConstraintLayout.setVisibility(View.VISIBLE);
        } else {
            loaderConstraintLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        if (getActivity() != null) {
            // Hides the keyboard using the name field's window token when the fragment stops, so
            // it doesn't stay open after the form leaves the screen; skipped when detached.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);

            if (imm != null) {
                imm.hideSoftInputFromWindow(boatNameEditText.getWindowToken(), 0);
            }

        }
        super.onStop();
    }
}
