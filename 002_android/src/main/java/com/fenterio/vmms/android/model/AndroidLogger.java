/*
 * Implements Logger on android.util.Log, tagging every message with the Logger interface's simple
 * name, and reports the app's cache directory as the log directory.
 */
package com.fenterio.vmms.android.model;

import android.content.Context;
import android.util.Log;

import com.fenterio.vmms.util.logging.Logger;

import java.io.File;

public class AndroidLogger implements Logger {
    private final Context context;
    private static final String TAG = Logger.class.getSimpleName();

    public AndroidLogger(Context context){
        this.context = context;
    }

    @Override
    public String getLogsDirectory() {
        File cacheDir = context.getCacheDir();
        return cacheDir.getAbsolutePath();
    }

    @Override
    public void logError(String msg, Exception exception) {
        Log.e(TAG, msg, exception);
    }

    @Override
    public void logDebug(String msg) { Log.d(TAG, msg); }
}
