/*
 * Callback with two methods, onSave and onShare, that each receive a Uri.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit;

import android.net.Uri;

public interface UriListener {
    void onSave(Uri uri);

    void onShare(Uri uri);
}
