package com.garreza.selfie.cameras20.s20camera.camera.s20.home.item;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.AdManager;
import com.jpbrothers.base.ui.flexibleadapter.FlexibleAdapter;
import com.jpbrothers.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;

import java.util.List;

/**
 * Feed row that shows the "place_home_feed" ad view from AdManager; its layout (home_item_ad) is
 * also its view type.
 */
public class AdItem extends HomeItem {

    public static final String PLACE = "place_home_feed";

    public AdItem(String title, String id) {
        super(title, id);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.home_item_ad;
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, FlexibleViewHolder holder, int position, List payloads) {
        ViewGroup container = holder.itemView.findViewById(R.id.ad_container);
        if (container == null) {
            return;
        }
        View adView = AdManager.getInstance().getAdView(holder.itemView.getContext(), PLACE);
        if (adView != null && container.indexOfChild(adView) == -1) {
            // The shared ad view can have one parent only, so it leaves any earlier row first.
            ViewParent parent = adView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(adView);
            }
            container.removeAllViews();
            container.addView(adView);
        }
    }
}
