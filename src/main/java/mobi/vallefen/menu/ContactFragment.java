/*
 * Shows a contact and FAQ screen inside MenuBottomSheetDialogFragment, whose navigateBack is
 * called from the toolbar's navigation button. On view creation it sizes the content and a loader
 * overlay from the window height, then requests the "faq" endpoint with a language parameter. A
 * successful reply is parsed with Gson into faqItems, and printFaq then hands those items to the
 * FaqAdapter behind the RecyclerView. The loader is shown when the request starts and hidden by
 * the success and failure callbacks. The email icon opens a chooser for a mailto link built from
 * the app_mail string.
 */
package mobi.vallefen.menu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import mobi.vallefen.R;
import mobi.vallefen.adapters.FaqAdapter;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.Faq;
import mobi.vallefen.sail.MenuBottomSheetDialogFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactFragment extends Fragment {
    public Context contextThemeWrapper;
    public static final String TAG = "ContactFragment";
    public LayoutInflater localInflater;
    public View rootView;
    LinearLayout rootLinearLayout;
    ConstraintLayout loaderConstraintLayout;

    RecyclerView faqRecyclerView;
    FaqAdapter faqAdapter;
    ArrayList<Faq> faqItems = new ArrayList<>();

    ImageView faqEmailImageView;

    public ContactFragment() {


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);

        rootView = localInflater.inflate(R.layout.fragment_contact, container, false);

        MaterialToolbar materialToolbar = rootView.findViewById(R.id.materialToolbar);
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the parent fragment to be a MenuBottomSheetDialogFragment;
                // when there is no parent it yields null and the click does nothing.
                MenuBottomSheetDialogFragment menuBottomSheetDialogFragment = (MenuBottomSheetDialogFragment) ContactFragment.this.getParentFragment();

                if(menuBottomSheetDialogFragment != null) {
                    menuBottomSheetDialogFragment.navigateBack();
                }
            }
        });

        rootLinearLayout = rootView.findViewById(R.id.rootLinearLayout);
        loaderConstraintLayout = rootView.findViewById(R.id.loaderConstraintLayout);


        faqRecyclerView = rootView.findViewById(R.id.faqRecyclerView);
        faqAdapter = new FaqAdapter(getActivity());
        LinearLayoutManager faqLayoutManager = new LinearLayoutManager(getActivity());
        faqRecyclerView.setLayoutManager(faqLayoutManager);
        faqRecyclerView.setItemAnimator(new DefaultItemAnimator());
        faqRecyclerView.setAdapter(faqAdapter);


        // Root height is the window height minus 60dp; if Pop.dpToPx(60, …) returns 180 and the
        // window is 2000px, the height becomes 1820px.
        ViewGroup.LayoutParams rootLayoutParams = rootLinearLayout.getLayoutParams();
        int windowHeight = Pop.getWindowHeight(this.getContext());
        if (rootLayoutParams != null) {
            rootLayoutParams.height = (windowHeight - Pop.dpToPx(60, getResources().getDisplayMetrics()));
        }

        rootLinearLayout.setLayoutParams(rootLayoutParams);

        // This cast requires the loader's parent in fragment_contact to be a CoordinatorLayout.
        CoordinatorLayout.LayoutParams loaderLayoutParams = (CoordinatorLayout.LayoutParams) loaderConstraintLayout.getLayoutParams();
        int windowHeight2 = Pop.getWindowHeight(this.getContext());
        if (loaderLayoutParams != null) {
            loaderLayoutParams.height = (windowHeight2 - Pop.dpToPx(60, getResources().getDisplayMetrics()));
            // The 60dp top margin matches the 60dp taken off its height, so the overlay's bottom
            // still meets the window's bottom.
            loaderLayoutParams.setMargins(0, Pop.dpToPx(60, getResources().getDisplayMetrics()), 0, 0);
        }

        loaderConstraintLayout.setLayoutParams(loaderLayoutParams);
        // An empty click listener makes the overlay take taps, so the list under it cannot be used
        // while loading.
        loaderConstraintLayout.setOnClickListener(v -> {
            // consume click
        });

        // The request runs each time the view is created, after the adapter is attached, so
        // printFaq can fill it.
        getDataRest();

        faqEmailImageView = rootView.findViewById(R.id.faqEmailImageView);
        faqEmailImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto Uri offers only apps that handle email; the chooser
                // is titled "email".
                Uri uri = Uri.parse("mailto:" + getString(R.string.app_mail)) .buildUpon().build();
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);

                startActivity(Intent.createChooser(intent, "email"));
            }
        });



        return rootView;
    }

    /**
     * GONE removes the overlay from layout as well as hiding it.
     */
    public void toggleLoader(boolean show) {
        if(show) {
            loaderConstraintLayout.setVisibility(View.VISIBLE);
        } else {
            loaderConstraintLayout.setVisibility(View.GONE);
        }
    }

    public void getDataRest() {
        RequestParams requestParams = new RequestParams();
        // Language comes from the app's shared preferences, falling back to "pl" when the key is
        // absent or no activity is attached.
        requestParams.add("lang", getActivity() != null ? getActivity().getSharedPreferences(getActivity().getString(R.string.shared_preferences_key), Context.MODE_PRIVATE).getString("lang", "pl") : "pl" );
        RestClient.get("faq", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // onStart runs before the request is sent, so the overlay covers the list for the
                // whole request.
                toggleLoader(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Only status 200 is parsed; the body must have a boolean "result" that is true
                // before any items are read.
                if (statusCode == 200) {
                    try {
                        if (response.getBoolean("result")) {
                            // The string form of "faq" is compared so that an empty array or JSON
                            // null skips parsing; for {"result":true,"faq":[]} the list and
                            // adapter stay as they were and only the loader is hidden.
                            if (response.has("faq") && (!response.getString("faq").equals("[]") && !response.getString("faq").equals("null"))) {
                                JSONArray faqList = response.getJSONArray("faq");

                                // Clearing first means a repeated request replaces faqItems
                                // instead of appending to them.
                                faqItems.clear();
                                Gson gson = new Gson();
                                for (int i = 0; i <faqList.length(); i++) {
                                    // Each element is turned back into JSON text and mapped by
                                    // Gson onto the Faq fields with matching names.
                                    Faq faq = gson.fromJson(String.valueOf(faqList.getJSONObject(i)), Faq.class);
                                    faqItems.add(faq);
                                }

                                printFaq();
                            }
                        }

                        // Reached also when "result" is false, so the overlay is hidden for a
                        // reply with no data.
                        toggleLoader(false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The handler calls this overload when the error body parsed as JSON, and the one
                // below when it came as plain text; both hide the loader before the base handling.
                toggleLoader(false);
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                toggleLoader(false);
                super.onFailure(statusCode, headers, responseString, throwable);
            }


        });
    }

    public void printFaq() {
        // Items are added to the adapter only while an activity is attached; the refresh below
        // runs either way.
        if(getActivity() != null) {
            for(Faq faq : faqItems) {
                faqAdapter.addItem(faq);
            }
        }

        // A full refresh, since items were added one by one without per-item notifications.
        faqAdapter.notifyDataSetChanged();
    }


}
