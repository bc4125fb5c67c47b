/*
 * Supplies a header row for a flexible adapter list of settings that cannot be selected, dragged
 * or swiped. The item holds a title string, builds its view holder from the line_setting_header
 * layout, and writes the title into the holder's text view on each bind. The view holder styles
 * that text view once, when it is built, through the shared ScreenLayoutManager; on large screens
 * it also resizes the view's height and top margin. Equality and hashing depend only on the title.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera.setting;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.ScreenLayoutManager;
import com.jpbrothers.base.ui.flexibleadapter.FlexibleAdapter;
import com.jpbrothers.base.ui.flexibleadapter.items.AbstractFlexibleItem;
import com.jpbrothers.base.ui.flexibleadapter.items.IHeader;
import com.jpbrothers.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;
import com.jpbrothers.base.util.FontUtils;

import java.util.List;

public class SettingHeaderItem extends AbstractFlexibleItem<SettingHeaderItem.HeaderViewHolder> implements IHeader<SettingHeaderItem.HeaderViewHolder> {
    private String title = null;

    /**
     * The adapter reads these flags, so a header never takes part in selection, drag or swipe.
     */
    public SettingHeaderItem() {
        setSelectable(false);
        setDraggable(false);
        setSwipeable(false);
    }

    public SettingHeaderItem(String title) {
        // Calling this() first keeps the same three flags for titled headers.
        this();
        this.title = title;
    }

    @Override
    public HeaderViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        // attachToRoot is false, so the row is not added to parent here. The layout comes from
        // getLayoutRes().
        return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(), parent, false), adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, HeaderViewHolder holder, int position, List payloads) {
        holder.titleView.setText(title);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.line_setting_header;
    }

    @Override
    public boolean equals(Object inObject) {
        if (inObject == null || !(inObject instanceof SettingHeaderItem))
            return false;

        String temp = ((SettingHeaderItem)inObject).title;
        // A null title on the other item always gives false, so a header with a null title is not
        // even equal to itself.
        if (temp == null)
            return false;

        return temp.equals(title);
    }

    @Override
    public int hashCode() {
        // Hashes only the title, with 0 for null, so headers that equal each other hash alike.
        return title == null ? 0 : title.hashCode();
    }

    // ************ HeaderViewHolder ************ //

    public class HeaderViewHolder extends FlexibleViewHolder {
        protected TextView titleView;

        public HeaderViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);
            RelativeLayout ly = (RelativeLayout) view.findViewById(R.id.ly_navigation_header);
            titleView = (TextView) ly.findViewById(R.id.tv_navi_head_title);
            ScreenLayoutManager slm = ScreenLayoutManager.getInstance(view.getContext());
            // setTypeface with BOLD runs after applyTextStyle, so the bold style is the one left
            // on the view.
            slm.applyTextStyle(FontUtils.getTypeface(view.getContext()), R.dimen.main_page_setting_header_font_size,
                    new TextView[]{titleView});
            titleView.setTypeface(FontUtils.getTypeface(view.getContext()), Typeface.BOLD);

            // On screens that are not large, the height and margin from the layout XML stay as
            // they are.
            if (!slm.isLargeScreen()) {
                return;
            }
            // The cast needs margin-capable params; the parent here is a RelativeLayout, whose
            // params extend MarginLayoutParams.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
            params.height = (int) slm.getDimension(R.dimen.main_page_setting_header_height);
            params.topMargin = (int) slm.getDimension(R.dimen.main_page_navigation_header_margin_top);
            titleView.setLayoutParams(params);
        }
    }
}
