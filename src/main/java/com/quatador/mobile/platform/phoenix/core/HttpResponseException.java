/*
 * Carries an HTTP status code and, optionally, the response body as an IOException, so it travels
 * along ordinary I/O error paths and is caught by IOException handlers.
 */
package com.quatador.mobile.platform.phoenix.core;

import java.io.IOException;

public class HttpResponseException extends IOException {

    private String responseBody;
    private int responseCode;

    public HttpResponseException(int code, String message, String responseBody) {
        super(message);
        this.responseBody = responseBody;
        this.responseCode = code;
    }

    /**
     * The response body stays null with this constructor, and toString then prints it as "null".
     */
    public HttpResponseException(int code, String message) {
        super(message);
        this.responseCode = code;
    }

    public final String getResponseBody() {
        return responseBody;
    }

    public final int getResponseCode() {
        return responseCode;
    }

    /**
     * Joins message, code and body; with message "Bad", code 400 and no body it yields "Bad,
     * response code: 400, response body: null", and a null message drops the leading part and its
     * comma.
     */
    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        String message = getMessage();
        if (message != null) {
            builder.append(message).append(", ");
        }
        builder.append("response code: ").append(responseCode);
        builder.append(", ").append("response body: ").
                append(responseBody != null ? responseBody : "null");
        return builder.toString();
    }
}
