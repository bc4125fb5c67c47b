// Stand-in for the maker's base library (not available): click callback of the ripple views.
package com.jpbrothers.base.ui;

import android.view.View;

public interface OnClickRippleListener {

    /** Called once the ripple of a click has finished. */
    void onClickRipple(View v);
}
