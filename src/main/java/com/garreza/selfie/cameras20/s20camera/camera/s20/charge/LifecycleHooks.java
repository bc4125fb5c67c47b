package com.garreza.selfie.cameras20.s20camera.camera.s20.charge;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Base class whose hooks do nothing. Subclasses override only the ones they need.
 */
public class LifecycleHooks {

    public void restoreState(Bundle savedState) {
        // empty base impl
    }

    public void attachContext(Context context) {
        // empty base impl
    }

    /** Called after the camera screen saved a picture. */
    public void onImageSaved(Activity activity) {
        // empty base impl
    }
}
