/*
 * Common contract for ad adapters that AdManager stores by id, prepares and destroys.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.a.a;

import android.content.Context;

public interface AdAdapter
{
    String getUnitId();

    void prepare( Context context );

    void destroy();
}
