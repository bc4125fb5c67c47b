/*
 * Binds a horizontal list of square texture thumbnails, built in code, with a leading "none"
 * entry, a selection highlight and a lock badge. Lock state is read from default shared
 * preferences each time a row binds or is clicked. A click goes to one of three listener methods
 * depending on lock state and selection, and the highlight moves only when the listener accepts
 * the selection.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.Dimens;

import java.util.ArrayList;

/**
 * Horizontal thumbnail list of textures. Position 0 is "none"; position i shows items[i - 1]. The
 * later half of the items starts locked; an item stays unlocked once the default preferences hold
 * "&lt;lockPrefix&gt;lock&lt;position&gt;" = false.
 */
public class BeautyAdapter extends RecyclerView.Adapter<BeautyAdapter.Holder> {

    public interface BeautyAdapterListener {
        /** Returns false to refuse the selection. */
        boolean onItemSelected(int position);

        void onSelectedItemClicked();

        void onLockedItemClicked(int position);
    }

    private final ArrayList<BeautyItem> items;
    private final String lockPrefix;
    private final BeautyAdapterListener listener;
    private final SharedPreferences prefs;
    /**
     * Adapter position of the highlighted row; it starts at 0, the "none" entry.
     */
    private int selected;

    public BeautyAdapter(Context context, ArrayList<BeautyItem> items, String lockPrefix, BeautyAdapterListener listener) {
        this.items = items;
        this.lockPrefix = lockPrefix;
        this.listener = listener;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private boolean isLocked(int position) {
        // With 5 items there are 6 positions and the threshold is (5 + 1) / 2 = 3, so positions 4
        // and 5 start locked; position 0 never does.
        boolean lockedByDefault = position > (items.size() + 1) / 2;
        // A missing key counts as true, so a default-locked item stays locked until unlockItem
        // writes false.
        return lockedByDefault && prefs.getBoolean(lockPrefix + "lock" + position, true);
    }

    public void unlockItem(int position) {
        // SharedPreferences.apply updates the in-memory values at once, so the next bind sees the
        // unlock; no row is notified here, so the caller has to refresh it for the badge to go.
        prefs.edit().putBoolean(lockPrefix + "lock" + position, false).apply();
    }

    @Override
    public int getItemCount() {
        // Adds one row for the "none" entry at position 0.
        return items.size() + 1;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        int size = Dimens.thumbListHeight;
        FrameLayout frame = new FrameLayout(context);
        frame.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        // Rows are squares of the thumbnail list height, padded by one twelfth; for example, a
        // height of 120 px gives 10 px of padding.
        int pad = size / 12;
        frame.setPadding(pad, pad, pad, pad);
        ImageView thumb = new ImageView(context);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frame.addView(thumb, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView badge = new TextView(context);
        badge.setText(R.string.beauty_item_locked);
        badge.setTextColor(0xFFFFFFFF);
        badge.setBackgroundColor(0x99000000);
        badge.setGravity(Gravity.CENTER);
        frame.addView(badge, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return new Holder(frame, thumb, badge);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        if (position == 0) {
            holder.thumb.setImageResource(R.drawable.beauty_item_none);
        } else {
            holder.thumb.setImageResource(items.get(position - 1).getThumbRes());
        }
        holder.badge.setVisibility(isLocked(position) ? View.VISIBLE : View.GONE);
        // The selection color shows only in the frame's padding around the thumbnail.
        holder.itemView.setBackgroundColor(position == selected ? 0xFF1ED8C5 : 0x00000000);
        // Reads the position at click time so that inserts or moves after binding do not send the
        // click to the wrong row.
        holder.itemView.setOnClickListener(v -> onClick(holder.getAdapterPosition()));
    }

    private void onClick(int position) {
        // Drops the click when there is no listener or the position is NO_POSITION (-1).
        if (position < 0 || listener == null) {
            return;
        }
        if (isLocked(position)) {
            listener.onLockedItemClicked(position);
        } else if (position == selected && position != 0) {
            listener.onSelectedItemClicked();
        } else if (listener.onItemSelected(position)) {
            int previous = selected;
            selected = position;
            // Rebinds both the old and the new row so that exactly one highlight shows.
            notifyItemChanged(previous);
            notifyItemChanged(position);
        }
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final TextView badge;

        Holder(View itemView, ImageView thumb, TextView badge) {
            super(itemView);
            this.thumb = thumb;
            this.badge = badge;
        }
    }
}
