// Stand-in for Google Play services' PendingResult: runs its request on a thread of its own and hands the
// result to the callback on the main thread, or waits for it in await.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class PendingResult<R> {
    private final Callable<R> request;

    public PendingResult(Callable<R> request) {
        this.request = request;
    }

    public R await(long time, TimeUnit unit) {
        try {
            return request.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void setResultCallback(final ResultCallback<R> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                final R result = await(0, TimeUnit.SECONDS);
                main.post(new Runnable() {
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        }).start();
    }
}
