/*
 * Reports a usage statistic by posting to the "s" endpoint through RestClient. The request holds
 * the item id, the layer as "type", and one or two caller-named keys set to true.
 */
package mobi.vallefen.helpers;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Klasa analityki
 **/

public class Analytics {

    /**
     * Example: sendStat("poi", 12, "view", null) sends id=12, type=poi and view=true. Every
     * response callback below is empty, so the caller never learns whether the request succeeded
     * or failed.
     */
    public static void sendStat(final String layer, final int id, String param, String param2) {

        RequestParams prm = new RequestParams();
        prm.put("id", id);
        prm.put("type", layer);
        prm.put(param, true);
        if (param2 != null) {
            prm.put(param2, true);
        }

        RestClient.post("s", prm, new JsonHttpResponseHandler() {

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }

        });
    }
}
