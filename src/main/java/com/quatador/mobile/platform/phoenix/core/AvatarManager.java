/*
 * Builds the intents for taking, picking and cropping an avatar photo, and loads the chosen image
 * into a square bitmap off the main thread. Capture and crop write into timestamped files in the
 * cache directory. Other apps reach those files as FileProvider content URIs, with read and write
 * grants. pendingUri links createCaptureIntent to resolveResultUri, which falls back to it when
 * the returned intent carries no image URI. deleteTempFiles removes both files afterwards.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import app.util2.Utils;

import java.io.File;

class AvatarManager {

    /**
     * Built from the package name; FileProvider.getUriForFile throws IllegalArgumentException if
     * no provider with this authority is declared.
     */
    private String authority;

    private File cacheDir;
    /**
     * Read once from an integer resource in the constructor.
     */
    int outputSize;
    File captureFile;
    File cropFile;

    // used for pick and capture photo intent (not crop)
    private Uri pendingUri;

    interface AvatarCallback {
        void onSuccess(@NonNull Bitmap bitmap);
        void onFailure();
        void onStart();
        void onCancel();
    }

    /**
     * Reads the image at sourceUri on a worker thread and, unless skipResize is set, crops it to a
     * square of targetSize; the result reaches the callback on the main thread.
     */
    static class BitmapLoadTask extends AsyncTask<Context, Void, Bitmap> {

        AvatarCallback callback;
        boolean skipResize;
        Uri sourceUri;
        int targetSize;

        BitmapLoadTask(AvatarCallback callback, boolean skipResize, Uri sourceUri, int targetSize) {
            this.callback = callback;
            this.skipResize = skipResize;
            this.sourceUri = sourceUri;
            this.targetSize = targetSize;
        }

        @Override
        protected Bitmap doInBackground(Context... contexts) {
            Bitmap bitmap = null;
            Context context = contexts[0];
            BitmapUtil util = BitmapUtil.getInstance();
            // Any exception, including a failed decode, is logged and leaves the bitmap null,
            // which onPostExecute reports as onFailure.
            try {
                bitmap = util.loadBitmapFromUri(context, sourceUri);
                if (bitmap != null && !skipResize) {
                    bitmap = util.cropToSquare(bitmap, targetSize);
                }
            } catch (Exception e) {
                Log.e("AvatarManager", "IOException while extracting bitmap image." + e.getLocalizedMessage());
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (callback != null) {
                if (bitmap != null) {
                    callback.onSuccess(bitmap);
                } else {
                    callback.onFailure();
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (callback != null) {
                callback.onCancel();
            }
        }
    }

    AvatarManager(@NonNull Context context) {
        this.authority = context.getPackageName() + ".account.file.provider";
        this.cacheDir = context.getExternalCacheDir();
        // getExternalCacheDir returns null when shared storage is unavailable, so temporary files
        // go to the internal cache instead.
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        this.outputSize = context.getResources().getInteger(ResourceIds.avatarOutputSize);
    }

    private void applyCropExtras(Intent intent) {
        intent.putExtra("crop", "true");
        intent.putExtra("return-data", false);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
    }

    private void attachOutputUri(Intent intent, Uri target) {
        intent.putExtra(MediaStore.EXTRA_OUTPUT, target);
        // The grant flags only cover URIs held in the intent's data and ClipData, so setting
        // ClipData lets the receiving app write to the EXTRA_OUTPUT URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, target));
    }

    private Uri toContentUri(Context context, File file) {
        return FileProvider.getUriForFile(context, authority, file);
    }

    /**
     * Deletion results are ignored, and files that were never created or are already gone are
     * skipped.
     */
    void deleteTempFiles() {
        if (captureFile != null && captureFile.exists()) {
            captureFile.delete();
        }

        if (cropFile != null && cropFile.exists()) {
            cropFile.delete();
        }
    }

    /**
     * The data URI is the default. It is replaced by the action string parsed as a URI when that
     * string is not blank, and by pendingUri when both are empty. For example, a camera result
     * with a null intent yields the capture file's URI.
     */
    Uri resolveResultUri(Intent data) {
        Uri uri = data != null ? data.getData() : null;
        if (data != null && !Utils.isNullOrBlankOrNullText(data.getAction())) {
            uri = Uri.parse(data.getAction());
        }
        if (Utils.isEmptyUri(uri) && !Utils.isEmptyUri(pendingUri)) {
            uri = pendingUri;
        }
        return uri;
    }

    Intent createCaptureIntent(Context context) {
        // The millisecond timestamp gives each capture its own file name, so an earlier capture
        // file is not overwritten.
        captureFile = new File(cacheDir, "tmp_avatar_" + System.currentTimeMillis() + ".jpg");

        // Kept so resolveResultUri can recover the photo when the camera returns no URI.
        Uri uri = pendingUri = toContentUri(context, captureFile);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        attachOutputUri(cameraIntent, uri);
        return cameraIntent;
    }

    Intent createCropIntent(Context context, Uri imageUri) {
        cropFile = new File(cacheDir, "tmp_crop_avatar_" + System.currentTimeMillis() + ".jpg");

        Uri cropUri = toContentUri(context, cropFile);

        // Asks for a 1:1 crop written into cropFile instead of bitmap data returned in the result
        // intent.
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(imageUri, "image/*");
        attachOutputUri(cropIntent, cropUri);
        applyCropExtras(cropIntent);
        return cropIntent;
    }

    Intent createPickIntent() {
        Intent pickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pickIntent.setType("image/*");
        attachOutputUri(pickIntent, pendingUri);
        return pickIntent;
    }

}
