/*
 * Displays one logbook photo full screen and lets the user delete it. onCreate reads the trace id,
 * photo id and image URL from the launching Intent and loads the image into a zoomable PhotoView.
 * The toolbar's delete item only opens a confirmation alert. Deletion starts when a
 * DeleteLogbookImageCallback with reload false arrives over EventBus, which calls deleteImage. A
 * successful delete posts a DeleteLogbookImageCallback onto the bus and closes the screen, while
 * errors hide the loader and show an alert; events are received only between onStart and onStop.
 */
package mobi.vallefen.logbook;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.appbar.MaterialToolbar;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.DeleteLogbookImageCallback;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogbookImageActivity extends AppCompatActivity {
    ConstraintLayout rootConstraintLayout;
    ConstraintLayout loaderConstraintLayout;
    PhotoView imagePhotoView;

    /**
     * Filled from the launching Intent in onCreate. Missing int and long extras fall back to 0,
     * and a missing fullUrl leaves it null.
     */
    int idTrace;
    Long idPhoto;
    Long idPhotoset;
    String fullUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logbook_image);

        MaterialToolbar materialToolbar = findViewById(R.id.materialToolbar);
        // The navigation icon behaves like the system back button.
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        materialToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the delete item is consumed, and returning false leaves other items to
                // default handling. Nothing is deleted here: the request is sent only from
                // onDeleteLogbookImageCallback.
                if (item.getItemId() == R.id.menu_delete) {
                    AppMessage.deleteLogbookImageConfirmAlert(getSupportFragmentManager(),
                            getString(R.string.logbook_image_title), idTrace, idPhoto);
                    return true;
                } else {
                    return false;
                }

            }
        });

        rootConstraintLayout = findViewById(R.id.rootConstraintLayout);
        loaderConstraintLayout = findViewById(R.id.loaderConstraintLayout);
        imagePhotoView = findViewById(R.id.imagePhotoView);

        Intent intent = getIntent();
        idTrace = intent.getIntExtra("idTrace", 0);
        idPhoto = intent.getLongExtra("idPhoto", 0);
        fullUrl = intent.getStringExtra("fullUrl");

        printImage();
    }


    /**
     * Shows or hides the loading overlay drawn over the content while the delete request runs.
     */
    public void toggleLoader(boolean show) {
        if (show == true) {
            loaderConstraintLayout.setVisibility(View.VISIBLE);
        } else {
            loaderConstraintLayout.setVisibility(View.GONE);
        }
    }

    public void printImage() {
        // The signature becomes part of Glide's cache key, so a cached copy of this URL is reused
        // only while the signature matches.
        Glide.with(this)
                .load(fullUrl)
                .signature(new Pop.IntegerVersionSignature())
                .into(imagePhotoView);
    }

    public void deleteImage(int idTrace, long idPhoto) {
        // The anonymous handler below captures these final copies when it posts the success event.
        final int idTrc = idTrace;
        final long idPht = idPhoto;
        RequestParams params = new RequestParams();
        // The server takes the trace id as tid and the photo id as iid.
        params.put("tid", idTrace);
        params.put("iid", idPhoto);

        RestClient.post("history_photos_delete", params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                toggleLoader(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Only a 200 status is handled. A false result keeps the screen open and shows the
                // error alert. A missing or non-boolean result field lands in the catch, which
                // hides the loader without an alert.
                if (statusCode == 200) {
                    try {
                        if (response.getBoolean("result")) {
                            // The event is posted before the screen closes, while this activity is
                            // still registered. Its own subscriber therefore sees it too, and acts
                            // only if reload is false.
                            EventBus.getDefault().post(new DeleteLogbookImageCallback(idTrc, idPht, true));
                            onBackPressed();
                        } else {
                            toggleLoader(false);
                            AppMessage.displaySimpleAlert(getSupportFragmentManager(), getString(R.string.rest_error), 1);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        toggleLoader(false);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                toggleLoader(false);
                AppMessage.displaySimpleAlert(getSupportFragmentManager(), getString(R.string.rest_error), 1);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                super.onFailure(statusCode, headers, res, throwable);
                toggleLoader(false);
                AppMessage.displaySimpleAlert(getSupportFragmentManager(), getString(R.string.rest_error), 1);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    @Subscribe
    public void onDeleteLogbookImageCallback(DeleteLogbookImageCallback callback) {
        if (callback.reload == false) {
            deleteImage(callback.idTrace, callback.idPhoto);
        }
    }

    @Override
    protected void onStart() {
        // Because registration lasts only while the activity is started, events posted while it is
        // stopped are not delivered here.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
