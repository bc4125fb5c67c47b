/*
 * Shows a finished shot and forwards taps on its image and buttons to a LandingListener, together
 * with the picture paths derived from the save time. The bitmap can arrive before or after the
 * view is built: setResultBitmap shows it at once if the view exists, otherwise init applies it.
 * The fragment owns that bitmap and recycles it when its view is destroyed.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyFragment;

/**
 * The older result screen: the shot, scaled down, with ad, delete, share and open-album actions.
 * CameraActivity closes it by itself after 3 s.
 */
public class FragmentLandingOld extends CandyFragment {

    public static final String TAG = "FragmentLandingOld";

    /**
     * Names both saved files; only newInstance sets it, so a fragment built any other way uses 0.
     */
    private long saveTime;
    private Bitmap resultBitmap;
    private FragmentLanding.LandingListener listener;
    private ImageView resultView;

    public static FragmentLandingOld newInstance(long saveTime) {
        FragmentLandingOld fragment = new FragmentLandingOld();
        fragment.saveTime = saveTime;
        return fragment;
    }

    public void setResultBitmap(Bitmap resultBitmap) {
        this.resultBitmap = resultBitmap;
        // resultView stays null until findViews runs; in that case init shows the stored bitmap
        // later.
        if (resultView != null) {
            resultView.setImageBitmap(resultBitmap);
        }
    }

    public void setListener(FragmentLanding.LandingListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_landing_old;
    }

    @Override
    protected void findViews(View rootView) {
        resultView = rootView.findViewById(R.id.tev_image);
        resultView.setOnClickListener(this);
        rootView.findViewById(R.id.btn_ad).setOnClickListener(this);
        rootView.findViewById(R.id.btn_delete).setOnClickListener(this);
        rootView.findViewById(R.id.btn_share).setOnClickListener(this);
    }

    @Override
    protected void init() {
        // Skips a bitmap that was already recycled before the view was built.
        if (resultBitmap != null && !resultBitmap.isRecycled()) {
            resultView.setImageBitmap(resultBitmap);
        }
    }

    /**
     * Every action reports the saved picture's path and its original's, both named by the save
     * time.
     */
    @Override
    protected void onClickView(View view) {
        super.onClickView(view);
        if (listener != null) {
            // A tap on the picture itself counts as an action too, and its view id is passed on
            // like a button's.
            listener.onClickView(view.getId(), CameraUtils.getImagePath(saveTime), CameraUtils.getSecondImagePath(saveTime));
        }
    }

    @Override
    public void onDestroyView() {
        // The view is cleared first so it never draws the bitmap after it is recycled below;
        // callers must not use the bitmap after this.
        if (resultView != null) {
            resultView.setImageBitmap(null);
        }
        if (resultBitmap != null && !resultBitmap.isRecycled()) {
            resultBitmap.recycle();
        }
        resultBitmap = null;
        super.onDestroyView();
    }
}
