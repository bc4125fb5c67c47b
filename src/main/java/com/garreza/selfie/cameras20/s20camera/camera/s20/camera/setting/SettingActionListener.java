package com.garreza.selfie.cameras20.s20camera.camera.s20.camera.setting;

/**
 * Actions the settings panel asks of its host activity.
 */
public interface SettingActionListener {

    /** The "start at camera" toggle changed. */
    void changeStartActivity(boolean startAtCamera);

    /** The "show result after capture" toggle changed. */
    void changeShowResult();

    default void sendAdvertisementMail() {
    }

    default void onSavePathChanged(String path) {
    }
}
