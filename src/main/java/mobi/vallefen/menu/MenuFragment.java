/*
 * Builds and runs the user menu shown inside a bottom sheet. On view creation it fills the header
 * and badges from cached values: name, boat type, boat name and message count from shared
 * preferences, plus the notice count and pro flag from the Sailing singleton. It then starts an
 * avatar download over REST. Most rows and icons hand navigation to the parent
 * MenuBottomSheetDialogFragment through replaceChildFragment. The name field is edited in place
 * and saved through a REST call. The fragment listens on the default EventBus only between onStart
 * and onStop, receiving photo pick and delete events from the avatar sheet, and posts
 * NavigateBackCallback and LogoutEvent for other subscribers to act on.
 */
package mobi.vallefen.menu;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.facebook.FacebookSdk;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.yalantis.ucrop.UCropFragment;

import cz.msebera.android.httpclient.Header;

import mobi.vallefen.CropActivity;
import mobi.vallefen.R;
import mobi.vallefen.callbacks.LogoutEvent;
import mobi.vallefen.callbacks.NavigateBackCallback;
import mobi.vallefen.callbacks.PhotoDeleteEvent;
import mobi.vallefen.callbacks.PhotoPickerEvent;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.CircleImageView;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.logbook.LogbookFragment;
import mobi.vallefen.messages.MessagesFragment;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.promos.PromosFragment;
import mobi.vallefen.sail.MenuBottomSheetDialogFragment;
import mobi.vallefen.settings.SettingsFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuFragment extends BottomSheetDialogFragment {
    public static final String TAG = "MenuFragment";

    /**
     * Inflater cloned onto contextThemeWrapper, so every view in the menu layout is styled with
     * AppTheme whatever theme the hosting dialog carries.
     */
    public LayoutInflater localInflater;
    public Context contextThemeWrapper;
    public View rootView;
    /**
     * Opened in onCreateView and read there for the cached profile values; the name save callback
     * also writes the confirmed name back into it.
     */
    SharedPreferences sharedPreferences;

    UCropFragment fragment;

    Button closeButton;

    AppBarLayout mainAppBarLayout;
    MaterialToolbar materialToolbar;

    CircleImageView avatarCircleImageView;
    ImageView nameImageView;
    EditText nameEditText;
    TextView nameTextView;
    ImageView boatImageView;
    ImageView boatNameImageView;
    TextView boatNameTextView;

    ConstraintLayout messagesConstraintLayout;
    ConstraintLayout messagesNotifyConstraintLayout;
    TextView messagesNotifyTextView;
    ConstraintLayout notificationsConstraintLayout;
    ConstraintLayout notificationsNotifyConstraintLayout;
    TextView notificationsNotifyTextView;
    ConstraintLayout logbookConstraintLayout;
    ConstraintLayout boatsConstraintLayout;
    ConstraintLayout premiumConstraintLayout;
    ConstraintLayout shopConstraintLayout;
    ConstraintLayout offersConstraintLayout;
    ConstraintLayout contactConstraintLayout;
    ConstraintLayout termsConstraintLayout;
    ConstraintLayout tutorialConstraintLayout;
    ConstraintLayout logoutConstraintLayout;
    ConstraintLayout proConstraintLayout;

    ImageView cogImageView;
    ImageView statsImageView;
    ImageView facebookImageView;
    ImageView instagramImageView;

    /**
     * Holds the most recently shown avatar chooser so onResume can dismiss it after the user comes
     * back from another screen; stays null until the avatar is first tapped.
     */
    AvatarBottomSheetDialogFragment avatarBottomSheetDialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast holds because BottomSheetDialogFragment builds its dialog as a
        // BottomSheetDialog.
        final BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The sheet container is looked up only once the dialog is showing, because that
                // is when the Material container with this id is present in the dialog.
                FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                    // Skipping the collapsed state means a downward drag from the expanded sheet
                    // dismisses it instead of stopping at the peek height; together with the next
                    // line the menu always opens fully expanded.
                    behavior.setSkipCollapsed(true);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The theme wrapper and cloned inflater are built before inflation so the layout resolves
        // its attributes against AppTheme.
        this.contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(this.contextThemeWrapper);
        rootView = localInflater.inflate(R.layout.fragment_menu, container, false);

        // Preferences are opened through the application context that FacebookSdk returns, using
        // the file name from the shared_preferences_key string in private mode.
        Context context = FacebookSdk.getApplicationContext();
        sharedPreferences = context.getSharedPreferences(getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);

        cogImageView = rootView.findViewById(R.id.cogImageView);
        cogImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    // The cast requires this fragment to be a child of
                    // MenuBottomSheetDialogFragment; any other parent throws ClassCastException
                    // here. The same pattern guards every row below that opens a child screen.
                    MenuBottomSheetDialogFragment parentFragment = ((MenuBottomSheetDialogFragment) getParentFragment());
                    if (parentFragment != null) {
                        parentFragment.replaceChildFragment(new SettingsFragment(), "SettingsFragment");
                    }
                }
            }
        });

        statsImageView = rootView.findViewById(R.id.statsImageView);
        statsImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    MenuBottomSheetDialogFragment parentFragment = ((MenuBottomSheetDialogFragment) getParentFragment());
                    if (parentFragment != null) {
                        parentFragment.replaceChildFragment(new StatsFragment(), "StatsFragment");
                    }
                }
            }
        });

        closeButton = rootView.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing does not dismiss anything directly; it posts NavigateBackCallback and
                // leaves the back navigation to whichever subscriber handles that event.
                EventBus.getDefault().post(new NavigateBackCallback());
            }
        });

        avatarCircleImageView = rootView.findViewById(R.id.avatarCircleImageView);
        // Starts the asynchronous avatar download as soon as the image view exists; the bitmap
        // arrives later in the response handler.
        getUserImageRest();

        avatarCircleImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new chooser is created on every tap and shown with the activity's fragment
                // manager, not the child manager, so it lives outside this fragment; the field
                // keeps the latest one for onResume.
                avatarBottomSheetDialog = new AvatarBottomSheetDialogFragment();
                avatarBottomSheetDialog.show(getActivity().getSupportFragmentManager(), "AvatarBottomSheetDialogFragment");
            }
        });

        nameTextView = rootView.findViewById(R.id.nameTextView);
        nameEditText = rootView.findViewById(R.id.nameEditText);

        nameImageView = rootView.findViewById(R.id.nameImageView);

        // Falls back to the not_entered string when no name has been stored yet, and that fallback
        // text is also placed in the edit field.
        String userName = sharedPreferences.getString("name", getString(R.string.not_entered));
        // A one-element array lets the anonymous click handler and its response callback write the
        // current name, since captured locals must be effectively final.
        String[] nameHolder = {userName};

        nameTextView.setText(userName);
        nameEditText.setText(userName);

        // Toggles between showing the name and editing it; on confirm the new name is sent to the server
        nameImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Which mode the toggle is in is read from the text view's visibility: a visible
                // label means switch to editing, otherwise treat the tap as confirm.
                if (nameTextView.getVisibility() == View.VISIBLE) {

                    // INVISIBLE keeps the label's space in the layout while the edit field takes
                    // its place.
                    nameTextView.setVisibility(View.INVISIBLE);
                    nameEditText.setVisibility(View.VISIBLE);

                    nameEditText.requestFocus();
                    // Places the cursor after the last character so typing continues the existing
                    // name.
                    nameEditText.setSelection(nameEditText.getText().length());

                    if (getActivity() != null) {
                        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputMethodManager != null) {
                            inputMethodManager.showSoftInput(nameEditText, InputMethodManager.SHOW_IMPLICIT);
                        }
                        // The tick icon marks that the next tap on the same view confirms the
                        // edit.
                        nameImageView.setImageDrawable(getActivity().getDrawable(R.drawable.ic_tick_grey));
                    }

                } else {
                    // The name is trimmed before the length check, so "  Al  " becomes "Al", has
                    // length 2 and is rejected, while "Ann" with length 3 passes.
                    String tmpName = nameEditText.getText().toString().trim();
                    if (tmpName.length() >= 3) {

                        if (getContext() != null) {
                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                if (nameEditText != null) {
                                    // The keyboard is hidden before the request is sent, while the
                                    // edit field is still visible and has a window token.
                                    imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
                                }
                            }
                        }

                        RequestParams params = new RequestParams();
                        params.put("userName", nameEditText.getText().toString().trim());

                        RestClient.post("user_name", params, new JsonHttpResponseHandler() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                // Only status 200 is processed; any other success code leaves the
                                // field in edit mode with no message.
                                if (statusCode == 200) {

                                    try {
                                        // The response is expected to carry a boolean result, a
                                        // name when result is true, and an errors object when it
                                        // is false.
                                        boolean result = response.getBoolean("result");
                                        if (result) {

                                            String userName = response.getString("name");
                                            // commit() writes synchronously and returns whether
                                            // the write succeeded; the view returns to display
                                            // mode only when it did, otherwise the generic REST
                                            // error alert is shown and editing continues.
                                            if (sharedPreferences.edit().putString("name", userName).commit()) {

                                                // Both views show the locally trimmed text; the
                                                // preferences hold the name string returned by the
                                                // server.
                                                nameEditText.setText(tmpName);
                                                nameTextView.setText(tmpName);

                                                nameTextView.setVisibility(View.VISIBLE);
                                                // The edit field goes GONE, while the label was only
                                                // made INVISIBLE earlier; the next tap sees the
                                                // visible label and enters edit mode again.
                                                nameEditText.setVisibility(View.GONE);

                                                nameHolder[0] = tmpName;

                                                if (getActivity() != null) {
                                                    // Restores the pencil icon so the next tap starts
                                                    // editing; requireActivity cannot throw here because
                                                    // of the check just above.
                                                    nameImageView.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.pencil));
                                                }

                                            } else {
                                                if (getActivity() != null) {
                                                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                                                }
                                            }

                                        } else {

                                            // getJSONObject throws JSONException when errors is
                                            // absent, which lands in the catch below; only a name
                                            // error produces an alert, and other keys are silently
                                            // ignored.
                                            JSONObject errors = response.getJSONObject("errors");
                                            if (errors.has("name")) {
                                                if (getActivity() != null) {
                                                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.register_name_error_password), 1);
                                                }
                                            }

                                        }

                                    } catch (JSONException e) {
                                        // A malformed response is only logged, leaving the field
                                        // in edit mode with no message to the user.
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                                // The activity check matters because the response can arrive after
                                // the fragment has been detached.
                                if (getActivity() != null) {
                                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                                }
                            }

                            @Override
                            public void onRetry(int retryNo) {

                            }
                        });
                    } else {
                        // A name shorter than three characters after trimming gets the same alert
                        // as a server-side name error, and the field stays open for editing.
                        if (getActivity() != null) {
                            AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.register_name_error_password), 1);
                        }
                    }
                }

            }
        });

        boatImageView = rootView.findViewById(R.id.boatImageView);

        // Missing key defaults to 0. For example 2 selects the motorboat icon, 4 the kayak, and 0
        // or any value outside 1 to 4 the no-boat icon.
        int boatType = sharedPreferences.getInt("boatType", 0);
        switch (boatType) {
            case 1:
                boatImageView.setImageResource(R.drawable.ic_sailboat_round);
                break;
            case 2:
                boatImageView.setImageResource(R.drawable.ic_motorboat_round);
                break;
            case 3:
                boatImageView.setImageResource(R.drawable.ic_houseboat_round);
                break;
            case 4:
                boatImageView.setImageResource(R.drawable.ic_kayak_round);
                break;
            default:
                boatImageView.setImageResource(R.drawable.ic_noboat_round);
                break;
        }

        boatNameTextView = rootView.findViewById(R.id.boatNameTextView);

        String boatName = sharedPreferences.getString("boatName", getString(R.string.not_entered));
        // An empty string or the literal text "null" is treated as no boat name and replaced by
        // not_entered, the same text used when the key is missing.
        if (boatName.equals("") || boatName.equals("null")) {
            boatName = getString(R.string.not_entered);
        }

        boatNameTextView.setText(boatName);

        boatNameImageView = rootView.findViewById(R.id.boatNameImageView);
        // The pencil next to the boat name opens the same MyBoatsFragment as the boats row below.
        boatNameImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    MenuBottomSheetDialogFragment parentFragment = ((MenuBottomSheetDialogFragment) getParentFragment());
                    if (parentFragment != null) {
                        parentFragment.replaceChildFragment(new MyBoatsFragment(), "MyBoatsFragment");
                    }
                }
            }
        });

        messagesConstraintLayout = rootView.findViewById(R.id.messagesConstraintLayout);

        messagesConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    MenuBottomSheetDialogFragment parentFragment = ((MenuBottomSheetDialogFragment) getParentFragment());
                    if (parentFragment != null) {
                        parentFragment.replaceChildFragment(new MessagesFragment(), "MessagesFragment");
                    }
                }
            }
        });

        messagesNotifyConstraintLayout = rootView.findViewById(R.id.messagesNotifyConstraintLayout);
        messagesNotifyTextView = rootView.findViewById(R.id.messagesNotifyTextView);

        // The unread badge is driven by the cached count. For example 5 shows a badge reading "5";
        // 0 or a missing key hides the badge and clears its text.
        int messagesCount = sharedPreferences.getInt("messagesCount", 0);
        if (messagesCount > 0) {
            messagesNotifyConstraintLayout.setVisibility(View.VISIBLE);
            messagesNotifyTextView.setText(String.valueOf(messagesCount));
        } else {
            messagesNotifyConstraintLayout.setVisibility(View.GONE);
            messagesNotifyTextView.setText("");
        }

        notificationsConstraintLayout = rootView.findViewById(R.id.notificationsConstraintLayout);
        notificationsConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    MenuBottomSheetDialogFragment parentFragment = ((MenuBottomSheetDialogFragment) getParentFragment());
                    if (parentFragment != null) {
                        parentFragment.replaceChildFragment(new NotificationsFragment(), "NotificationsFragment");
                    }
                }
            }
        });

        notificationsNotifyConstraintLayout = rootView.findViewById(R.id.notificationsNotifyConstraintLayout);
        notificationsNotifyTextView = rootView.findViewById(R.id.notificationsNotifyTextView);

        // Unlike the message count, the notice count comes from the Sailing singleton rather than
        // from preferences, with the same show or hide rule.
        int noticesCount = Sailing.getInstance().getNoticesCount();
        if (noticesCount > 0) {
            notificationsNotifyConstraintLayout.setVisibility(View.VISIBLE);
            notificationsNotifyTextView.setText(String.valueOf(noticesCount));
        } else {
            notificationsNotifyConstraintLayout.setVisibility(View.GONE);
            notificationsNotifyTextView.setText("");
        }

        logbookConstraintLayout = rootView.findViewById(R.id.logbookConstraintLayout);
        logbookConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    MenuBottomSheetDialogFragment parentFragment = ((MenuBottomSheetDialogFragment) getParentFragment());
                    if (parentFragment != null) {
                        parentFragment.replaceChildFragment(new LogbookFragment(), "LogbookFragment");
                    }
                }
            }
        });

        boatsConstraintLayout = rootView.findViewById(R.id.boatsConstraintLayout);
        boatsConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    MenuBottomSheetDialogFragment parentFragment = ((MenuBottomSheetDialogFragment) getParentFragment());
                    if (parentFragment != null) {
                        parentFragment.replaceChildFragment(new MyBoatsFragment(), "MyBoatsFragment");
                    }
                }
            }
        });

        premiumConstraintLayout = rootView.findViewById(R.id.premiumConstraintLayout);
        premiumConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    MenuBottomSheetDialogFragment parentFragment = ((MenuBottomSheetDialogFragment) getParentFragment());
                    if (parentFragment != null) {
                        parentFragment.replaceChildFragment(new ProFragment(), "ProFragment");
                    }
                }
            }
        });

        shopConstraintLayout = rootView.findViewById(R.id.shopConstraintLayout);
        shopConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    MenuBottomSheetDialogFragment parentFragment = ((MenuBottomSheetDialogFragment) getParentFragment());
                    if (parentFragment != null) {
                        parentFragment.replaceChildFragment(new ShopFragment(), "ShopFragment");
                    }
                }
            }
        });

        offersConstraintLayout = rootView.findViewById(R.id.offersConstraintLayout);
        offersConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    MenuBottomSheetDialogFragment parentFragment = ((MenuBottomSheetDialogFragment) getParentFragment());
                    if (parentFragment != null) {
                        parentFragment.replaceChildFragment(new PromosFragment(), "PromosFragment");
                    }
                }
            }
        });

        contactConstraintLayout = rootView.findViewById(R.id.contactConstraintLayout);
        contactConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    MenuBottomSheetDialogFragment parentFragment = ((MenuBottomSheetDialogFragment) getParentFragment());
                    if (parentFragment != null) {
                        parentFragment.replaceChildFragment(new ContactFragment(), "ContactFragment");
                    }
                }
            }
        });

        termsConstraintLayout = rootView.findViewById(R.id.termsConstraintLayout);
        termsConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    MenuBottomSheetDialogFragment parentFragment = ((MenuBottomSheetDialogFragment) getParentFragment());
                    if (parentFragment != null) {
                        // TermsFragment is given the caller tag "MenuFragment" in its constructor.
                        parentFragment.replaceChildFragment(new TermsFragment("MenuFragment"), "TermsFragment");
                    }
                }
            }
        });

        logoutConstraintLayout = rootView.findViewById(R.id.logoutConstraintLayout);
        logoutConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout is only announced as an event; this fragment does no session cleanup
                // itself.
                logout();
            }
        });

        facebookImageView = rootView.findViewById(R.id.facebookImageView);
        facebookImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFacebookPage();
            }
        });

        instagramImageView = rootView.findViewById(R.id.instagramImageView);
        instagramImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInstagramProfile();
            }
        });

        proConstraintLayout = rootView.findViewById(R.id.proConstraintLayout);
        // The pro section is only ever switched to VISIBLE here, so for non-pro users it keeps
        // whatever visibility the layout declares.
        if (Sailing.getInstance().isPro) {
            proConstraintLayout.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is not installed, which turns
     * into false; reaching the return means the lookup found the package.
     */
    public boolean isFacebookAppInstalled() {
        try {
            if (getActivity() != null) {
                getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void openFacebookPage() {
        String facebookPageId = getString(R.string.facebook_page_id);
        String facebookUrlPart = "https://www.facebook.com/" + facebookPageId;
        String facebookAppUrlPart = "fb://page/" + facebookPageId;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookAppUrlPart));
        if (!isFacebookAppInstalled()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrlPart));
        }
        startActivity(intent);
    }

    public boolean isInstagramAppInstalled() {
        try {
            if (getActivity() != null) {
                getActivity().getPackageManager().getPackageInfo("com.instagram.android", 0);
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void openInstagramProfile() {
        String instagramUsername = getString(R.string.instagram_username);
        String instagramUrlPart = "https://www.instagram.com/" + instagramUsername;
        // The app form of the link uses the /_u/ path, and setPackage below restricts the intent
        // to the Instagram app so a browser cannot pick it up.
        String instagramAppUrlPart = "http://instagram.com/_u/" + instagramUsername;
        Intent intent;
        if (isInstagramAppInstalled()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(instagramAppUrlPart));
            intent.setPackage("com.instagram.android");
        } else {
            // Without the app, the plain profile URL is opened by whatever handles web links.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(instagramUrlPart));
        }
        startActivity(intent);
    }

    public void logout() {
        // Handling of the logout is left entirely to EventBus subscribers.
        EventBus.getDefault().post(new LogoutEvent());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration is tied to the started state, so photo pick and delete events are delivered
        // only while the fragment is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregistering before super.onStop mirrors the registration order in onStart, so no event
        // reaches the fragment after it stops.
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The avatar is fetched again on every resume, so an image changed on another screen, such
        // as after cropping, appears when the menu returns to the foreground.
        if (avatarCircleImageView != null) {
            getUserImageRest();
        }

        // Dismisses the avatar chooser left open when the crop screen was launched from it; the
        // field keeps its reference after dismissal.
        if (avatarBottomSheetDialog != null) {
            avatarBottomSheetDialog.dismiss();
        }
    }

    public void deleteUserImageRest() {
        // Deletion is sent through the same set_user_image endpoint with a delete parameter of 1
        // instead of image data.
        RequestParams params = new RequestParams();

        params.put("delete", 1);
        RestClient.post("set_user_image", params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    // The status and result checks run inside the try because getBoolean throws
                    // JSONException when the key is missing or not a boolean.
                    if (statusCode == 200) {
                        boolean result = response.getBoolean("result");
                        if (result) {
                            if (getActivity() != null) {
                                // On a confirmed delete the avatar is reset to the add-avatar
                                // placeholder; the activity check guards a response that arrives
                                // after detach.
                                avatarCircleImageView.setImageDrawable(getActivity().getDrawable(R.drawable.ic_add_avatar));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                super.onFailure(statusCode, headers, responseString, e);
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });
    }

    public void getUserImageRest() {
        RequestParams params = new RequestParams();

        // The avatar is requested as raw bytes through the binary handler, with no request
        // parameters.
        RestClient.get("get_user_image.jpg", params, new BinaryHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                // An empty body leaves the current image untouched; bytes that BitmapFactory
                // cannot decode yield null, which clears the image view.
                if (binaryData.length > 0) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Setting inDensity to DENSITY_DEFAULT, 160 dpi, tags the decoded bitmap as a
                    // baseline-density image.
                    options.inDensity = DisplayMetrics.DENSITY_DEFAULT;

                    Bitmap bm = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length, options);
                    avatarCircleImageView.setImageBitmap(bm);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    @Subscribe
    public void onPhotoPickerEvent(PhotoPickerEvent event) {
        // Only picks made in the avatar chooser are handled; the chosen image URI is passed to
        // CropActivity as a string extra named imagePath.
        if (event.fragmentTag.equals("AvatarBottomSheetDialogFragment")) {
            Intent intent = new Intent(getActivity(), CropActivity.class);
            intent.putExtra("imagePath", event.uri.toString());
            startActivity(intent);
        }
    }

    @Subscribe
    public void onPhotoDeleteEvent(PhotoDeleteEvent event) {
        // A delete request from the avatar chooser goes straight to the server call, and the view
        // changes only after the server confirms.
        deleteUserImageRest();
    }
}
