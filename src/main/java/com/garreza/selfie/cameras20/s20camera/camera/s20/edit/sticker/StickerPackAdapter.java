/*
 * Lists an optional local tab followed by the packs as fixed-width text cells and highlights one
 * selected position. Positions map to packs by subtracting getOffset, so with the local tab shown,
 * position 3 is packs.get(2). A tap is routed at click time to one of three listener methods:
 * local tab, installed pack, or a pack whose app is not installed. setPacks and setWhiteTheme
 * change state without notifying; setShowLocalTab and setSelectedPosition refresh rows themselves.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit.sticker;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jpbrothers.android.sticker.model.StickerPack;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal strip of sticker packs. With the local tab shown, position 0 is the app's own
 * stickers and the packs follow (getOffset() positions later). A pack whose app is not installed is
 * shown locked and reports its package name.
 */
public class StickerPackAdapter extends RecyclerView.Adapter<StickerPackAdapter.PackHolder> {

    public interface OnPackClickListener {
        /**
         * The local (app's own) tab.
         */
        void onDefaultPackClick(int position);

        /**
         * An installed pack.
         */
        void onStickerClick(StickerPack item, int position);

        /**
         * A pack whose app is not installed.
         */
        void onPackClick(String packageName, int position);
    }

    private List<StickerPack> packs;
    private List<String> assetStickers;
    private OnPackClickListener listener;
    private boolean showLocalTab = true;
    /**
     * Picks dark text when true and white text otherwise.
     */
    private boolean whiteTheme = true;
    private int selectedPosition = -1;

    public StickerPackAdapter(List<StickerPack> packs, List<String> assetStickers) {
        this.packs = packs;
        this.assetStickers = assetStickers;
    }

    public void setPacks(ArrayList<StickerPack> packs) {
        this.packs = packs;
    }

    public void setOnPackClickListener(OnPackClickListener listener) {
        this.listener = listener;
    }

    public void setShowLocalTab(boolean showLocalTab) {
        this.showLocalTab = showLocalTab;
        notifyDataSetChanged();
    }

    public void setWhiteTheme(boolean whiteTheme) {
        this.whiteTheme = whiteTheme;
    }

    /**
     * -1 selects nothing.
     */
    public void setSelectedPosition(int position) {
        // Redraws both the old and the new row so the highlight moves. Positions outside the
        // current count are skipped.
        int old = selectedPosition;
        selectedPosition = position;
        if (old >= 0 && old < getItemCount()) {
            notifyItemChanged(old);
        }
        if (position >= 0 && position < getItemCount()) {
            notifyItemChanged(position);
        }
    }

    /**
     * Positions before the first pack.
     */
    public int getOffset() {
        return showLocalTab ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return getOffset() + (packs != null ? packs.size() : 0);
    }

    @Override
    public PackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        float density = parent.getResources().getDisplayMetrics().density;
        // Each cell is 72 dp wide and as tall as the strip.
        view.setLayoutParams(new RecyclerView.LayoutParams((int) (72 * density), ViewGroup.LayoutParams.MATCH_PARENT));
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        view.setSingleLine(true);
        return new PackHolder(view);
    }

    @Override
    public void onBindViewHolder(PackHolder holder, int position) {
        TextView view = (TextView) holder.itemView;
        // Positions before the offset belong to the local tab and have no pack.
        final StickerPack pack = position >= getOffset() && packs != null ? packs.get(position - getOffset()) : null;
        boolean locked = pack != null && !pack.isInstalled();
        if (pack == null) {
            // The local tab shows a symbol when the app has its own stickers and a dash otherwise.
            view.setText(assetStickers != null && !assetStickers.isEmpty() ? "\u2605" : "-");
        } else {
            view.setText(locked ? "\uD83D\uDD12 " + pack.getName() : pack.getName());
        }
        // The selection colour wins over the grey of a locked pack, which wins over the theme
        // colour.
        int normal = whiteTheme ? 0xFF454545 : Color.WHITE;
        view.setTextColor(position == selectedPosition ? 0xFF1ED8C5 : (locked ? 0xFF9E9E9E : normal));
        view.setTag(position);
        view.setOnClickListener(v -> {
            // The position is read at click time because rows may have shifted since binding.
            // NO_POSITION means the row is being removed or awaits layout.
            int pos = holder.getAdapterPosition();
            if (listener == null || pos == RecyclerView.NO_POSITION) {
                return;
            }
            if (pos < getOffset()) {
                listener.onDefaultPackClick(pos);
            } else {
                StickerPack item = packs.get(pos - getOffset());
                // isInstalled decides whether the pack opens or only its package name is reported.
                if (item.isInstalled()) {
                    listener.onStickerClick(item, pos);
                } else {
                    listener.onPackClick(item.getPackageName(), pos);
                }
            }
        });
    }

    static class PackHolder extends RecyclerView.ViewHolder {
        PackHolder(View itemView) {
            super(itemView);
        }
    }
}
