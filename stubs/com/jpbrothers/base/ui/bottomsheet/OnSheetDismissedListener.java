// Stand-in for the maker's base library (not available): callback when a bottom sheet has gone.
package com.jpbrothers.base.ui.bottomsheet;

public interface OnSheetDismissedListener {

    void onDismissed(BottomSheetLayout bottomSheetLayout);
}
