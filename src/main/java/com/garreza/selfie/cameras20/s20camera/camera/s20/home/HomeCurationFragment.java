/*
 * A header fragment whose four buttons route to the listener passed to newInstance: three of them
 * pick fixed item ids and the fourth animates the header away. close runs the exit animation first
 * and only at its end calls detachFragment and then onClosed, so the host hears of the close after
 * the detach.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.home;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyFragment;

/**
 * Curation header of the home screen: a few picked entries (the banner filter download, the filter
 * editor and a beauty feature) and a close button. close() removes the header and reports
 * onClosed.
 */
public class HomeCurationFragment extends CandyFragment {

    public interface HomeCurationListener {
        void onItemSelected(String itemId);

        void onClosed();
    }

    /**
     * Set only through newInstance; when it is null the item buttons do nothing, while close still
     * works.
     */
    private HomeCurationListener listener;

    public static HomeCurationFragment newInstance(HomeCurationListener listener) {
        HomeCurationFragment fragment = new HomeCurationFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_home_curation;
    }

    @Override
    protected void findViews(View view) {
        view.findViewById(R.id.btn_curation_filter_download).setOnClickListener(this);
        view.findViewById(R.id.btn_curation_edit_filter).setOnClickListener(this);
        view.findViewById(R.id.btn_curation_beauty).setOnClickListener(this);
        view.findViewById(R.id.btn_curation_close).setOnClickListener(this);
    }

    @Override
    protected void onClickView(View v) {
        int id = v.getId();
        if (id == R.id.btn_curation_close) {
            close();
        } else if (listener != null) {
            if (id == R.id.btn_curation_filter_download) {
                listener.onItemSelected(ItemIds.ITEM_FEATURE_FILTER_DOWNLOAD);
            } else if (id == R.id.btn_curation_edit_filter) {
                listener.onItemSelected(ItemIds.ITEM_EDIT_FILTER);
            } else if (id == R.id.btn_curation_beauty) {
                // A menu name rather than a constant; ItemIds.toNavigationId maps it to 101.
                listener.onItemSelected("Auto Beauty");
            }
        }
    }

    /** Fades the header out, removes it and reports onClosed. */
    public void close() {
        exitAnim(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Detaches only after the fade ends, so the fade is not cut short.
                detachFragment();
                if (listener != null) {
                    listener.onClosed();
                }
            }
        });
    }
}
