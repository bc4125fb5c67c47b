// Stand-in for the maker's base library (not available): Handler bound to the main looper.
package com.jpbrothers.base.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler that always runs on the main thread, whichever thread creates it. Subclasses
 * override handleMessage.
 */
public class SafeHandler extends Handler {

    public SafeHandler() {
        super(Looper.getMainLooper());
    }
}
