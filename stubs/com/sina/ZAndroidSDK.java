// Stand-in for an outside SDK (not available): init only logs.
package com.sina;

import android.app.Activity;
import android.util.Log;

public class ZAndroidSDK {

    public static void init(Activity activity) {
        Log.d("ZAndroidSDK", "init " + (activity != null ? activity.getClass().getSimpleName() : "null"));
    }
}
