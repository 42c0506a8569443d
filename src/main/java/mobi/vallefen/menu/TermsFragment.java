/*
 * Shows the terms page in a WebView inside a bottom-sheet dialog fragment. onCreateView inflates
 * the themed layout, points the toolbar's back arrow at the parent's navigateBack, loads the
 * shared preferences and stretches the loader overlay to the window height. onViewCreated runs
 * afterwards and relies on those preferences. With an active connection it builds a colour script
 * from the saved style mode and loads a URL ending in the saved language. When the page finishes,
 * it hides the loader and injects the script. Without a connection it shows an alert instead.
 */
package mobi.vallefen.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.MaterialToolbar;

import mobi.vallefen.R;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.sail.ChooseBottomSheetDialogFragment;
import mobi.vallefen.sail.MenuBottomSheetDialogFragment;

public class TermsFragment extends Fragment {

    public static final String TAG = "TermsFragment";

    Context contextThemeWrapper;
    LayoutInflater localInflater;

    SharedPreferences sharedPreferences;

    WebView termsWebView;

    ConstraintLayout loaderConstraintLayout;

    /**
     * Name of the screen that opened this one. It decides which parent type the back arrow casts
     * to.
     */
    String from;

    public TermsFragment() {
        // Required empty public constructor
    }

    public TermsFragment(String from) {
        this.from = from;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Wrapping the activity in AppTheme makes the cloned inflater style the layout with that
        // theme, whatever the host's theme is.
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);
        View view = localInflater.inflate(R.layout.fragment_terms, container, false);

        MaterialToolbar materialToolbar = view.findViewById(R.id.materialToolbar);
        materialToolbar.setTitle(R.string.terms_title);
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // from is only set by the one-argument constructor; after the no-argument
                // constructor it stays null and the parent's type decides instead.
                if ("PoiFragment".equals(from) || "PoiDetailsFragment".equals(from)
                        || (from == null && getParentFragment() instanceof ChooseBottomSheetDialogFragment)) {
                    ChooseBottomSheetDialogFragment parentFragment = (ChooseBottomSheetDialogFragment) getParentFragment();
                    if (parentFragment != null) {
                        parentFragment.navigateBack();
                    }
                } else {
                    // Any other value of from, or null under a parent that is not the choose
                    // sheet, treats the parent as the menu sheet.
                    MenuBottomSheetDialogFragment parentFragment = (MenuBottomSheetDialogFragment) getParentFragment();
                    if (parentFragment != null) {
                        parentFragment.navigateBack();
                    }
                }
            }
        });

        // Kept in a field because onViewCreated, which runs after onCreateView returns, reads the
        // language and style mode from it.
        sharedPreferences = requireActivity().getSharedPreferences(getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);

        termsWebView = view.findViewById(R.id.termsFragmentWebView);

        loaderConstraintLayout  = view.findViewById(R.id.loaderConstraintLayout);
        // The overlay is set to the full window height so it covers the WebView until loading
        // ends. If the layout has no params, the height stays unchanged.
        ViewGroup.LayoutParams loaderLayoutParams = loaderConstraintLayout.getLayoutParams();
        int height = Pop.getWindowHeight(getContext());
        if (loaderLayoutParams != null) {
            loaderLayoutParams.height = height;
        }
        loaderConstraintLayout.setLayoutParams(loaderLayoutParams);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if ((networkInfo != null) && (networkInfo.isConnected())) {
                    // Falls back to "pl" when nothing is saved. The value is appended as-is to the
                    // URL below, for example web_url + terms_url + "pl".
                    String language = sharedPreferences.getString("lang", "pl");
                    String fontColorCss;
                    // A styleMode of 0, which is also the default when unset, picks the night text
                    // and background colours. Any other int picks the day ones. Headings get the
                    // same red in both cases.
                    if (sharedPreferences.getInt("styleMode", 0) == 0) {
                        fontColorCss = "document.body.style.color = '" + getActivity().getString(R.string.color_textH_night) + "';";
                        fontColorCss += "document.body.style.backgroundColor = '" + getActivity().getString(R.string.color_backgroundH_night) + "';";
                        fontColorCss += "document.querySelectorAll('h1').forEach(function(h1) { h1.style.color = '" + getActivity().getString(R.string.color_red600H) + "'; });";
                    } else {
                        fontColorCss = "document.body.style.color = '" + getActivity().getString(R.string.color_textH) + "';";
                        fontColorCss += "document.body.style.backgroundColor = '" + getActivity().getString(R.string.color_backgroundH) + "';";
                        fontColorCss += "document.querySelectorAll('h1').forEach(function(h1) { h1.style.color = '" + getActivity().getString(R.string.color_red600H) + "'; });";
                    }

                    termsWebView.getSettings().setJavaScriptEnabled(true);
                    final String cssString = fontColorCss;
                    termsWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            // A finish call at lower progress leaves the loader showing. The
                            // colours are applied only once progress reaches 100.
                            if (termsWebView.getProgress() == 100) {
                                loaderConstraintLayout.setVisibility(View.GONE);
                                // The script recolours the already-loaded DOM, so it must run
                                // after the page finishes. Its returned value is not used.
                                view.evaluateJavascript(cssString, new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String result) {
                                    }
                                });
                            }
                        }
                    });
                    termsWebView.loadUrl(getString(R.string.web_url) + getString(R.string.terms_url) + language);
                } else {
                    if (getActivity() != null) {
                        // A failed connection check skips loading entirely, so the loader overlay
                        // stays visible behind the alert.
                        AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                    }
                }
            }
        }
    }
}
