/*
 * Process-wide registry of ad adapters keyed by placement id, reached through getInstance. Callers
 * fill it with putAds, then prepare or load adapters, show interstitials or fetch native views by
 * id, and destroy or release them; calls that take ids ignore ones not in the map. A shared Bundle
 * of network extras, set by setNonPersonalized, goes into every AdRequest that the adapters build
 * through getAdRequest. releaseAll tears everything down and drops the singleton, so the next
 * getInstance starts fresh.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.a;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.jpbrothers.base.util.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.a.AdAdapter;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.a.BannerAdapter;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.a.InterstitialAdapter;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.a.NativeAdapter;

public class AdManager
{
    private static AdManager	 instance;
    private        boolean       initialized = false;
    /**
     * Keyed by placement id; releaseAll sets it to null.
     */
    private        ConcurrentHashMap<String, AdAdapter> adMap;
    /**
     * Network extras added to every request from getAdRequest; empty unless
     * setNonPersonalized(false) puts npa in it.
     */
    private        Bundle        extras;

    private AdManager() {
        extras = new Bundle();
        adMap = new ConcurrentHashMap<>();
    }

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }

        return instance;
    }

    /**
     * Copies entries only when CameraConfig.autoFocusEnabled is true and ads is non-null; an id
     * already present is replaced by the new adapter. Returns the singleton field so calls can be
     * chained.
     */
    public AdManager putAds( ConcurrentHashMap<String, AdAdapter> ads ) {
        if (adMap == null) {
            adMap = new ConcurrentHashMap<>();
        }

        if (CameraConfig.autoFocusEnabled && ads != null) {
            adMap.putAll( ads );
        }

        return instance;
    }

    public void initialize( final Context context ) {
        // Runs at most once per manager and never while CameraConfig.autoFocusEnabled is false;
        // only when it runs is InitCallback posted.
        if (initialized || !CameraConfig.autoFocusEnabled) {
            return;
        }
        initialized = true;

        List<String> ids = new ArrayList<>();
        ids.add( "YOUR_PLACEMENT_ID_1" );
        ids.add( "YOUR_PLACEMENT_ID_2" );
        ids.add( "YOUR_PLACEMENT_ID_3" );
        ids.add( "YOUR_PLACEMENT_ID_4" );

        EventBus.getInstance().post(new InitCallback());
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Calls prepare on each listed adapter in order; a null array, null ids and ids not in the map
     * are skipped. For a native adapter this starts a fresh load, and for a banner it replaces the
     * banner view.
     */
    public void prepareAds( final Context context, final String... ids ) {
        if (context == null) {
            return;
        }

        if (ids != null) {
            for (String id : ids) {
                if (id != null && adMap.containsKey( id )) {
                    final AdAdapter adapter = adMap.get( id );

                    if (adapter != null) {
                        boolean isNative = adapter instanceof NativeAdapter;
                        adapter.prepare(context);
                    }
                }
            }
        }
    }

    /**
     * Single-id form of prepareAds.
     */
    public void prepareAd( final Context context, final String id ) {
        if (context == null) {
            return;
        }

        final AdAdapter adapter = adMap.get( id );

        if (adapter != null) {
            boolean isNative = adapter instanceof NativeAdapter;
            adapter.prepare(context);
        }
    }

    /**
     * True when the id is registered, whether or not its ad has loaded.
     */
    public boolean hasAd(final String id) {
        return (id != null && adMap != null && adMap.containsKey(id));
    }

    public void showInterstitial(final Context context, final String id) {
        if (id == null || !adMap.containsKey(id)) {
            return;
        }

        final AdAdapter adAdapter = adMap.get(id);

        if (adAdapter != null) {
            if (adAdapter instanceof BannerAdapter) {
            }
        }
    }

    public View createAdView(final String placementId) {
        return null;
    }

    /**
     * Only a NativeAdapter can yield a view; it is null until that adapter has received an ad, and
     * any exception while inflating is logged to Crashlytics and gives null.
     */
    public View getAdView(final Context context, final String id) {
        if (context == null || adMap == null || id == null || !adMap.containsKey(id)) {
            return null;
        }

        AdAdapter adAdapter = adMap.get(id);

        if (adAdapter != null && adAdapter instanceof NativeAdapter) {
            NativeAdapter nativeAdapter = (NativeAdapter)adAdapter;

            try {
                View nativeAdView = nativeAdapter.createView(context);

                return nativeAdView;
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        return null;
    }

    /**
     * Shows the ad only for an InterstitialAdapter, and only once it reports loaded; banner and
     * native ids do nothing here.
     */
    public void showAd(final Activity activity, final String id) {
        if (activity == null) {
            return;
        }

        if (id == null || !adMap.containsKey(id)) {
            return;
        }

        final AdAdapter adAdapter = adMap.get(id);

        if (adAdapter != null) {
            if (adAdapter instanceof InterstitialAdapter) {
                InterstitialAdapter interAdapter = (InterstitialAdapter)adAdapter;

                interAdapter.show(activity);
            }
        }
    }

    /**
     * Same per-id rules as prepareAds, but also returns early once the map has been released.
     */
    public void loadAds(final Context context, final String... ids) {
        if (context == null || adMap == null) {
            return;
        }

        for (String id : ids) {
            if (id != null && adMap.containsKey(id)) {
                AdAdapter adAdapter = adMap.get(id);

                if (adAdapter != null) {
                    adAdapter.prepare(context);
                }
            }
        }
    }

    // "npa" = "1" asks for non-personalized ads
    public void setNonPersonalized(boolean personalized) {
        // The extras are cleared first, so a call with true removes an earlier npa entry; for
        // example, false then true leaves the bundle empty.
        if (extras != null) {
            extras.clear();

            if (!personalized) {
                extras.putString("npa", "1");
            }
        }
    }

    /**
     * Builds a new request on each call, so a change to extras affects every later load by any
     * adapter.
     */
    public AdRequest getAdRequest() {
        return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
    }

    /**
     * Shows interstitial adapters now; other types and unknown ids are ignored.
     */
    public void resumeAd( final String id ) {
        if (id == null || !adMap.containsKey(id)) {
            return;
        }

        final AdAdapter adAdapter = adMap.get(id);

        if (adAdapter != null) {
            if (adAdapter instanceof InterstitialAdapter) {
                InterstitialAdapter interAdapter = (InterstitialAdapter)adAdapter;

                interAdapter.show(null);
            }
        }
    }

    /**
     * Only interstitials can report ready; banner, native and other adapters give false.
     */
    public boolean isAdReady(final String id) {
        if (id == null || !adMap.containsKey(id)) {
            return false;
        }

        final AdAdapter adAdapter = adMap.get(id);

        if (adAdapter != null) {
            if (adAdapter instanceof InterstitialAdapter) {
                InterstitialAdapter interAdapter = (InterstitialAdapter)adAdapter;

                return interAdapter.isReady();
            }
        }

        return false;
    }

    /**
     * Destroys the listed adapters but keeps them in the map, so a later prepare can load them
     * again.
     */
    public void destroyAds(final String... ids) {
        if (ids == null || adMap == null) {
            return;
        }

        for (String id : ids) {
            if (id != null && adMap.containsKey(id)) {
                AdAdapter adAdapter = adMap.get(id);

                if (adAdapter != null) {
                    adAdapter.destroy();
                }
            }
        }
    }

    /**
     * Every adapter is destroyed even if one throws, the error going to Crashlytics; then the map
     * and singleton are dropped, and the next getInstance builds a new, uninitialized manager.
     */
    public void releaseAll() {
        if (adMap != null) {
            Collection<AdAdapter> adAdapters = adMap.values();

            for (AdAdapter adAdapter : adAdapters) {
                try {
                    adAdapter.destroy();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }

            adMap.clear();
            adMap = null;
        }

        instance = null;
    }
}
