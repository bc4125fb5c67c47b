/*
 * Base editing screen that asks for confirmation before leaving and gives subclasses empty hooks
 * to fill. showExitDialog builds a custom-layout dialog. Its positive answer runs onExitConfirmed
 * and then dismisses, while the negative answer only dismisses. finishEditing forwards to
 * onFinishEditing, and onBackPressed reports the backLocked flag to its caller. The hooks and
 * lifecycle overrides here do nothing and getLayoutRes returns 0, so subclasses supply the real
 * behaviour.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit;

import android.view.View;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.CandyDialog;
import com.jpbrothers.base.ui.BaseDialog;
import com.jpbrothers.base.ui.ScaleImageView;

public class EditFragment extends CandyFragment {

    protected ScaleImageView imageView;
    protected ScaleImageView bottomBar;
    /**
     * Starts false; a subclass sets it to make onBackPressed return true.
     */
    protected boolean backLocked = false;

    protected void showExitDialog() {
        String title = getString(R.string.are_you_sure);
        CandyDialog dialog = new CandyDialog(getContext(), title, new BaseDialog.DialogResultListener() {
            @Override
            public void onResultPositive(BaseDialog dialog) {
                onExitConfirmed();
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onResultNegative(BaseDialog dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }) {

            @Override
            protected void onInitLayout() {
                super.onInitLayout();
                // Collapses the soft-key spacer to zero height and sizes the dialog body to the
                // bottom menu height plus its extra height, e.g. 120 + 30 gives 150.
                View dummy = findViewById(R.id.dummy_softkey);
                if (dummy != null) {
                    dummy.getLayoutParams().height = 0;
                }

                if (ly_dialog != null) {
                    ly_dialog.getLayoutParams().height = CameraConfig.bottomMenuHeight + CameraConfig.bottomExtraHeight;
                }
            }

            @Override
            protected int getChideLayoutRes() {
                return R.layout.custom_dialog_candy_edit;
            }
        };

        dialog.setDialogType(BaseDialog.DialogType.CUSTOM);
        dialog.setCustomType(CandyDialog.CustomType.CANDY_INDUCE.toString());
        dialog.show();
    }

    @Override
    public boolean onBackPressed() {
        // Returns the flag unchanged: true while backLocked is set, false otherwise.
        if (backLocked) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only forwards to the onFinishEditing hook, which does nothing unless overridden.
     */
    protected void finishEditing() {
        onFinishEditing();
    }

    protected void onExitConfirmed() {

    }

    protected void onFinishEditing() {

    }

    @Override
    protected void init() {

    }

    @Override
    protected void findViews(View parent) {

    }

    @Override
    protected int getLayoutRes() {
        return 0;
    }
}
