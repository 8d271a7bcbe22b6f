/*
 * Stand-in for the okhttputils library (com.zhy.http.okhttp), which no package registry serves.
 * A built request: per-call timeouts, a synchronous execute() and an asynchronous
 * execute(callback) whose results reach the callback on the Android main thread.
 */
package com.zhy.http.okhttp.request;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RequestCall {

    private final Request request;
    private long connTimeOut;
    private long readTimeOut;
    private long writeTimeOut;

    public RequestCall(Request request) {
        this.request = request;
    }

    public RequestCall connTimeOut(long connTimeOut) {
        this.connTimeOut = connTimeOut;
        return this;
    }

    public RequestCall readTimeOut(long readTimeOut) {
        this.readTimeOut = readTimeOut;
        return this;
    }

    public RequestCall writeTimeOut(long writeTimeOut) {
        this.writeTimeOut = writeTimeOut;
        return this;
    }

    private Call buildCall() {
        OkHttpClient client = OkHttpUtils.getInstance().getOkHttpClient();
        if (connTimeOut > 0 || readTimeOut > 0 || writeTimeOut > 0) {
            OkHttpClient.Builder builder = client.newBuilder();
            if (connTimeOut > 0) {
                builder.connectTimeout(connTimeOut, TimeUnit.MILLISECONDS);
            }
            if (readTimeOut > 0) {
                builder.readTimeout(readTimeOut, TimeUnit.MILLISECONDS);
            }
            if (writeTimeOut > 0) {
                builder.writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS);
            }
            client = builder.build();
        }
        return client.newCall(request);
    }

    /** Runs the request on the calling thread. */
    public Response execute() throws IOException {
        return buildCall().execute();
    }

    /** Runs the request in the background; the callback is called on the main thread. */
    public <T> void execute(final Callback<T> callback) {
        // The id handed to every callback method is always 0 here, whereas the real library passes
        // the id set on the request builder; these builders have no way to set one.
        final int id = 0;
        // Unlike the real library, nothing calls onBefore or onAfter around the request, and a
        // null callback is not swapped for a default one.
        buildCall().enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                sendFail(callback, call, e, id);
            }

            @Override
            public void onResponse(final Call call, Response response) {
                try {
                    if (call.isCanceled()) {
                        sendFail(callback, call, new IOException("Canceled!"), id);
                        return;
                    }
                    if (!response.isSuccessful()) {
                        sendFail(callback, call, new IOException("request failed , response's code is : " + response.code()), id);
                        return;
                    }
                    final T result = callback.parseNetworkResponse(response, id);
                    OkHttpUtils.getInstance().deliver(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(result, id);
                        }
                    });
                } catch (Exception e) {
                    sendFail(callback, call, e, id);
                } finally {
                    response.close();
                }
            }
        });
    }

    private static <T> void sendFail(final Callback<T> callback, final Call call, final Exception e, final int id) {
        OkHttpUtils.getInstance().deliver(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, e, id);
            }
        });
    }
}
