/*
 * Shows LabelItem folders as rows, each with a Glide-loaded thumbnail, a name and a count, and
 * reports taps to a FolderClickListener. bindHolder fills a reused FolderViewHolder and tags its
 * background with the position, which the click handler reads back to pick the folder. The row
 * whose subtitle equals selectedName uses the active color and the rest the inactive one;
 * updateFolders swaps both list and selection and redraws everything. Each created row view is
 * also kept by weak reference so clearCache can recycle the views and empty Glide's memory cache.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.gallery;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.ScreenLayoutManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.model.LabelItem;
import com.garreza.selfie.cameras20.s20camera.camera.s20.util.GlideApp;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.jpbrothers.base.ui.OnClickRippleListener;
import com.jpbrothers.base.ui.RippleImageView;
import com.jpbrothers.base.util.FontUtils;
import com.jpbrothers.base.util.ViewRecycler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FolderAdapter extends RecyclerView.Adapter {

    private ArrayList<LabelItem> folders;
    private Context context;
    private DisplayMetrics displayMetrics;
    private int itemSize;
    private int inactiveColor;
    private int activeColor;
    private String selectedName;

    public FolderClickListener itemListener;

    public interface FolderClickListener {
        public void onFolderSelected(int position, LabelItem item);

        public void onFolderDeselected(int position, LabelItem item);
    }

    private int tiltAngle;

    // Clear cache
    private List<WeakReference<View>> holders;

    /**
     * The context must be an Activity, because the constructor reads display metrics through its
     * window manager.
     */
    public FolderAdapter(Context context, ArrayList<LabelItem> folders, String selectedName, boolean
            hideTitle) {
        this.context = context;
        this.folders = folders;
        this.selectedName = selectedName;
        activeColor = context.getResources().getColor(R.color.album_folder_color_active);
        inactiveColor = context.getResources().getColor(R.color.album_folder_color_inactive);

        displayMetrics = new DisplayMetrics();
        ((Activity) this.context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Four items fit across the screen after removing the spacing on both sides: a 1080-pixel
        // width with 12-pixel spacing gives (1080 - 24) / 4 = 264.
        itemSize = (displayMetrics.widthPixels - context.getResources().getDimensionPixelSize(R.dimen
                .image_folder_spacing) * 2) / 4;

        // Clear cache
        holders = new ArrayList<>();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses one layout, and the layout id doubles as the view type so createHolder
        // can inflate viewType directly.
        return R.layout.folder_imageview;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public FolderViewHolder createHolder(ViewGroup parent, int viewType) {
        return new FolderViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent,
                false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((FolderViewHolder) holder, position);
    }

    public void bindHolder(FolderViewHolder holder, int position) {
        holder.root.setRotation(-tiltAngle);

        // Holders are reused for different positions, so the tag is reset on every bind to keep
        // the click handler pointed at the current folder.
        holder.background.setTag(position);

        if (folders != null) {
            LabelItem item = folders.get(position);
            // The thumbnail is loaded from the item's title, center-cropped over a transparent
            // placeholder and faded in.
            GlideApp.with(holder.itemView.getContext())
                    .load(item.getTitle())
                    .apply(new RequestOptions().placeholder(R.drawable.transparent).centerCrop())
                    .transition(
                            new DrawableTransitionOptions().transition(R.anim.fade_in))
                    .into(holder.image);
            holder.title.setText(item.getSubtitle());
            // Appending an empty string turns the code into text before it reaches setText.
            holder.count.setText(item.getCode() + "");

            // Matching is by subtitle, so getSubtitle must not be null whenever a selection is
            // set; with no selection every row is inactive.
            if (selectedName != null && item.getSubtitle().equals(selectedName)) {
                holder.title.setTextColor(activeColor);
                holder.count.setTextColor(activeColor);
            } else {
                holder.title.setTextColor(inactiveColor);
                holder.count.setTextColor(inactiveColor);
            }
        }
    }

    @Override
    public int getItemCount() {
        if (folders == null || folders.size() == 0) {
            return 0;
        }
        return folders.size();
    }

    public void updateFolders(ArrayList<LabelItem> folders, String selectedName) {
        this.folders = folders;
        this.selectedName = selectedName;
        notifyDataSetChanged();
    }

    public class FolderViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public RippleImageView background;
        public ImageView image;
        public TextView title;
        public TextView count;

        public FolderViewHolder(View itemView) {
            super(itemView);

            root = itemView;
            // Every row fills the parent's width and is 80 scaled units tall, regardless of
            // content.
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ScreenLayoutManager.getInstance(context).getScaledSize(80)));

            background = (RippleImageView) itemView.findViewById(R.id.btn_background);
            background.setRippleColor(0xff77cdc9);
            background.setOnClickRippleListener(new OnClickRippleListener() {

                @Override
                public void onClickRipple(View v) {
                    final int position = (int) v.getTag();
                    if (v instanceof RippleImageView) {
                        // A toggled button means the folder was already selected, so the tap
                        // reports a deselection; otherwise it reports a selection. The reported
                        // position comes from getAdapterPosition, while the folder itself is
                        // looked up by the tag set in bindHolder.
                        if (((RippleImageView) v).isToggled()) {
                            if (itemListener != null)
                                itemListener.onFolderDeselected(getAdapterPosition(), folders.get(position));
                        } else {
                            if (itemListener != null)
                                itemListener.onFolderSelected(getAdapterPosition(), folders.get(position));
                        }
                    }
                }
            });

            image = (ImageView) itemView.findViewById(R.id.image_view);

            title = (TextView) itemView.findViewById(R.id.tv_folder);
            title.setTypeface(FontUtils.getTypeface(itemView.getContext()));

            count = (TextView) itemView.findViewById(R.id.tv_folder_count);
            count.setTypeface(FontUtils.getTypeface(itemView.getContext()));

            // Weak references let clearCache reach every row created so far without keeping
            // discarded views alive.
            holders.add(new WeakReference<View>(itemView));
        }
    }

    /**
     * Recycles the tracked row views and clears Glide's in-memory image cache for this context.
     */
    public void clearCache() {
        ViewRecycler.recycle(holders);
        GlideApp.get(context).clearMemory();
    }

    public void setItemListener(FolderClickListener itemListener) {
        this.itemListener = itemListener;
    }
}
