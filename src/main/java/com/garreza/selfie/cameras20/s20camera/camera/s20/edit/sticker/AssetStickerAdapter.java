/*
 * Shows a list of this app's drawable names as square image cells and reports a tapped name
 * through onStickerPathClick. Each name is resolved to a resource id when its cell is bound.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit.sticker;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the app's own stickers (drawable names).
 */
public class AssetStickerAdapter extends RecyclerView.Adapter<AssetStickerAdapter.AssetHolder> {

    public interface OnAssetClickListener {
        void onStickerPathClick(String filePath);

        void onAssetStickerClick(String packageName, String name);
    }

    private List<String> assets = new ArrayList<>();
    private OnAssetClickListener listener;

    public void setOnAssetClickListener(OnAssetClickListener listener) {
        this.listener = listener;
    }

    public void setAssets(List<String> assets) {
        // A null list becomes an empty one. Nothing is notified, so the caller must refresh the
        // view.
        this.assets = assets != null ? assets : new ArrayList<String>();
    }

    @Override
    public int getItemCount() {
        return assets.size();
    }

    /**
     * One square grid cell.
     */
    static ImageView createCell(ViewGroup parent) {
        // Each cell is full width, 72 dp high, with 8 dp padding. StickerAdapter uses it too.
        ImageView view = new ImageView(parent.getContext());
        float density = parent.getResources().getDisplayMetrics().density;
        int size = (int) (72 * density);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
        int pad = (int) (8 * density);
        view.setPadding(pad, pad, pad, pad);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return view;
    }

    @Override
    public AssetHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AssetHolder(createCell(parent));
    }

    @Override
    public void onBindViewHolder(AssetHolder holder, int position) {
        ImageView view = (ImageView) holder.itemView;
        final String name = assets.get(position);
        Context context = view.getContext();
        // getIdentifier returns 0 when no drawable has that name. The image is then cleared, so a
        // recycled cell does not keep its previous sticker.
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (id != 0) {
            view.setImageResource(id);
        } else {
            view.setImageDrawable(null);
        }
        // The listener is read at click time, so one set later still applies. The tap reports the
        // drawable name itself.
        view.setOnClickListener(v -> {
            if (listener != null) {
                listener.onStickerPathClick(name);
            }
        });
    }

    static class AssetHolder extends RecyclerView.ViewHolder {
        AssetHolder(View itemView) {
            super(itemView);
        }
    }
}
