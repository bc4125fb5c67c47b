// Stand-in for the maker's base library (not available): switches the EU consent check on at app start.
package com.jpbrothers.base.eugdpr;

import android.content.Context;

public final class EUGDPRHelper {

    private EUGDPRHelper() {
    }

    /** Turns the consent check on; EugdprManager answers from then on. */
    public static void init(Context context) {
        EugdprManager.setEnabled(true);
    }
}
