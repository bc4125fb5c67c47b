/*
 * Stateless adapter whose prepare and destroy have no effect, for places where an AdAdapter is
 * needed but no ad should load.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.a.a;

import android.content.Context;

public class NullAdapter implements AdAdapter
{
    @Override
    public String getUnitId() {
        return "";
    }

    @Override
    public void prepare( Context context ) {

    }

    @Override
    public void destroy() {

    }
}
