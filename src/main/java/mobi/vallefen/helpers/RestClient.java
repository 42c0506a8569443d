/*
 * Sends the app's HTTP requests through one shared asynchronous client, building each backend URL
 * from BASE_URL, the path, the REST version and, for most paths, the session token. Six account
 * paths go out without a token. Any other path is sent only while token is non-empty; otherwise no
 * request is made and a LogoutEvent is posted on the default EventBus. setToken must supply the
 * token before those calls.
 */
package mobi.vallefen.helpers;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import mobi.vallefen.callbacks.LogoutEvent;

import org.greenrobot.eventbus.EventBus;

public class RestClient {

    public static final String REST_VERSION = "1.3";
    public static final String MAPS_URL = "https://maps.sailmap.example/styles/osm-bright/style.json";
    public static final String MAPS_URL_2 = "https://maps.sailmap.example/styles/dark_custom/style.json";
    /**
     * A tile URL template; its {z}, {x} and {y} placeholders are left unfilled here.
     */
    public static final String ORTO_URL = "https://mapy.geoportal.gov.pl/wss/service/PZGIK/ORTO/WMTS/StandardResolution?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=ORTOFOTOMAPA&STYLE=default&TILEMATRIXSET=EPSG:3857&TILEMATRIX=EPSG:3857:{z}&TILEROW={y}&TILECOL={x}&FORMAT=image/jpeg";
    public static final String BASE_URL = "https://rest.sailmap.example/";
    /**
     * A shared session token; get and post treat the empty string as logged out.
     */
    public static String token = "";
    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // The same six names appear in post and getAbsoluteUrl, and all three lists must match, or
        // a path could be refused for lacking a token or sent without one.
        if (url.equals("auth") || url.equals("logout") || url.equals("send_password_reset_link") || url.equals("terms") || url.equals("register") || url.equals("register_fb"))
            client.get(getAbsoluteUrl(url), params, responseHandler);
        else if (!token.equals(""))
            client.get(getAbsoluteUrl(url), params, responseHandler);
        else
            EventBus.getDefault().post(new LogoutEvent());
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        if (url.equals("auth") || url.equals("logout") || url.equals("send_password_reset_link") || url.equals("terms") || url.equals("register") || url.equals("register_fb"))
            client.post(getAbsoluteUrl(url), params, responseHandler);
        else if (!token.equals(""))
            client.post(getAbsoluteUrl(url), params, responseHandler);
        else
            EventBus.getDefault().post(new LogoutEvent());
    }

    /**
     * Uses url exactly as given, with no base, version or token added and no logged-in check.
     */
    public static void getFromUrl(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(url, params, responseHandler);
    }

    /**
     * "terms" becomes the mapped base + "terms?rv=1.3", while any other path, such as "notes",
     * gets "&token=" plus the token appended unencoded.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        if (relativeUrl.equals("auth") || relativeUrl.equals("logout") || relativeUrl.equals("send_password_reset_link") || relativeUrl.equals("terms") || relativeUrl.equals("register") || relativeUrl.equals("register_fb"))
            return backend(BASE_URL) + relativeUrl + "?rv=" + REST_VERSION;
        else
            return backend(BASE_URL) + relativeUrl + "?rv=" + REST_VERSION + "&token=" + token;
    }

    /**
     * Maps a default backend URL to the stand-in server named by the system property
     * vallefen.backend (vallefen.chat for a ws: URL), keeping its path; unset, the URL stays.
     */
    public static String backend(String url) {
        String base = System.getProperty(url.startsWith("ws") ? "vallefen.chat" : "vallefen.backend");
        return base == null ? url : base + url.replaceFirst("^\\w+://[^/]+/", "");
    }

    public static void setToken(String newToken) {
        token = newToken;
    }
}
