/*
 * Loads one unified native ad for a place and turns it into a view. prepare builds an AdLoader for
 * the unit id; when an ad arrives, receiveAd keeps it and the place label is announced on the
 * EventBus as a TagMatcher. createView then inflates the layout once, binds the ad's assets with
 * bindAd, and caches the view for AdManager.getAdView. destroy drops the loader, view and ad, so
 * an ad arriving afterwards is discarded.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.a.a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.AdManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.TagMatcher;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.jpbrothers.base.util.EventBus;
import com.jpbrothers.base.util.log.Logger;

public class NativeAdapter implements AdAdapter
{
    private final String       unitId;
    private UnifiedNativeAdView nativeView;
    private final String       label;
    private UnifiedNativeAd nativeAd;
    /**
     * Non-null from a load until destroy; receiveAd uses it as the sign that this adapter is still
     * live.
     */
    private AdLoader           loader;

    public NativeAdapter(String place, String id) {
        this.unitId = id;
        this.label = place;
    }

    @Override
    public String getUnitId() {
        return unitId;
    }

    public void startLoad(final AdLoader adLoader) {
        loadWith( adLoader );
    }

    public void loadWith(final AdLoader adLoader) {
        loader = adLoader;
        loader.loadAd(AdManager.getInstance().getAdRequest());
    }

    public AdLoader getLoader() {
        return loader;
    }

    /**
     * An ad that arrives after destroy has cleared loader is destroyed at once instead of kept,
     * yet the EventBus post in prepare still follows it.
     */
    public void receiveAd( final UnifiedNativeAd nAd ) {
        if ( loader == null ) {
            Logger.log("This ad is destroyed");
            nAd.destroy();
        }
        else {
            nativeAd = nAd;
        }
    }

    /**
     * Loads an ad for this place; once it arrives, TagMatcher(place) is posted on EventBus for the
     * screens waiting for it.
     */
    @Override
    public void prepare( Context context ) {
        startLoad( new AdLoader.Builder( context, unitId )
                .forUnifiedNativeAd( ad -> {
                    receiveAd( ad );
                    EventBus.getInstance().post( new TagMatcher( label ) );
                } )
                .build() );
    }

    public View createView(final Context context) {
        // The view is built only once; while nativeView exists, a newer nativeAd is not bound into
        // it until destroy clears the view. Before any ad arrives this returns null.
        if (nativeView == null && nativeAd != null) {
            nativeView = (UnifiedNativeAdView)LayoutInflater.from(context).inflate(R.layout.layout_unified_native_adview , null);
            bindAd(nativeAd, nativeView);
        }

        return nativeView;
    }

    private void bindAd(final UnifiedNativeAd nAd, final UnifiedNativeAdView adView) {
        if (nAd != null) {
            // Each asset view is registered with the ad view here, before setNativeAd is called
            // last.
            adView.setMediaView( (MediaView) adView.findViewById(R.id.mv_content ));
            adView.setHeadlineView( adView.findViewById( com.jpbrothers.android.engine.R.id.tv_title ));
            adView.setBodyView(adView.findViewById(R.id.tv_text));
            adView.setCallToActionView(adView.findViewById(R.id.btn_cta));
            adView.setIconView(adView.findViewById(R.id.iv_user_photo));

            // A missing headline leaves the view's existing text unchanged.
            if (nAd.getHeadline() != null) {
                ((TextView)adView.getHeadlineView()).setText(nAd.getHeadline());
            }

            // A missing body or call to action is hidden with INVISIBLE, keeping its layout space,
            // while a missing icon uses GONE and gives its space up.
            if (nAd.getBody() == null) {
                adView.getBodyView().setVisibility(View.INVISIBLE);
            }
            else {
                adView.getBodyView().setVisibility(View.VISIBLE);
                ((TextView)adView.getBodyView()).setText(nAd.getBody());
            }

            if (nAd.getCallToAction() == null) {
                adView.getCallToActionView().setVisibility(View.INVISIBLE);
            }
            else {
                adView.getCallToActionView().setVisibility(View.VISIBLE);
                ((Button)adView.getCallToActionView()).setText(nAd.getCallToAction());
            }

            if (nAd.getIcon() == null) {
                adView.getIconView().setVisibility(View.GONE);
            }
            else {
                ((ImageView)adView.getIconView()).setImageDrawable(nAd.getIcon().getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }

            adView.setNativeAd(nAd);
        }
    }

    @Override
    public void destroy() {
        // Clearing the loader first makes receiveAd drop any ad still in flight.
        loader = null;

        if (nativeView != null) {
            nativeView.destroy();
            nativeView = null;
        }

        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }
}
