// Stand-in for the maker's "similar" background service (not available): start and stop only keep a running flag.
package com.joeware.camerapi;

import android.content.Context;
import android.util.Log;

public class CameraApi {

    private static volatile boolean running;

    public static void start(Context context) {
        running = true;
        Log.d("CameraApi", "start");
    }

    public static void stop(Context context) {
        running = false;
        Log.d("CameraApi", "stop");
    }

    public static boolean isRunning(Context context) {
        return running;
    }
}
