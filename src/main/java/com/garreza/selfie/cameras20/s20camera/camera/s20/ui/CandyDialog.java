package com.garreza.selfie.cameras20.s20camera.camera.s20.ui;

import android.content.Context;

import com.jpbrothers.base.ui.BaseDialog;

/**
 * The app's dialog: BaseDialog with the app's custom types. Subclasses place a child layout
 * through getChideLayoutRes and size it in onInitLayout / resizeLayout.
 */
public class CandyDialog extends BaseDialog {

    /** Kinds of custom dialog, passed to setCustomType as their names. */
    public enum CustomType {
        CANDY_INDUCE,
        FACE_DETECT_FAILED
    }

    public CandyDialog(Context context) {
        super(context);
    }

    /** A dialog that the back key may or may not cancel. */
    public CandyDialog(Context context, boolean cancelable) {
        super(context);
        setCancelable(cancelable);
    }

    public CandyDialog(Context context, CharSequence message, DialogResultListener listener) {
        super(context, message, listener);
    }

    public CandyDialog(Context context, CharSequence title, CharSequence message, DialogResultListener listener) {
        super(context, title, message, listener);
    }
}
