/*
 * Supplies a native ad row for the album's flexible grid adapter. createViewHolder inflates the
 * layout id held in spanSize into an AdViewHolder sized to the screen width. bindViewHolder fills
 * its ad container with a view fetched from AdManager for the album-line placement. The item can
 * belong to an AlbumHeaderItem section, and an optional AdFailedListener is told the row's
 * position when no ad view is available.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.gallery;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.AdManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.ScreenLayoutManager;
import com.jpbrothers.base.ui.flexibleadapter.FlexibleAdapter;
import com.jpbrothers.base.ui.flexibleadapter.items.AbstractFlexibleItem;
import com.jpbrothers.base.ui.flexibleadapter.items.IHeader;
import com.jpbrothers.base.ui.flexibleadapter.items.ISectionable;
import com.jpbrothers.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;

import java.util.List;

public class AlbumAdItem extends AbstractFlexibleItem implements ISectionable {

    /**
     * Section header that getHeader reports; setHeader casts whatever header it receives before
     * storing it here, so only AlbumHeaderItem instances may be passed.
     */
    public AlbumHeaderItem dataSource;
    public int typeKey = 0;
    /**
     * getLayoutRes() returns this value and createAdHolder inflates it as a layout resource. A valid
     * layout therefore needs the two-argument constructor.
     */
    private int spanSize = -1;
    private int spanValue;
    private AdFailedListener adListener;

    private String label;

    public AlbumAdItem(int typeKey) {
        this.typeKey = typeKey;
    }

    public AlbumAdItem(int typeKey, int spanValue) {
        this(typeKey);
        spanSize = spanValue;
    }

    /**
     * Equality depends only on typeKey, so the adapter treats any two ad items with the same key
     * as the same item, whatever their section or layout.
     */
    @Override
    public boolean equals(Object item) {
        if (item instanceof AlbumAdItem) {
            AlbumAdItem inItem = (AlbumAdItem) item;
            return this.typeKey == inItem.typeKey;
        }
        return false;
    }

    public AlbumHeaderItem getDataSource() {
        return dataSource;
    }

    public void setDataSource(AlbumHeaderItem dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public int getLayoutRes() {
        return spanSize;
    }

    @Override
    public void setHeader(IHeader dataSource) {
        setDataSource((AlbumHeaderItem) dataSource);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater,
            ViewGroup parent) {
        return createAdHolder(adapter, inflater, parent);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position,
            List payloads) {
        bindAdHolder(adapter, (FlexibleViewHolder) holder, position, payloads);
    }

    public AdViewHolder createAdHolder(
            final FlexibleAdapter adapter,
            LayoutInflater inflater,
            final ViewGroup parent) {
        return new AdViewHolder(inflater.inflate(getLayoutRes() , parent, false), adapter);
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSpanValue(int spanValue) {
        this.spanValue = spanValue;
    }

    @Override
    public IHeader getHeader() {
        return getDataSource();
    }

    public void bindAdHolder(final FlexibleAdapter adapter,
            FlexibleViewHolder holder, int position, List<Object> paylaods) {
        // Each bind starts in the loading state, with the video area hidden and the progress
        // spinner shown. Without an ad_container the method returns here and the spinner stays
        // visible.
        holder.getContentView().findViewById(R.id.ly_video).setVisibility(View.GONE);
        holder.getFrontView().findViewById(R.id.pb_native_ad).setVisibility(View.VISIBLE);
        View adContainer = holder.getContentView().findViewById(R.id.ad_container);
        if (adContainer == null) return;

        ViewGroup vAdContainer = (ViewGroup) adContainer;
        // Emptying the container first drops whatever ad an earlier bind of this recycled holder
        // placed there.
        vAdContainer.removeAllViews();

        View adView = AdManager.getInstance().getAdView(holder.itemView.getContext(), "place_album_line");

        if (adView != null) {
            TextView tvText = (TextView) adView.findViewById(R.id.tv_text);
            // An ad whose tv_text label is empty hides that label rather than leaving blank space.
            if (tvText != null && (tvText.getText() == null || tvText.getText().length() <= 0))
                tvText.setVisibility(View.GONE);

            if (vAdContainer.indexOfChild(adView) == -1) {
                try {
                    // A View can have only one parent, so the ad view is detached from wherever it
                    // was last shown before addView. The spinner is hidden only after the add
                    // succeeds; an exception leaves it visible.
                    ViewParent parent = adView.getParent();
                    if (parent != null && parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(adView);
                    }
                    ((ViewGroup) adContainer).addView(adView);
                    holder.getFrontView().findViewById(R.id.pb_native_ad).setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else
            if (adListener != null) {
                // With no ad view to show, the listener receives the holder's adapter position so
                // the caller can react to that row.
                adListener.onAdFailed(holder.getAdapterPosition());
            }
    }

    public void setAdListener(AdFailedListener listener) {
        adListener = listener;
    }

    public boolean isCollapsible() {
        return true;
    }

    static final class AdViewHolder extends FlexibleViewHolder {
        public AdViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            // Each row is as wide as the screen and 0.6722222 times as tall: a 1000-pixel-wide
            // screen gives 672 pixels, because the cast truncates 672.2222. One scaled unit of
            // bottom padding is added.
            view.setLayoutParams(new ViewGroup.LayoutParams(CameraConfig.screenSize.x, (int) (CameraConfig.screenSize.x * 0.6722222f)));
            view.setPadding(0, 0, 0, ScreenLayoutManager.getInstance(view.getContext()).getScaledSize(1));
        }
    }

    public interface AdFailedListener {
        public void onAdFailed(int position);
    }
}
