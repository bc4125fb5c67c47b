/*
 * Keeps only the unit id given at construction, so it can fill a map slot and report getUnitId
 * without loading anything.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.a.a;

import android.content.Context;

/**
 * Adapter whose prepare and destroy do nothing.
 */
public class FallbackAdapter implements AdAdapter
{
    private final String unitId;

    public FallbackAdapter( String id ) {
        this.unitId = id;
    }

    @Override
    public String getUnitId() {
        return unitId;
    }

    @Override
    public void prepare( Context context ) {

    }

    @Override
    public void destroy() {

    }
}
