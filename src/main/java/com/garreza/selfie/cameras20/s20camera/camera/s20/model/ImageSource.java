/*
 * Holder with public fields that pairs a Uri with an int type.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.model;

import android.net.Uri;

public class ImageSource {

    public Uri uri;
    public int type;

}
