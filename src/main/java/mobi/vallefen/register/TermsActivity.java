/*
 * Shows the terms or privacy web page in a WebView, picked by the "type" intent extra. If the
 * active network is connected, it enables JavaScript, sets a client that recolours the body text,
 * the background and the h1 headings once the page has finished loading, and loads the URL. With
 * no connection it shows an error alert. A type other than "terms" or "privacy" loads no page.
 */
package mobi.vallefen.register;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import mobi.vallefen.R;
import mobi.vallefen.helpers.AppMessage;

public class TermsActivity extends AppCompatActivity {
    /**
     * Defaults to "terms" and is replaced only when the intent carries a non-null "type" extra.
     */
    private String type = "terms";
    WebView termsWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        // set the type variable to the value of the "type" extra in the intent, or keep "terms" if the extra is not present
        String extraType = getIntent().getStringExtra("type");
        if (extraType != null) {
            type = extraType;
        }

        MaterialToolbar materialToolbar = findViewById(R.id.materialToolbar);
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Makes the toolbar's navigation icon act like the back button.
                onBackPressed();
            }
        });

        termsWebView = findViewById(R.id.termsWebView);
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                // Builds one JavaScript snippet from three colour string resources, so the colours
                // are applied to the loaded page instead of being part of its source.
                String css = "document.body.style.color = '" + getString(R.string.color_textH_night) + "';";
                css += "document.body.style.backgroundColor = '" + getString(R.string.color_backgroundH_night) + "';";
                css += "document.querySelectorAll('h1').forEach(function(h1) { h1.style.color = '" + getString(R.string.color_red600H) + "'; });";
                termsWebView.getSettings().setJavaScriptEnabled(true);
                // The anonymous client can only capture an effectively final local, and css is
                // reassigned above.
                String finalCss = css;
                WebViewClient webViewClient = new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // The styling runs only when the reported progress is 100; calls at any
                        // lower progress skip it.
                        if (termsWebView.getProgress() == 100) {
                            view.evaluateJavascript(finalCss, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {

                                }
                            });
                        }
                    }
                };
                termsWebView.setWebViewClient(webViewClient);
                if(type.equals("terms")){
                    // The pieces are joined with no separator, so any slash has to come from the
                    // string resources.
                    termsWebView.loadUrl(getString(R.string.web_url) + getString(R.string.terms_url) + "pl");
                } else if(type.equals("privacy")) {
                    termsWebView.loadUrl(getString(R.string.web_url) + getString(R.string.privacy_url) + "pl");
                }
            } else {
                // Reached only when no connected active network is reported; if the
                // ConnectivityManager is null, neither the page nor this alert is shown.
                AppMessage.displaySimpleAlert(getSupportFragmentManager(), getString(R.string.rest_error), 1);
            }
        }
    }
}
