/*
 * Shows the details of one promotion inside a bottom sheet and lets the user favourite it, contact
 * it, open its website or show it on the map. The promo id comes from the constructor or from the
 * arguments bundle. The promo is looked up in the static list in PromosFragment, or fetched with
 * getData when that list is empty. printPromo then fills every view from the chosen promo.
 * Favourite toggles go through fav, which updates the shared list and posts PromoReloadEvent so
 * other screens can refresh.
 */
package mobi.vallefen.promos;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.Gson;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Locale;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.OnMapEvent;
import mobi.vallefen.callbacks.PromoReloadEvent;
import mobi.vallefen.helpers.Analytics;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.MyUnits;
import mobi.vallefen.models.objects.Promo;
import mobi.vallefen.models.objects.PromoCategory;
import mobi.vallefen.models.objects.PromosFilters;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.sail.MenuBottomSheetDialogFragment;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoDetailsFragment extends Fragment {

    public static final String TAG = "PromoDetailsFragment";
    /**
     * Static, so it is shared by every instance and outlives this fragment. The map button sets it
     * to true just before posting OnMapEvent.
     */
    public static boolean showOnMap = false;
    public View rootView;
    public LayoutInflater localInflater;
    public Context contextThemeWrapper;
    public SharedPreferences sharedPreferences;
    LinearLayout rootLinearLayout;
    NestedScrollView promoNestedScrollView;
    ImageView promoImageView;
    ImageView gradientImageView;
    TextView promoNameTextView;
    TextView promoInfoTextView;
    ImageView promoCityImageView;
    TextView promoCityTextView;
    TextView promoDistanceTextView;
    ImageView promoFavImageView;
    ImageView promoHoursImageView;
    TextView promoHoursTextView;
    TextView discountTextView;
    ConstraintLayout emailConstraintLayout;
    ConstraintLayout phoneConstraintLayout;
    ConstraintLayout webConstraintLayout;
    ConstraintLayout mapConstraintLayout;
    ImageView qrImageView;
    TextView descriptionTextView;
    ConstraintLayout loaderConstraintLayout;
    /**
     * Points into PromosFragment.promos rather than at a copy. A favourite toggle written to the
     * list entry is therefore seen here too.
     */
    private Promo promo;
    /**
     * Zero unless it is set by the constructor or by the "id" argument. The lookup in onCreateView
     * and getData then matches no promo with id zero, and the fragment navigates back.
     */
    private int id;
    private boolean map = false;

    public PromoDetailsFragment() {

    }

    /**
     * Sets id directly. Onward, onCreate overwrites it whenever an arguments bundle is present,
     * using getInt's default of zero if the key is missing.
     */
    public PromoDetailsFragment(int id) {
        this.id = id;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            id = bundle.getInt("id");
            // Only the presence of the "map" key matters; its value is never read.
            if (bundle.containsKey("map"))
                map = true;
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating through a themed wrapper applies AppTheme to this layout. contextThemeWrapper
        // is also read later inside getData's callback to fetch a string, so it must be set before
        // getData runs.
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);
        rootView = localInflater.inflate(R.layout.fragment_promo_details, container, false);

        MaterialToolbar materialToolbar = rootView.findViewById(R.id.materialToolbar);
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Casts the parent to the bottom sheet. This assumes the fragment is hosted there,
                // and navigates back within that sheet rather than closing the activity.
                MenuBottomSheetDialogFragment fragment = (MenuBottomSheetDialogFragment) getParentFragment();
                if (fragment != null)
                    fragment.navigateBack();
            }
        });

        sharedPreferences = requireActivity().getSharedPreferences(getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
        rootLinearLayout = rootView.findViewById(R.id.rootLinearLayout);
        promoNestedScrollView = rootView.findViewById(R.id.promoNestedScrollView);
        promoImageView = rootView.findViewById(R.id.promoImageView);
        gradientImageView = rootView.findViewById(R.id.gradientImageView);
        promoNameTextView = rootView.findViewById(R.id.promoNameTextView);
        promoInfoTextView = rootView.findViewById(R.id.promoInfoTextView);
        promoCityImageView = rootView.findViewById(R.id.promoCityImageView);
        promoCityTextView = rootView.findViewById(R.id.promoCityTextView);
        promoDistanceTextView = rootView.findViewById(R.id.promoDistanceTextView);
        promoFavImageView = rootView.findViewById(R.id.promoFavImageView);
        promoHoursImageView = rootView.findViewById(R.id.promoHoursImageView);
        promoHoursTextView = rootView.findViewById(R.id.promoHoursTextView);
        discountTextView = rootView.findViewById(R.id.discountTextView);

        emailConstraintLayout = rootView.findViewById(R.id.emailConstraintLayout);
        phoneConstraintLayout = rootView.findViewById(R.id.phoneConstraintLayout);
        webConstraintLayout = rootView.findViewById(R.id.webConstraintLayout);
        mapConstraintLayout = rootView.findViewById(R.id.mapConstraintLayout);
        qrImageView = rootView.findViewById(R.id.qrImageView);
        descriptionTextView = rootView.findViewById(R.id.descriptionTextView);
        loaderConstraintLayout = rootView.findViewById(R.id.loaderConstraintLayout);

        // An empty shared list means the promos screen has not loaded yet, so everything is
        // fetched and printPromo runs asynchronously. Otherwise the promo is picked synchronously.
        // The loop does not break, so with duplicate ids the last match wins.
        if (PromosFragment.promos.size() == 0) {
            getData();
        } else {
            for (Promo promo : PromosFragment.promos)
                if (promo.id == id)
                    this.promo = promo;
            // An id that is not in the list closes the screen instead of showing empty views.
            // printPromo is only reached with a non-null promo.
            if (promo == null && getActivity() != null)
                getActivity().onBackPressed();
            if (promo != null) {
                materialToolbar.setTitle(promo.title);
                printPromo();
            }
        }

        // Sizes the content to the window height minus 60 dp. For example, if dpToPx gives 180 px
        // for 60 dp and the window is 2000 px, the height becomes 1820 px.
        ViewGroup.LayoutParams layoutParams = rootLinearLayout.getLayoutParams();
        int windowHeight = Pop.getWindowHeight(getContext());
        if (layoutParams != null) {
            layoutParams.height = (windowHeight - Pop.dpToPx(60, getResources().getDisplayMetrics()));
        }
        rootLinearLayout.setLayoutParams(layoutParams);

        // The loader gets the same reduced height plus a 60 dp top margin. It therefore covers the
        // content area but leaves the top 60 dp strip uncovered.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) loaderConstraintLayout.getLayoutParams();
        int height = Pop.getWindowHeight(getContext());
        if (params != null) {
            params.height = height - Pop.dpToPx(60, getResources().getDisplayMetrics());
            params.setMargins(0, Pop.dpToPx(60, getResources().getDisplayMetrics()), 0, 0);
        }
        loaderConstraintLayout.setLayoutParams(params);
        // swallow clicks so they don't reach the views underneath the loader
        loaderConstraintLayout.setOnClickListener(view -> {
        });
        
        return rootView;
    }

    /**
     * Requires the views bound in onCreateView and a non-null promo. It is called both
     * synchronously and from getData's response, and it records a view statistic on every call.
     */
    @SuppressLint("SetTextI18n")
    public void printPromo() {
        Analytics.sendStat("promo", promo.id, "view", null);
        promoNameTextView.setText(promo.title);
        promoInfoTextView.setText(promo.name);
        String unit;
        // A discountType of 0 shows a percent sign, and any other value shows złoty. For example,
        // a discount of 15 with type 0 prints "15 %".
        if (promo.discountType == 0)
            unit = " %";
        else
            unit = " zł";
        String discountString = promo.discount + unit;
        discountTextView.setText(discountString);

        if (promo.logo != null) {
            RequestParams requestParams = new RequestParams();
            // The logo is downloaded asynchronously. Only on success is it decoded and
            // center-cropped into the header image; a failure leaves the view untouched.
            RestClient.getFromUrl(promo.logo, requestParams, new BinaryHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
                    promoImageView.setImageBitmap(bitmap);
                    promoImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {

                }
            });
        }

        //region fav
        if (promo.fav)
            promoFavImageView.setBackgroundResource(R.drawable.heart_big_white_closed);
        else
            promoFavImageView.setBackgroundResource(R.drawable.heart_big_white_open);
        promoFavImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the same promo object held in the shared list, so fav reads its current
                // state when building the request.
                fav(promo);
            }
        });
        //endregion

        //region location
        if (promo.location != null && Sailing.getInstance().currentLocation != null) {

            // Builds a plain Location from the promo point, with latitude taken from getY and
            // longitude from getX. Location.distanceTo then returns the distance in metres.
            Location location = new Location("");
            location.setLatitude(promo.location.getY());
            location.setLongitude(promo.location.getX());
            float distanceTo = Sailing.getInstance().currentLocation.distanceTo(location);

            String dst = "";
            // Unit ids up to 1 use metric text: 850 m prints "850 m", and 1234 m prints "1.2 km".
            // Other units convert through MyUnits and print one decimal with that unit's
            // abbreviation. Locale.ENGLISH keeps a dot as the decimal separator.
            if (MyUnits.getUnit(sharedPreferences).id <= 1) {
                if (distanceTo < 1000)
                    dst = String.format(Locale.ENGLISH, "%.0f", distanceTo) + " m";
                else
                    dst = String.format(Locale.ENGLISH, "%.1f", distanceTo / 1000) + " km";
            } else
                dst = String.format(Locale.ENGLISH, "%.1f", MyUnits.getDistanceValue((double) distanceTo, sharedPreferences)) + " " + MyUnits.getUnit(sharedPreferences).distAbr;

            // With a city name, the distance is appended after a dash so it reads as a
            // continuation of the city text. Without one, the distance text stands alone.
            if (promo.cityName != null) {
                promoCityTextView.setText(promo.cityName);
                String txt = " - " + dst + " " + getString(R.string.promos_distance_to);
                promoDistanceTextView.setText(txt);
                promoDistanceTextView.setVisibility(View.VISIBLE);
            } else {
                String txt = dst + " " + getString(R.string.promos_distance_to);
                promoDistanceTextView.setText(txt);
                promoDistanceTextView.setVisibility(View.VISIBLE);
            }
        } else if (promo.cityName != null)
            promoCityTextView.setText(promo.cityName);
        else {
            promoCityImageView.setVisibility(View.GONE);
            promoCityTextView.setVisibility(View.GONE);
        }
        //endregion

        //region email
        if (promo.email != null) {
            emailConstraintLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.sendStat("promo", promo.id, "email", null);
                    // ACTION_SENDTO with a mailto URI limits the chooser to mail apps.
                    Uri emailUri = Uri.parse("mailto:" + promo.email).buildUpon().build();
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, emailUri);
                    startActivity(Intent.createChooser(emailIntent, "email"));
                }
            });
        } else {
            // Clearing the listener and dimming to half alpha marks an action as unavailable. The
            // same pattern is used for the phone, web and map buttons.
            emailConstraintLayout.setOnClickListener(null);
            emailConstraintLayout.setAlpha(0.5f);
        }
        //endregion

        //region phone
        if (promo.phone != null) {
            phoneConstraintLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.sendStat("promo", promo.id, "phone", null);
                    // ACTION_DIAL only opens the dialer with the number filled in, so no call
                    // permission is needed.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + promo.phone));
                    startActivity(callIntent);
                }
            });
        } else {
            phoneConstraintLayout.setOnClickListener(null);
            phoneConstraintLayout.setAlpha(0.5f);
        }
        //endregion

        //region web
        if (promo.url != null) {
            webConstraintLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.sendStat("promo", promo.id, "url", null);
                    // Any exception thrown while starting the viewer, such as no app able to open
                    // the link, is printed and swallowed so the tap does not crash the fragment.
                    try {
                        Uri uri = Uri.parse(promo.url);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            webConstraintLayout.setOnClickListener(null);
            webConstraintLayout.setAlpha(0.5f);
        }
        //endregion

        //region map
        if (promo.location != null) {
            mapConstraintLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sheet is dismissed before the event is posted, so the map is visible
                    // when a subscriber handles OnMapEvent.
                    MenuBottomSheetDialogFragment fragment = (MenuBottomSheetDialogFragment) getParentFragment();
                    if (fragment != null)
                        fragment.dismiss();
                    showOnMap = true;
                    EventBus.getDefault().post(new OnMapEvent(promo));
                }
            });
        } else {
            mapConstraintLayout.setOnClickListener(null);
            mapConstraintLayout.setAlpha(0.5f);
        }
        //endregion

        //region qr
        if (promo.qr != null) {
            RequestParams requestParams = new RequestParams();
            // The QR image is loaded asynchronously. If the download fails, the image is hidden
            // rather than left blank.
            RestClient.getFromUrl(promo.qr, requestParams, new BinaryHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
                    qrImageView.setImageBitmap(bitmap);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                    qrImageView.setVisibility(View.GONE);
                }
            });
        } else
            qrImageView.setVisibility(View.GONE);
        //endregion

        descriptionTextView.setText(promo.desc);

    }

    /**
     * Sends the requested new state, not a toggle command. A promo that is not favourited sends
     * fav=1, and a favourited one sends 0.
     */
    public void fav(Promo promo) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("id", promo.id);
        int fav = 0;
        if (!promo.fav) fav = 1;
        requestParams.put("fav", fav);

        RestClient.post("promo_fav", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Only a 200 status with result true changes local state. A false result or
                // malformed JSON shows the favourite-error alert, and a transport failure shows
                // the generic REST error.
                if (statusCode == 200)
                    try {
                        if (response.getBoolean("result")) {
                            // Every list entry with this id is flipped to the opposite of
                            // promo.fav as read when the response arrives. For example, if fav was
                            // false, then b is true, the entry becomes favourited and the heart
                            // closes. Because promo is normally that same list object, its flag
                            // flips too.
                            for (int i = 0; i < PromosFragment.promos.size(); i++) {
                                if (PromosFragment.promos.get(i).id == promo.id) {
                                    boolean b = false;
                                    if (!promo.fav)
                                        b = true;
                                    PromosFragment.promos.get(i).fav = b;
                                    if (b)
                                        promoFavImageView.setBackgroundResource(R.drawable.heart_big_white_closed);
                                    else
                                        promoFavImageView.setBackgroundResource(R.drawable.heart_big_white_open);
                                }
                            }
                            // Posted whenever result is true, even if no entry matched, so
                            // listeners reload from the shared list.
                            EventBus.getDefault().post(new PromoReloadEvent());
                        } else {
                            // getActivity can be null if the fragment was detached while the
                            // request was in flight, in which case no alert is shown.
                            if (getActivity() != null)
                                AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.promos_fav_error), 1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (getActivity() != null)
                            AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.promos_fav_error), 1);
                    }
            }

            @Override
            public void onRetry(int retryNo) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (getActivity() != null)
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
            }
        });
    }

    /**
     * Reloads the whole promo dataset into PromosFragment's static lists, not just this promo.
     * This also fills the data the promos screen relies on.
     */
    public void getData() {
        RequestParams requestParams = new RequestParams();
        // Coordinates are sent only when a device location exists; otherwise the request carries
        // no position parameters.
        if (Sailing.getInstance().currentLocation != null) {
            requestParams.add("x", String.valueOf(Sailing.getInstance().currentLocation.getLatitude()));
            requestParams.add("y", String.valueOf(Sailing.getInstance().currentLocation.getLongitude()));
        }
        RestClient.get("promos", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (statusCode == 200)
                    try {
                        if (response.getBoolean("result")) {

                            Gson gson = new Gson();

                            // Categories are rebuilt from scratch. Entry 0 is always the local
                            // favourites category, followed by the server categories in response
                            // order. Any category whose id is in the current filter set is marked
                            // as filtered.
                            PromosFragment.categories.clear();
                            PromoCategory promoCategory = new PromoCategory(0, contextThemeWrapper.getString(R.string.promos_category_fav));
                            if (PromosFilters.getInstance().ids.contains(promoCategory.id))
                                promoCategory.filter = true;
                            PromosFragment.categories.add(promoCategory);
                            // Comparing the string form with "[]" skips parsing an empty array.
                            if (!response.getString("categories").equals("[]")) {
                                JSONArray jsonArray = response.getJSONArray("categories");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    PromoCategory promoCategory2 = new PromoCategory(jsonObject.getInt("id"), jsonObject.getString("name"));
                                    if (PromosFilters.getInstance().ids.contains(promoCategory2.id))
                                        promoCategory2.filter = true;
                                    PromosFragment.categories.add(promoCategory2);
                                }
                            }

                            // The promo list is cleared before refilling, so a parse error partway
                            // through leaves it partly filled.
                            PromosFragment.promos.clear();
                            if (!response.getString("promos").equals("[]")) {
                                JSONArray jsonArray = response.getJSONArray("promos");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    // Gson maps the plain fields. Dates and location are then
                                    // applied through setters, because JSON null arrives from
                                    // getString as the text "null". Those fields are set only when
                                    // the value is real, and the location only when both
                                    // coordinates are present.
                                    Promo promo = gson.fromJson(String.valueOf(jsonObject), Promo.class);
                                    if (jsonObject.has("dateFrom") && !jsonObject.getString("dateFrom").equals("null"))
                                        promo.setDateFrom(jsonObject.getString("dateFrom"));
                                    if (jsonObject.has("dateTo") && !jsonObject.getString("dateTo").equals("null"))
                                        promo.setDateTo(jsonObject.getString("dateTo"));
                                    if (jsonObject.has("longitude") && jsonObject.has("latitude")) {
                                        String x = jsonObject.getString("longitude");
                                        String y = jsonObject.getString("latitude");
                                        if (!x.equals("null") && !y.equals("null"))
                                            promo.setLocation(y, x);
                                    }

                                    PromosFragment.promos.add(promo);
                                }
                            }

                            // Repeats the lookup from onCreateView on the fresh list, again with
                            // the last match winning. The Gson-built promo created in the loop
                            // above is scoped to that loop, so the null checks below read the
                            // field.
                            for (Promo promo : PromosFragment.promos)
                                if (promo.id == id) {
                                    PromoDetailsFragment.this.promo = promo;
                                }
                            if (promo == null && getActivity() != null)
                                getActivity().onBackPressed();

                            if (promo != null && getActivity() != null) {
                                // This path titles the activity rather than the toolbar, and it
                                // skips printing when the fragment has no activity.
                                getActivity().setTitle(promo.title);
                                printPromo();
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }

            // The failure handlers only delegate to the library defaults. The loader and views are
            // left as they were and no message is shown.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
            }
        });
    }
}
