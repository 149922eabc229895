package com.pelrorio.core.android;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs code on the main thread: at once when already there, otherwise posted.
 */
public class UiThread {

    public static void run(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            new Handler(Looper.getMainLooper()).post(runnable);
    }
}
