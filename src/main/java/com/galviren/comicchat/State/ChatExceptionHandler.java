package com.galviren.comicchat.State;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;

/**
 * Logs the throwable's message and stack trace, then hands it on to the handler that was in place
 * before the first of these, which ends the app; the Activity argument is not stored.
 */
public class ChatExceptionHandler
        implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previous;

    public ChatExceptionHandler(Activity context) {
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        previous = installed instanceof ChatExceptionHandler ? ((ChatExceptionHandler) installed).previous : installed;
    }


    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        final String TAG = "ComixChat - UNCAUGHT";
        Log.e(TAG, e.getMessage() + Arrays.toString(e.getStackTrace()));
        e.printStackTrace();
        if (previous != null) previous.uncaughtException(thread, e);
    }
}
