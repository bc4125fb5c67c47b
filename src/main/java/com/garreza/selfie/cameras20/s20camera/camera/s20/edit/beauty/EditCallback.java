package com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty;

/**
 * Progress callbacks from an editing image view to its tool fragment.
 */
public interface EditCallback {
    /**
     * The view is ready; max and current value of its control.
     */
    void onValueChanged(int max, int value);

    void onRangeChanged(int originalMin, int originalMax, int min, int max);

    /**
     * One edit step (stroke, undo, redo) happened.
     */
    void onEditStarted();

    void onEditFinished();

    void onEditCanceled();
}
