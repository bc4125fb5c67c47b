package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import android.view.View;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyFragment;

/**
 * Notice shown over the camera when the front "flash" (screen light) is turned on. "Don't show
 * again" clears the front_flash_noti preference; either button closes it through the dismiss
 * listener.
 */
public class FrontFlashNotiFragment extends CandyFragment {
    private View.OnClickListener dismissListener;

    public static FrontFlashNotiFragment newInstance() {
        return new FrontFlashNotiFragment();
    }

    public void setDismissListener(View.OnClickListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_front_flash_noti;
    }

    @Override
    protected void findViews(View root) {
        root.findViewById(R.id.btn_front_flash_ok).setOnClickListener(this);
        root.findViewById(R.id.btn_front_flash_never).setOnClickListener(this);
        // Touches on the notice do not reach the camera preview below it.
        root.setOnClickListener(this);
    }

    @Override
    protected void onClickView(View v) {
        if (v.getId() == R.id.btn_front_flash_never && getPref() != null) {
            getPref().edit().putBoolean("front_flash_noti", false).apply();
        }
        if (v.getId() == R.id.btn_front_flash_ok || v.getId() == R.id.btn_front_flash_never) {
            if (dismissListener != null) {
                dismissListener.onClick(v);
            } else {
                remove();
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        remove();
        return true;
    }
}
