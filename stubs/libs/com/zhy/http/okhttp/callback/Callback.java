/*
 * Stand-in for the okhttputils library (com.zhy.http.okhttp), which no package registry serves.
 * Base of the request callbacks: parseNetworkResponse() runs on the network thread,
 * onError()/onResponse()/inProgress() are called on the main thread.
 */
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class Callback<T> {

    /** Turns the successful response into the result; runs on the network thread. */
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    /**
     * Download progress (0..1) of a total of total bytes. Callbacks that do not download
     * have no progress to show, so the base keeps nothing.
     */
    public void inProgress(float progress, long total, int id) {
    }

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
