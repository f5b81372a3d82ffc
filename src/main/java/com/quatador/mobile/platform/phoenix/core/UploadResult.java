/*
 * Parses an image-upload JSON reply and derives the URL of a 192-pixel variant. parse reads
 * imageUrl and size from the imageupload object and keeps the number before the x in size.
 * getResizedUrl replaces that number, where the URL has it followed by a dot, with 192.
 */
package com.quatador.mobile.platform.phoenix.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holder class for an upload result
 */
class UploadResult {
    private String url;
    private int size;

    private UploadResult(String url, int size) {
        this.url = url;
        this.size = size;
    }

    /**
     * Takes the digits before the first x, so "400x300" gives 400. A missing x raises
     * JSONException, and a non-numeric prefix raises NumberFormatException.
     */
    private static int parseSize(String size) throws JSONException {
        int endIndex = size.indexOf('x');
        if (endIndex < 0) {
            throw new JSONException("Unexpected format for size field");
        }

        return Integer.parseInt(size.substring(0, endIndex));
    }

    static UploadResult parse(String result) throws JSONException {
        JSONObject json = new JSONObject(result);
        json = json.getJSONObject("imageupload");

        String url = json.getString("imageUrl");

        String size = json.getString("size");

        return new UploadResult(url, parseSize(size));
    }

    /**
     * Example: size 400 and url a/img_400.jpg give a/img_192.jpg. The URL is returned unchanged
     * when size is already 192 or when "400." is absent or sits at index 0. Only the first
     * occurrence is replaced.
     */
    public String getResizedUrl() {
        String suffix = size + ".";
        int offset = url.indexOf(suffix);
        return 192 == size || offset <= 0 ? url
                : url.substring(0, offset) + Integer.toString(192) + "." + url.substring(offset + suffix.length());
    }
}
