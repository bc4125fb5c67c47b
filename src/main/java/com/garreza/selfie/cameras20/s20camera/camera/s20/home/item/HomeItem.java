/*
 * Describes one list row for a flexible adapter. The adapter asks for the layout, has
 * createViewHolder inflate it, then calls bindViewHolder to put the title into the row's title
 * view. Identity rests on the id alone, so two items with the same id count as the same row
 * whatever their titles.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.home.item;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.jpbrothers.base.ui.flexibleadapter.FlexibleAdapter;
import com.jpbrothers.base.ui.flexibleadapter.items.AbstractFlexibleItem;
import com.jpbrothers.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;

import java.util.List;

/**
 * One row of the home feed: a feature, shown by its title and opened by its id.
 */
public class HomeItem extends AbstractFlexibleItem<FlexibleViewHolder> {

    private final String title;
    private final String id;

    /** A null title shows the id. */
    public HomeItem(String title, String id) {
        this.title = title;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title != null ? title : id;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when the other object is a HomeItem, this id is non-null, and it equals the
        // other's id; an item whose id is null equals no item.
        return o instanceof HomeItem && id != null && id.equals(((HomeItem) o).id);
    }

    @Override
    public int hashCode() {
        // Keeps step with equals: the hash comes from the id only, and is 0 when the id is null.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.home_item;
    }

    @Override
    public FlexibleViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        // Parent is passed only so the row's layout params resolve; with attachToRoot false the
        // inflated view is not added to parent here.
        return new FlexibleViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, FlexibleViewHolder holder, int position, List payloads) {
        View titleView = holder.itemView.findViewById(R.id.tv_home_item_title);
        // Binding is skipped when the layout has no such view or it is not a TextView, so the row
        // stays blank instead of throwing.
        if (titleView instanceof TextView) {
            ((TextView) titleView).setText(getTitle());
        }
    }
}
