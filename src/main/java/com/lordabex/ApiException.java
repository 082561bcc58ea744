package com.lordabex;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * What Api hands to Callback.onFailure. For an error answer whose body is a SendModels.ApiError,
 * the message is its message (e.g. "email") and the cause's message its first detail (e.g.
 * "taken"); without such a body the message is the status as text, e.g. "404". With no answer at
 * all (no connection) code is 0 and the cause is the exception that stopped the call. Message and
 * cause are never null.
 */
public class ApiException extends Exception {
    /** The HTTP status, or 0 when no answer came. */
    public final int code;
    /** The raw error body, or null. */
    public final String errorBody;

    public ApiException(int code, String message, Throwable cause, String errorBody) {
        super(message, cause);
        this.code = code;
        this.errorBody = errorBody;
    }

    /**
     * The body of a 403 (the company and the user it was refused for), or null for any other
     * error or a body that isn't one.
     */
    public SendModels.Error403 error403() {
        if (code != 403 || errorBody == null) {
            return null;
        }
        try {
            return new Gson().fromJson(errorBody, SendModels.Error403.class);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
