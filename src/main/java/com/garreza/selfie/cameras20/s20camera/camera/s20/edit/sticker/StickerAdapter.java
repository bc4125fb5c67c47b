/*
 * Shows the sticker names of one StickerPack as cells, loading each image from the resources of
 * the pack's own app by package name. A tap reports the pack's package and the sticker name
 * through onAssetStickerClick. setSticker replaces the pack and its list without notifying, so the
 * caller must refresh.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit.sticker;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jpbrothers.android.sticker.model.StickerPack;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of one installed pack's stickers, drawn from the pack app's drawables.
 */
public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerHolder> {

    public interface OnStickerClickListener {
        /**
         * A sticker given by a file path or a drawable name of this app.
         */
        void onStickerPathClick(String filePath);

        /**
         * A drawable of the pack app.
         */
        void onAssetStickerClick(String packageName, String name);
    }

    private StickerPack pack;
    private List<String> stickers = new ArrayList<>();
    private OnStickerClickListener listener;

    public void setOnStickerClickListener(OnStickerClickListener listener) {
        this.listener = listener;
    }

    public void setSticker(StickerPack pack) {
        this.pack = pack;
        // A null pack gives an empty list. getItemCount still guards against a null list from
        // getStickers.
        this.stickers = pack != null ? pack.getStickers() : new ArrayList<String>();
    }

    @Override
    public int getItemCount() {
        return stickers != null ? stickers.size() : 0;
    }

    @Override
    public StickerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StickerHolder(AssetStickerAdapter.createCell(parent));
    }

    @Override
    public void onBindViewHolder(StickerHolder holder, int position) {
        ImageView view = (ImageView) holder.itemView;
        final String name = stickers.get(position);
        // Cleared first, so a recycled cell shows nothing when the lookup below fails.
        view.setImageDrawable(null);
        if (pack != null) {
            try {
                // getResourcesForApplication returns another installed app's resources and throws
                // NameNotFoundException when that package is absent.
                Resources resources = view.getContext().getPackageManager().getResourcesForApplication(pack.getPackageName());
                int id = resources.getIdentifier(name, "drawable", pack.getPackageName());
                if (id != 0) {
                    view.setImageDrawable(resources.getDrawable(id));
                }
            } catch (PackageManager.NameNotFoundException e) {
                // The pack app is gone; the cell stays empty.
            }
        }
        view.setOnClickListener(v -> {
            // Taps are ignored while there is no listener or no pack.
            if (listener == null || pack == null) {
                return;
            }
            listener.onAssetStickerClick(pack.getPackageName(), name);
        });
    }

    static class StickerHolder extends RecyclerView.ViewHolder {
        StickerHolder(View itemView) {
            super(itemView);
        }
    }
}
