/*
 * Drives one AdMob interstitial for a unit id: prepare creates the ad object on first use and
 * requests an ad, show displays it only when loaded, and isReady reports that state. AdManager
 * reaches show and isReady through showAd, resumeAd and isAdReady.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.a.a;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import com.garreza.selfie.cameras20.s20camera.camera.s20.a.AdManager;

public class InterstitialAdapter implements AdAdapter
{
    private final String unitId;
    private InterstitialAd interstitial;

    public InterstitialAdapter( final String id ) {
        this.unitId = id;
    }

    @Override
    public String getUnitId() {
        return unitId;
    }

    /**
     * Loads the full-screen ad; after each close the next one is loaded.
     */
    @Override
    public void prepare( Context context ) {
        // The object and its reload-on-close listener are built once; later prepare calls only
        // request again.
        if ( interstitial == null ) {
            interstitial = new InterstitialAd( context );
            interstitial.setAdUnitId( unitId );
            interstitial.setAdListener( new AdListener() {
                @Override
                public void onAdClosed() {
                    if ( interstitial != null ) {
                        interstitial.loadAd( AdManager.getInstance().getAdRequest() );
                    }
                }
            } );
        }
        interstitial.loadAd( AdManager.getInstance().getAdRequest() );
    }

    /**
     * The context is not used; a call before loading finishes is skipped without notice.
     */
    public void show( final Context context ) {
        if ( !isReady() ) {
            return;
        }
        interstitial.show();
    }

    @Override
    public void destroy() {
        interstitial = null;
    }

    public void hide() {
    }

    public boolean isReady() {
        return interstitial != null && interstitial.isLoaded();
    }
}
