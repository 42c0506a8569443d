/*
 * Stand-in for uCrop's UCropFragment (uCrop is served by no registry here): shows the source image
 * cut to the requested aspect ratio (centred, turned upright by its EXIF orientation), and on
 * cropAndSaveImage writes that cut, scaled down to the largest result size, to the output Uri in
 * the requested format and quality, then reports the result to its host. No crop gestures.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropFragment extends Fragment {
    public static final String TAG = "UCropFragment";
    private static final int PREVIEW_SIZE = 1024;

    private UCropFragmentCallback callback;

    public static UCropFragment newInstance(Bundle uCrop) {
        UCropFragment fragment = new UCropFragment();
        fragment.setArguments(uCrop);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that is not a UCropFragmentCallback gives a ClassCastException here, whereas
        // uCrop throws an IllegalArgumentException.
        callback = getParentFragment() instanceof UCropFragmentCallback
                ? (UCropFragmentCallback) getParentFragment() : (UCropFragmentCallback) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView preview = new ImageView(inflater.getContext());
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setBackgroundColor(Color.BLACK);
        try {
            preview.setImageBitmap(cut(PREVIEW_SIZE, PREVIEW_SIZE));
        } catch (IOException | RuntimeException e) {
            // nothing to show; cropAndSaveImage reports the error
        }
        return preview;
    }

    public void cropAndSaveImage() {
        Bundle args = requireArguments();
        Uri output = args.getParcelable(UCrop.EXTRA_OUTPUT_URI);
        callback.loadingProgress(true);
        UCropResult result;
        try {
            // Decoding and writing run on the calling thread, and the callback comes before this
            // method returns, whereas uCrop crops in a background task and reports later.
            Bitmap bitmap = cut(args.getInt(UCrop.EXTRA_MAX_SIZE_X, 0), args.getInt(UCrop.EXTRA_MAX_SIZE_Y, 0));
            Bitmap.CompressFormat format = Bitmap.CompressFormat.valueOf(args.getString(UCrop.EXTRA_COMPRESSION_FORMAT, "JPEG"));
            try (OutputStream out = "file".equals(output.getScheme())
                    ? new FileOutputStream(output.getPath()) : requireContext().getContentResolver().openOutputStream(output)) {
                if (out == null || !bitmap.compress(format, args.getInt(UCrop.EXTRA_COMPRESSION_QUALITY, 90), out)) {
                    throw new IOException("Cannot write " + output);
                }
            }
            // Only the output Uri is returned, whereas uCrop's result also carries the crop's
            // aspect ratio, size and offset.
            result = new UCropResult(Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        } catch (IOException | RuntimeException e) {
            result = new UCropResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        }
        callback.loadingProgress(false);
        callback.onCropFinish(result);
    }

    /** The upright source cut to the aspect ratio and fitted into maxWidth x maxHeight (0: any). */
    private Bitmap cut(int maxWidth, int maxHeight) throws IOException {
        Bundle args = requireArguments();
        Uri input = args.getParcelable(UCrop.EXTRA_INPUT_URI);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = open(input)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        // halve while the source stays at least twice the limit
        options.inSampleSize = 1;
        while (maxWidth > 0 && maxHeight > 0 && options.outWidth / (options.inSampleSize * 2) >= maxWidth
                && options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap;
        try (InputStream in = open(input)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) throw new IOException("Cannot decode " + input);
        int degrees;
        try (InputStream in = open(input)) {
            degrees = new ExifInterface(in).getRotationDegrees();
        }
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        float ratioX = args.getFloat(UCrop.EXTRA_ASPECT_RATIO_X, 0), ratioY = args.getFloat(UCrop.EXTRA_ASPECT_RATIO_Y, 0);
        if (ratioX > 0 && ratioY > 0) {
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            int cutWidth = Math.min(width, Math.round(height * ratioX / ratioY));
            int cutHeight = Math.min(height, Math.round(cutWidth * ratioY / ratioX));
            bitmap = Bitmap.createBitmap(bitmap, (width - cutWidth) / 2, (height - cutHeight) / 2, cutWidth, cutHeight);
        }
        if (maxWidth > 0 && maxHeight > 0 && (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight)) {
            float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        return bitmap;
    }

    private InputStream open(Uri uri) throws IOException {
        return "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
                : requireContext().getContentResolver().openInputStream(uri);
    }

    public static class UCropResult {
        public int mResultCode;
        public Intent mResultData;

        public UCropResult(int resultCode, Intent data) {
            mResultCode = resultCode;
            mResultData = data;
        }
    }
}
