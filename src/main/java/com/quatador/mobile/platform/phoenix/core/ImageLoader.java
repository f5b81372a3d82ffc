/*
 * Fetches an image over HTTP with OkHttp and hands the decoded Bitmap to a callback on the main
 * thread; load uses this to show the image as a rounded drawable in an ImageView. loadBitmap
 * enqueues the request on the client's own threads. Every response or failure ends in deliver,
 * which posts to the main looper, and a null bitmap stands for any failure. A blank or unparseable
 * URL sends no request and never calls back.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import app.util2.Utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads images over HTTP and sets them on an {@code ImageView}.
 */

public class ImageLoader {

    private static String TAG = "ImageLoader";

    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

    /**
     * Every request outcome in loadBitmap goes through here, so callbacks run on the main thread
     * even though OkHttp reports on a background thread.
     */
    static void deliver(Bitmap bitmap, BitmapCallback callback) {
        postToMainThread(bitmap, callback);
    }

    private static void setBitmap(ImageView imageView, Context context, Bitmap bitmap) {
        // A null bitmap from a failed load leaves whatever the view already shows.
        if (bitmap != null) {
           Drawable roundDrawable = BitmapUtil.getInstance().createRoundedDrawable(context, bitmap);
            imageView.setImageDrawable(roundDrawable);
        }
    }

    private static void notifyCallback(BitmapCallback callback, Bitmap bmp) {
        callback.onBitmapLoaded(bmp);
    }

    static void loadBitmap(final OkHttpClient httpClient, final String avatarUrl,
                            final BitmapCallback callback) {
        // Null, blank text, or a URL HttpUrl cannot parse ends the call silently; the callback is
        // not invoked in these cases.
        if (!Utils.isNullOrBlankOrNullText(avatarUrl)) {
            final HttpUrl url = HttpUrl.parse(avatarUrl);
            if (url != null) {
                final Request request = new Request.Builder().url(avatarUrl).build();
                Call call = httpClient.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        deliver(null, callback);
                        Log.e(getTag(), "Image load failed");
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        Bitmap bitmap = null;
                        if (response != null) {
                            if (response.isSuccessful()) {
                                try {
                                    // decodeStream returns null for bytes it cannot decode, and
                                    // that null is delivered just like the other failures.
                                    bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                                    deliver(bitmap, callback);
                                } catch (Exception e) {
                                    deliver(null, callback);
                                    Log.e(getTag(), e.getMessage());
                                } finally {
                                    // The body is closed in finally so the connection is released
                                    // whether decoding succeeds or throws.
                                    response.body().close();
                                }
                            } else {
                                response.body().close();
                                deliver(null, callback);
                                Log.e(getTag(), "Image load failed");
                            }
                        } else {
                            deliver(null, callback);
                            Log.e(getTag(), "Failed to get network response");
                        }
                    }
                });
            }
        }
    }

    /**
     * Loads the image at {@code avatarUrl} into the {@code ImageView}.
     *
     * @param httpClient the httpClient.
     * @param context the context.
     * @param avatarUrl the avatar url.
     * @param imageView the imageView associated.
     * @throws NullPointerException if {@code imageView} is null
     */
    public static void load(final OkHttpClient httpClient, final Context context,
                            final String avatarUrl, final ImageView imageView) {
        if (imageView == null) {
            throw new NullPointerException("ImageView should not be null");
        }
        // The lambda captures the view and context, so setBitmap later runs on the main thread
        // against the same view.
        loadBitmap(httpClient, avatarUrl, bmp -> setBitmap(imageView, context, bmp));
    }

    private static void postToMainThread(@Nullable final Bitmap bitmap, final BitmapCallback callback) {
        // A new Handler on the main looper posts the callback, so it runs after the current
        // main-thread work rather than inline.
        new Handler(Looper.getMainLooper()).post(() -> notifyCallback(callback, bitmap));
    }

    static String getTag() {
        return TAG;
    }
}
