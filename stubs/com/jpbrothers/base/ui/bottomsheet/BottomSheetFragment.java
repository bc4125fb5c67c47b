// Stand-in for the maker's base library (not available): fragment whose view is shown as the sheet of a BottomSheetLayout.
package com.jpbrothers.base.ui.bottomsheet;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

/**
 * attach(ft, id) adds the fragment without a container and commits the transaction; once it has started, its view is shown as
 * the sheet of the BottomSheetLayout with that id in the activity. When the sheet goes (a tap on
 * the dimmed content, dismissSheet), the fragment removes itself. dismiss() removes both at once.
 */
public class BottomSheetFragment extends Fragment {

    private int bottomSheetLayoutId = View.NO_ID;
    private BottomSheetLayout bottomSheetLayout;

    public void attach(FragmentTransaction transaction, int bottomSheetLayoutId) {
        this.bottomSheetLayoutId = bottomSheetLayoutId;
        transaction.add(this, String.valueOf(bottomSheetLayoutId)).commitAllowingStateLoss();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (bottomSheetLayout == null && getActivity() != null && getView() != null) {
            View found = getActivity().findViewById(bottomSheetLayoutId);
            if (found instanceof BottomSheetLayout) {
                bottomSheetLayout = (BottomSheetLayout) found;
                bottomSheetLayout.showWithSheetView(getView(), sheet -> onSheetGone());
            }
        }
    }

    private void onSheetGone() {
        bottomSheetLayout = null;
        removeSelf();
    }

    /** Slides the sheet out; the fragment goes once it has. */
    public void dismissSheet() {
        if (bottomSheetLayout != null) {
            bottomSheetLayout.dismissSheet();
        } else {
            removeSelf();
        }
    }

    /** Removes the sheet and the fragment at once. */
    public void dismiss() {
        if (bottomSheetLayout != null) {
            // The sheet reports its removal, and onSheetGone removes the fragment.
            bottomSheetLayout.removeSheetNow();
        } else {
            removeSelf();
        }
    }

    @Override
    public void onDestroyView() {
        // Removed some other way: the sheet goes with the view.
        if (bottomSheetLayout != null) {
            bottomSheetLayout.removeSheetNow();
        }
        super.onDestroyView();
    }

    private void removeSelf() {
        FragmentManager fm = getFragmentManager();
        if (fm != null && isAdded() && !isRemoving()) {
            fm.beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
