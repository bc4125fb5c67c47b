package com.garreza.selfie.cameras20.s20camera.camera.s20.a.a;

import android.content.Context;

public class InterstitialAdapter implements AdAdapter
{
    private final String unitId;

    /**
     * Stores the unit id returned by getUnitId; AdManager reaches this type through showAd,
     * resumeAd and isAdReady.
     */
    public InterstitialAdapter( final String id ) {
        this.unitId = id;
    }

    @Override
    public String getUnitId() {
        return unitId;
    }

    @Override
    public void prepare( Context context ) {
    }

    public void show( final Context context ) {
        if ( isReady() ) {
            return;
        }
    }

    @Override
    public void destroy() {
    }

    public void hide() {
    }

    public boolean isReady() {
        return false;
    }
}
