package com.galviren.comicchat.State;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;

/**
 * Only logs the throwable's message and stack trace; the Activity argument is not stored.
 */
public class ChatExceptionHandler
        implements Thread.UncaughtExceptionHandler {

    public ChatExceptionHandler(Activity context) {

    }


    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        final String TAG = "ComixChat - UNCAUGHT";
        Log.e(TAG, e.getMessage() + Arrays.toString(e.getStackTrace()));
        e.printStackTrace();
    }
}
