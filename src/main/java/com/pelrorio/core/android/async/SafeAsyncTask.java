/*
 * Subclasses supply call() and may override the three hooks. Each execute() starts a new thread
 * that records either the result or the exception. It then posts one Runnable to the main looper,
 * which runs exactly one of onSuccess or onException and then onFinally.
 */
package com.pelrorio.core.android.async;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelrorio.core.async.IAsyncTask;

import java.util.concurrent.Callable;

/**
 * Runs call() on a background thread and delivers onSuccess or onException, then onFinally, on the
 * main thread. An exception thrown by a callback is logged, not propagated.
 */
public abstract class SafeAsyncTask<D> implements IAsyncTask<D>, Callable<D> {

    private static final String TAG = "Adman.SafeAsyncTask";

    protected void onSuccess(D data) throws Exception {
    }

    protected void onException(Exception e) throws RuntimeException {
    }

    protected void onFinally() throws RuntimeException {
    }

    @Override
    public void execute() {
        // The Handler is bound to the main looper rather than the caller's looper, so callbacks
        // reach the main thread even when execute() is called from a worker.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                D data = null;
                Exception error = null;
                try {
                    data = call();
                } catch (Exception e) {
                    error = e;
                }
                // These are copied into final locals because the posted anonymous Runnable can
                // only capture final variables.
                final D result = data;
                final Exception failure = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A null failure selects onSuccess, even when call() returned null.
                            if (failure == null)
                                onSuccess(result);
                            else
                                onException(failure);
                        } catch (Exception e) {
                            Log.e(TAG, "callback failed", e);
                        } finally {
                            onFinally();
                        }
                    }
                });
            }
        }).start();
    }
}
