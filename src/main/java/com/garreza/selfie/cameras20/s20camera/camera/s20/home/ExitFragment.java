package com.garreza.selfie.cameras20.s20camera.camera.s20.home;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.AdManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyFragment;

/**
 * Exit panel shown by the first back press on the home screen. Its exit button runs onExit; its
 * cancel button and a tap outside the card remove the panel. A second back press is handled by
 * HomeActivity, which leaves the app.
 */
public class ExitFragment extends CandyFragment {

    public static final String TAG = "ExitFragment";

    private Runnable onExit;
    private FrameLayout adContainer;

    public static ExitFragment newInstance(Runnable onExit) {
        ExitFragment fragment = new ExitFragment();
        fragment.onExit = onExit;
        return fragment;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_exit;
    }

    @Override
    protected void findViews(View view) {
        view.findViewById(R.id.btn_exit).setOnClickListener(this);
        view.findViewById(R.id.btn_exit_cancel).setOnClickListener(this);
        view.findViewById(R.id.layout_exit).setOnClickListener(this);
        adContainer = view.findViewById(R.id.frame_exit_ad);
    }

    @Override
    protected void init() {
        View ad = AdManager.getInstance().getAdView(getContext(), "place_home_menu");
        if (ad != null && adContainer != null) {
            ViewParent parent = ad.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(ad);
            }
            adContainer.addView(ad);
        }
    }

    @Override
    protected void onClickView(View v) {
        int id = v.getId();
        if (id == R.id.btn_exit) {
            if (onExit != null) {
                onExit.run();
            }
        } else if (id == R.id.btn_exit_cancel || id == R.id.layout_exit) {
            remove();
        }
    }
}
