/*
 * Wraps an AdMob banner AdView for one unit id. prepare drops any previous banner and builds a new
 * one for the given context, and attachBanner sets smart size, unit id and a listener, then starts
 * a load with AdManager's shared request extras. The view stays reachable through getBanner until
 * destroy releases it.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.a.a;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.a.AdManager;

public class BannerAdapter implements AdAdapter
{
    private String unitId;
    private AdView banner;

    public BannerAdapter(final String unitId) {
        this.unitId = unitId;
    }

    public void attachBanner(final AdView adView) {
        if (adView == null) {
            return;
        }

        banner = adView;
        banner.setAdSize(AdSize.SMART_BANNER);
        banner.setAdUnitId(unitId);
        banner.setAdListener(new AdListener() {
            public void onAdClosed() {
                super.onAdClosed();
            }
        });

        loadBanner();
    }

    private void loadBanner() {
        // A banner already loading is not asked again, so repeated attaches don't start
        // overlapping loads; failures go to Crashlytics.
        if (banner != null && !banner.isLoading()) {
            try {
                banner.loadAd(AdManager.getInstance().getAdRequest());
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    @Override
    public String getUnitId() {
        return unitId;
    }

    @Override
    public void prepare(Context context) {
        destroy();
        attachBanner(new AdView(context));
    }

    @Override
    public void destroy() {
        if (banner != null) {
            banner.destroy();
            banner = null;
        }
    }

    public AdView getBanner() {
        return banner;
    }
}
