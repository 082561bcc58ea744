package com.lordabex;

import retrofit2.Response;

/**
 * Answer of one API call, always delivered on the main thread. onFailure gets a Throwable whose
 * message and cause are never null.
 */
public interface Callback<T> {
    void onResponse(Response<T> response);

    void onFailure(Throwable t);
}
