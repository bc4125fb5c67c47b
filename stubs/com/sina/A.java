// Stand-in for an outside SDK (not available): the start call only logs.
package com.sina;

import android.app.Activity;
import android.util.Log;

public class A {

    public static void f(Activity activity) {
        Log.d("A", "start " + (activity != null ? activity.getClass().getSimpleName() : "null"));
    }
}
