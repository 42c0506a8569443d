/*
 * Lets the user crop an image whose path arrives in the launching intent, then uploads the cropped
 * result to the server. onCreate reads the imagePath, tag and id extras, startCrop builds a uCrop
 * request that writes to a cache file, and setupFragment embeds the crop fragment; the toolbar's
 * crop item starts the save, and the outcome returns through onCropFinish. The tag field selects
 * one of two paths, both in configuration and after cropping. The logbook path keeps a free
 * aspect, applies the EXIF rotation, scales so the longer side is 2800 px and posts the JPEG bytes
 * as a multipart file with the id. Any other tag gets a 1:1 crop capped at 500×500, is halved
 * until at most 250 px wide, and is posted Base64-encoded; both uploads drive the shared loader
 * overlay and finish the activity on success.
 */
package mobi.vallefen;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropFragment;
import com.yalantis.ucrop.UCropFragmentCallback;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;

import mobi.vallefen.callbacks.LogbookPhotosCallback;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.helpers.ScalingUtilities;
import mobi.vallefen.models.objects.Photos;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements UCropFragmentCallback so the embedded crop fragment can report its result back here
 * through onCropFinish.
 */
public class CropActivity extends AppCompatActivity implements UCropFragmentCallback {

    AppBarLayout cropAppBarLayout;
    /**
     * Overlay shown while an upload runs; it is assigned in onCreate before any crop can finish,
     * and toggleLoader relies on that.
     */
    ConstraintLayout loaderConstraintLayout;
    /**
     * Stays null when the intent has no "tag" extra; null or any value other than
     * "LogbookImageBottomSheetDialogFragment" selects the avatar path.
     */
    String tag;
    /**
     * Sent as "tid" with logbook photos; keeps its default of 0 when the intent has no "id" extra.
     */
    int id;
    /**
     * Assigned in setupFragment, which onCreate reaches synchronously, so it is set before the
     * toolbar menu can be tapped.
     */
    UCropFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crop);

        MaterialToolbar materialToolbar = findViewById(R.id.materialToolbar);

        //NAVIGATION CLICK
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The crop item asks the fragment to write the cropped file; the result arrives later
        // through onCropFinish. Other items return false so they can be handled elsewhere.
        materialToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_crop) {
                    fragment.cropAndSaveImage();
                    return true;
                } else {
                    return false;
                }
            }
        });

        loaderConstraintLayout = findViewById(R.id.loaderConstraintLayout);

        // imagePath is parsed without a check, so the launcher must always supply it.
        Intent extras = getIntent();
        String imagePath = extras.getStringExtra("imagePath");

        // tag and id are read before startCrop because basisConfig reads tag to choose the crop
        // shape.
        if (extras.hasExtra("tag")) {
            tag = extras.getStringExtra("tag");
        }

        if (extras.hasExtra("id")) {
            id = extras.getIntExtra("id", 0);
        }

        startCrop(Uri.parse(imagePath));
    }

    private void startCrop(@NonNull Uri uri) {
        // A fixed name in the cache directory means each crop overwrites the previous temporary
        // result.
        String destinationFileName = "tmp.jpg";
        UCrop uCrop = UCrop.of(uri, Uri.fromFile(new File(getCacheDir(), destinationFileName)));
        uCrop = basisConfig(uCrop);
        setupFragment(uCrop);
    }

    /**
     * In most cases you need only to set crop aspect ration and max size for resulting image.
     *
     * @param uCrop - ucrop builder instance
     * @return - ucrop builder instance
     */
    private UCrop basisConfig(@NonNull UCrop uCrop) {

        UCrop.Options options = new UCrop.Options();

        // Bottom controls are hidden and output is JPEG at full quality; a single-cell grid drawn
        // in a transparent colour leaves no visible grid lines.
        options.setHideBottomControls(true);
        options.setAllowedGestures(1,2,3);
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(100);
        options.setCropGridColumnCount(1);
        options.setCropGridRowCount(1);
        options.setCropGridColor(getColor(R.color.transparent));

        // Logbook crops keep only the shared options, so any aspect and size pass through; every
        // other tag forces a square at most 500×500.
        if (tag != null && tag.equals("LogbookImageBottomSheetDialogFragment")) {
            uCrop = uCrop.withOptions(options);
        } else {
            uCrop = uCrop.withOptions(options)
                    .withAspectRatio(1, 1)
                    .withMaxResultSize(500, 500);
        }

        return uCrop;
    }

    /**
     * Sometimes you want to adjust more options, it's done via {@link UCrop.Options} class.
     *
     * @param uCrop - ucrop builder instance
     * @return - ucrop builder instance
     */
    private UCrop advancedConfig(@NonNull UCrop uCrop) {
        UCrop.Options options = new UCrop.Options();
        return uCrop.withOptions(options);
    }

    /**
     * The configuration travels as intent extras, and the fragment is built from them.
     * commitAllowingStateLoss lets the add go through even after state has been saved, at the cost
     * of losing it if the activity is later restored.
     */
    public void setupFragment(UCrop uCrop) {
        Intent intent = uCrop.getIntent(this);
        fragment = uCrop.getFragment(intent.getExtras());
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragment, UCropFragment.TAG)
                .commitAllowingStateLoss();
    }

    /**
     * Left empty: the fragment's progress is ignored, and the loader overlay is shown only during
     * uploads.
     */
    @Override
    public void loadingProgress(boolean showLoader) {

    }

    @Override
    public void onCropFinish(UCropFragment.UCropResult result) {
        // Only RESULT_OK and UCrop.RESULT_ERROR are handled; any other code leaves the activity
        // open.
        switch (result.mResultCode) {
            case RESULT_OK:
                handleCropResult(result.mResultData);
                break;
            case UCrop.RESULT_ERROR:
                handleCropError(result.mResultData);
                break;
        }
    }

    /**
     * On crop success
     * @param result
     */
    private void handleCropResult(@NonNull Intent result) {
        // A null output URI does nothing, so the activity stays on screen.
        final Uri resultUri = UCrop.getOutput(result);
        if (resultUri != null) {
            if (tag != null && tag.equals("LogbookImageBottomSheetDialogFragment")) {
                cropLogbookImageFinish(resultUri); //logbook
            } else {
                cropAvatarFinish(resultUri); //avatar
            }
        }
    }

    /**
     * On crop error
     * @param result
     */
    private void handleCropError(@NonNull Intent result) {
        // The activity closes only when an error object is present; without one it stays open.
        final Throwable cropError = UCrop.getError(result);
        if (cropError != null) {
            finish();
        }
    }

    /**
     * Clears MainActivity.activeCrop, then shrinks the square crop and posts it as Base64 through
     * setUserImageRest.
     */
    public void cropAvatarFinish(Uri imageUri) {
        MainActivity.activeCrop = "";
        if (imageUri != null && imageUri.getPath() != null) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageUri.getPath(), o);
            o.inJustDecodeBounds = false;

            int sampleSize = ScalingUtilities.calculateSampleSize(o.outWidth, o.outHeight, 90, 90, ScalingUtilities.ScalingLogic.CROP);
            o.inSampleSize = sampleSize > 6 ? 6 : sampleSize;

            // The bitmap used below is decoded from the file directly, without the options object.
            Bitmap useImage = BitmapFactory.decodeFile(imageUri.getPath());

            // Each pass halves both sides, and the loop runs until the width is 250 or less. A
            // 500-wide crop becomes 250 after one pass and stops, since 250 is not above 250; 1000
            // goes to 500 and then to 250. Recycling the previous bitmap frees its memory before
            // the next pass.
            Matrix matrix = new Matrix();
            matrix.setScale(.5f, .5f);

            while (useImage.getWidth() > 250) {
                Bitmap outBitmp = Bitmap.createBitmap(useImage, 0, 0, useImage.getWidth(), useImage.getHeight(), matrix, true);
                useImage.recycle();
                useImage = outBitmp;
            }

            // Compresses to JPEG at quality 100, then copies the bytes through an 8192-byte buffer
            // into a second stream, which yields the same bytes.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            useImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] bitmapdata = stream.toByteArray();

            InputStream inputStream = new ByteArrayInputStream(bitmapdata);
            byte[] buffer = new byte[8192];
            int bytesRead;
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            try {
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Base64.DEFAULT wraps the output into lines, so the posted string contains line
            // breaks.
            setUserImageRest(Base64.encodeToString(output.toByteArray(), Base64.DEFAULT));
        }
    }

    /**
     * Clears MainActivity.activeCrop, then rotates the crop upright, rescales it and uploads the
     * raw JPEG bytes through addLogbookImageRest.
     */
    public void cropLogbookImageFinish(Uri imageUri) {
        MainActivity.activeCrop = "";
        if (imageUri != null && imageUri.getPath() != null) {
            File imageFile = new File(imageUri.getPath());

            Bitmap useImage = BitmapFactory.decodeFile(imageUri.getPath());

            Matrix matrix = new Matrix();
            int rotate = 0;

            try {
                ExifInterface exif = new ExifInterface(imageUri.getPath());
                // Only the three pure rotation values change rotate. Normal, undefined and
                // mirrored orientations, as well as a failed EXIF read, leave it at 0, so the
                // image is uploaded unrotated.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate = 270;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90;
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (rotate != 0) {
                matrix.preRotate(rotate);
            }

            // Runs even when rotate is 0; the identity matrix then yields an unrotated copy.
            useImage = Bitmap.createBitmap(useImage, 0, 0, useImage.getWidth(), useImage.getHeight(), matrix, true);


            BitmapFactory.Options options = new BitmapFactory.Options();

            // Sets the longer side to 2800 px in both directions: 4000×3000 gives ratio min(0.7,
            // 0.933) = 0.7, so 2800×2100, while 1400×1000 gives ratio 2 and grows to 2800×2000.
            useImage = scaleDownBitmap(useImage, 2800, false);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            useImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] bitmapdata = stream.toByteArray();

            InputStream inputStream = new ByteArrayInputStream(bitmapdata);
            byte[] buffer = new byte[8192];
            int bytesRead;
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            try {
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Holds plain JPEG bytes, which go out as a multipart file rather than as text.
            byte[] ecodB64 = output.toByteArray();

            addLogbookImageRest(id, ecodB64);
        }
    }

    private void copyFileToDownloads(Uri imageUri) {
        String downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        String file_time = String.format("%d_%s", Calendar.getInstance().getTimeInMillis(), imageUri.getLastPathSegment());

        File newfile = new File(downloads, file_time);
        FileInputStream fis;
        try {
            fis = new FileInputStream(new File(imageUri.getPath()));
            FileOutputStream fos = new FileOutputStream(newfile);
            FileChannel src = fis.getChannel();
            FileChannel dst = fos.getChannel();
            src.transferTo(0, src.size(), dst);
            fis.close();
            fos.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        Toast.makeText(this, "zapisane", Toast.LENGTH_SHORT).show();
        finish();
    }

    public void copy2(Uri imageUri, byte[] ecodB64) {
        FileInputStream inputStream = null;
        String downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        String file_time = String.format("%d_%s", Calendar.getInstance().getTimeInMillis(), imageUri.getLastPathSegment());
        File file = new File(downloads, file_time);
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(ecodB64);
            outputStream.close();
            FileChannel src = inputStream.getChannel();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "zapisane2", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Sends the Base64 image with delete set to 0; the loader shows from onStart until a response
     * arrives.
     */
    public void setUserImageRest(String photo) {
        RequestParams params = new RequestParams();
        params.put("image", photo);
        params.put("delete", 0);

        RestClient.post("set_user_image", params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                toggleLoader(true);
            }

            @Override
            public void onRetry(int retryNo) {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                toggleLoader(false);

                // A true "result" closes the activity. A false one with errors.name shows an
                // alert, and any other false result only hides the loader. A JSONException, such
                // as a missing "errors" object, is printed and the activity stays open.
                if (statusCode == 200) {
                    try {
                        if (jsonObject.getBoolean("result")) {
                            finish();
                        } else if (jsonObject.getJSONObject("errors").has("name")) {
                            AppMessage.displaySimpleAlert(getSupportFragmentManager(), getString(R.string.register_name_error_password), 1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                toggleLoader(false);
                // All three failure overloads hide the loader and show the same generic error
                // alert, so the user can retry the crop.
                AppMessage.displaySimpleAlert(getSupportFragmentManager(), getString(R.string.rest_error), 1);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Like the JSONObject failure handler, this one hides the loader and shows an
                // alert.
                toggleLoader(false);
                AppMessage.displaySimpleAlert(getSupportFragmentManager(), getString(R.string.rest_error), 1);
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                toggleLoader(false);
                AppMessage.displaySimpleAlert(getSupportFragmentManager(), getString(R.string.rest_error), 1);
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * The photo goes as a stream named photo.jpg, which makes the request multipart; id is the
     * value read from the intent.
     */
    public void addLogbookImageRest(int id, byte[] photo) {
        RequestParams params = new RequestParams();
        params.put("tid", id);
        params.put("photo", new ByteArrayInputStream(photo), "photo.jpg");

        RestClient.post("history_photos_add", params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                toggleLoader(true);
            }

            @Override
            public void onRetry(int retryNo) {

            }

            // The loader is hidden at the end, after every branch, and only after non-200 codes
            // when nothing else runs.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                if (statusCode == 200) {
                    try {
                        if (jsonObject.getBoolean("result")) {
                            // The activity closes only when "result" is true and "photos" is
                            // present and neither "" nor "[]". An empty list leaves it open and
                            // posts no event.
                            if (jsonObject.has("photos")) {
                                ArrayList<Photos> photosList = new ArrayList<>();

                                if (!jsonObject.getString("photos").equals("") && !jsonObject.getString("photos").equals("[]")) {
                                    JSONObject photoJson;
                                    Gson gson = new Gson();
                                    JSONArray jsonArray = jsonObject.getJSONArray("photos");

                                    // Each array element is turned back into a string and mapped
                                    // to Photos by Gson. The whole list is then posted on the
                                    // default EventBus for any subscriber to
                                    // LogbookPhotosCallback.
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        photoJson = jsonArray.getJSONObject(i);
                                        photosList.add(gson.fromJson(String.valueOf(photoJson), Photos.class));
                                    }

                                    //publish
                                    LogbookPhotosCallback callback = new LogbookPhotosCallback(photosList);
                                    EventBus.getDefault().post(callback);

                                    finish();
                                }
                            }
                        } else {
                            // A false "result" shows the generic error alert, the same as a
                            // transport failure.
                            AppMessage.displaySimpleAlert(getSupportFragmentManager(), getString(R.string.rest_error), 1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                toggleLoader(false);
            }

            // Every failure overload hides the loader and shows the generic error alert, leaving
            // the activity open for another try.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                toggleLoader(false);
                AppMessage.displaySimpleAlert(getSupportFragmentManager(), getString(R.string.rest_error), 1);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                toggleLoader(false);
                AppMessage.displaySimpleAlert(getSupportFragmentManager(), getString(R.string.rest_error), 1);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                toggleLoader(false);
                AppMessage.displaySimpleAlert(getSupportFragmentManager(), getString(R.string.rest_error), 1);
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Scales proportionally so that the larger side equals newHeight: the smaller of the two
     * ratios keeps both sides within the limit. Rounding can differ from the exact product by one
     * pixel; filter chooses bilinear filtering in createScaledBitmap.
     */
    public static Bitmap scaleDownBitmap(Bitmap photo, float newHeight, boolean filter) {
        float ratio = Math.min(
                (float) newHeight / photo.getWidth(),
                (float) newHeight / photo.getHeight());
        int width = Math.round((float) ratio * photo.getWidth());
        int height = Math.round((float) ratio * photo.getHeight());

        return Bitmap.createScaledBitmap(photo, width, height, filter);
    }

    /**
     * GONE removes the overlay from layout completely rather than just hiding it, so it takes no
     * space while no upload runs.
     */
    public void toggleLoader(boolean add) {
        if (add) {
            loaderConstraintLayout.setVisibility(View.VISIBLE);
        } else {
            loaderConstraintLayout.setVisibility(View.GONE);
        }
    }
}
