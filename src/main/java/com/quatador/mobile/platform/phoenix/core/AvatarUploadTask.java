/*
 * Uploads a bitmap as the user's avatar on a background thread and reports the resulting image URL
 * to a callback. doInBackground builds a two-part multipart body, a centered square crop as JSON
 * plus the JPEG bytes. It posts this with the account's auth headers to the images endpoint on the
 * configured host and parses the reply with UploadResult. Failures are kept in errorCode and
 * errorMessage and a null result is returned. onPostExecute turns that into onFailure, and a reply
 * without a usable resized URL fails with code 2.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import app.util2.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;

class AvatarUploadTask extends AsyncTask<Object, Void, UploadResult> {
    /**
     * JPEG matches the image/jpeg media type and the .jpg file name used for the file part.
     */
    private static Bitmap.CompressFormat COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;

    private final Bitmap bitmap;
    private int errorCode;
    private String errorMessage;
    private AvatarUploadTask.UploadCallback callback;

    private Uri buildUploadUri(Context context, ServerConfig serverConfig) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority(serverConfig.getHost())
                .appendEncodedPath("api/v3/users/@me/images");
        ApiUriBuilder uriBuilder = new ApiUriBuilder(builder);
        return uriBuilder.buildBaseUri(context).build();
    }

    //Construct avatar img jpg file name
    private static String newFileName() {
        // The current millisecond time keeps file names distinct between uploads.
        return "avatar_" + System.currentTimeMillis() + ".jpg";
    }

    AvatarUploadTask(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    protected UploadResult doInBackground(Object... args) {
        Context context = (Context) args[0];
        String userName = (String) args[1];
        String accountKey =  args[2] instanceof ServerConfig ? (String) args[2] : "";
        AccountSession accountSession = (AccountSession) AuthManager.getInstance(context).getAccountByUsername(userName);
        callback = (AvatarUploadTask.UploadCallback) args[2];
        final AccountHttpClient api = AccountHttpClient.getInstance(context);

        try {
            List<AccountHttpClient.MultipartPart> params = new ArrayList<>();
            params.add(new AccountHttpClient.MultipartPart("image_post_body", buildCropJson(bitmap.getWidth(), bitmap.getHeight())));
            params.add(new AccountHttpClient.MultipartPart("image_file", newFileName(), RequestBody.create(MediaType.parse("image/jpeg"), compressBitmap(bitmap))));
            Map<String, String> headers = accountSession.getAuthHeaders(context);
            ServerConfig serverConfig = InstanceCache.INSTANCE.getOrCreate(context, accountKey);
            Uri uploadUri = buildUploadUri(context, serverConfig);
            String result = api.postMultipart(context, uploadUri, headers, params);
            return UploadResult.parse(result);
        } catch (HttpResponseException e) {
            // HTTP failures keep the server's status code, while JSON and compression failures
            // below use code 1.
            errorCode = e.getResponseCode();
            errorMessage = e.getMessage();
        } catch (JSONException | IOException e) {
            errorCode = 1;
            errorMessage = e.getMessage();
        }

        return null;
    }

    /**
     * Finds the largest centered square. For 400x300, size is 300, which gives cropx 50, cropy 0,
     * cropw 300 and croph 300.
     */
    String buildCropJson(int width, int height) {
        int size = width < height ? width : height;
        return String.format("{\"cropx\":%s,\"cropy\":%s,\"cropw\":%s,\"croph\":%s}",
                (width - size) / 2, (height - size) / 2, size, size);
    }

    byte[] compressBitmap(Bitmap bitmap) throws IOException {
        // A failed compress becomes an IOException, so doInBackground reports it as code 1.
        final int quality = 100;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        if (!bitmap.compress(COMPRESS_FORMAT, quality, outputStream)) {
            throw new IOException("Unable to compress bitmap");
        }
        return outputStream.toByteArray();
    }

    @Override
    protected void onPostExecute(UploadResult result) {
        // Runs on the main thread, so the callback is invoked there.
        if (result != null) {
            String url = result.getResizedUrl();
            if (!Utils.isNullOrBlankOrNullText(url)) {
                callback.onSuccess(url);
            } else {
                callback.onFailure(2, "ImageUrl is empty");
            }
        } else {
            callback.onFailure(errorCode, errorMessage);
        }
    }


    interface UploadCallback {
        void onSuccess(String imageUrl);

        void onFailure(int statusCode, String message);
    }
}
