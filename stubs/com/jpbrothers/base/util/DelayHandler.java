// Stand-in for the maker's base library (not available): Handler for delayed main-thread work.
package com.jpbrothers.base.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs posted and delayed Runnables on the main thread, whichever thread creates it.
 */
public class DelayHandler extends Handler {

    public DelayHandler() {
        super(Looper.getMainLooper());
    }
}
