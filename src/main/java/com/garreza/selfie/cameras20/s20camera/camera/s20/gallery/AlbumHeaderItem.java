/*
 * Header row for the album grid, in two forms chosen by headerType. A value of -1 gives a title
 * bar with a tappable title and a content switch. Any other value gives a date-section header with
 * a select-all toggle. getLayoutRes and createViewHolder apply the same test, so the holder class
 * always matches the layout, and bindViewHolder tells the forms apart by holder class. Callers
 * push state in through setTitle, setCustomTitle, setShowSelectAll and setSelectAllState, and
 * receive user actions through the two listener interfaces, which release drops.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.gallery;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.ScreenLayoutManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.SwitchButton;
import com.jpbrothers.base.layout.ScreenLayoutHelper;
import com.jpbrothers.base.ui.OnClickRippleListener;
import com.jpbrothers.base.ui.RippleRelativeLayout;
import com.jpbrothers.base.ui.flexibleadapter.FlexibleAdapter;
import com.jpbrothers.base.ui.flexibleadapter.items.AbstractHeaderItem;
import com.jpbrothers.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;
import com.jpbrothers.base.util.FontUtils;
import com.jpbrothers.base.util.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AlbumHeaderItem extends AbstractHeaderItem {

    private Context context;
    private int headerType;
    private String title;
    private String customTitle;
    private String dateKey;
    /**
     * Both start true, so a new title header shows its switch checked and visible.
     */
    private boolean switchChecked = true;
    private boolean switchVisible = true;

    private OnHeaderActionListener actionListener;
    private OnSelectAllListener selectAllListener;
    /**
     * Position passed to the most recent date-section bind; title-bar binds leave it unchanged.
     */
    private int lastPosition;
    /**
     * True makes the header draw as "deselect all". A bind while FragmentGridAlbum.isFlagEnabled
     * is false resets it to false.
     */
    private boolean selectAllState = false;
    /**
     * Set by setSelectAllState when the state actually flips, and cleared at the end of each
     * date-section bind.
     */
    private boolean changed = false;

    private boolean showSelectAll = true;

    public AlbumHeaderItem(int headerType, Context context) {
        this.headerType = headerType;
        this.context = context;
        setHidden(true);
        // Today's date is fixed once, at construction, in yyyy.MM.dd form. bindViewHolder compares
        // the title against it to decide whether customTitle replaces the title. A header kept
        // past midnight still compares against the day it was built.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd");
        Date now = new Date();
        dateKey = formatter.format(now);
    }

    // Untyped entry points required by the adapter, forwarding to the typed versions
    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindViewHolder(adapter, (FlexibleViewHolder) holder, position, payloads);
    }

    /**
     * Equality uses headerType alone, so two headers of the same type count as equal whatever
     * their titles.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof AlbumHeaderItem) {
            AlbumHeaderItem inItem = (AlbumHeaderItem) o;
            return this.getHeaderType() == inItem.getHeaderType();
        }
        return false;
    }

    public void setCustomTitle(String customTitle) {
        this.customTitle = customTitle;
    }

    public int getHeaderType() {
        return headerType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getLastPosition() {
        return lastPosition;
    }

    public void setShowSelectAll(boolean showSelectAll) {
        this.showSelectAll = showSelectAll;
    }

    @Override
    public int getLayoutRes() {
        int layoutId = 0;
        // -1 marks the title-bar form; every other value selects the date-section layout.
        if (headerType == -1) {
            layoutId = R.layout.item_album_recycler_title_header;
        } else {
            layoutId = R.layout.item_album_recycler_header;
        }
        return layoutId;
    }

    @Override
    public FlexibleViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        if (headerType == -1) {
            return new TitleHeaderViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
        } else {
            return new SelectAllHeaderViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
        }
    }

    public void bindViewHolder(FlexibleAdapter adapter, FlexibleViewHolder holder, int position, List payloads) {
        if (holder instanceof TitleHeaderViewHolder) {
            TitleHeaderViewHolder titleHeaderViewHolder = (TitleHeaderViewHolder) holder;
            titleHeaderViewHolder.titleButton.setVisibility(View.VISIBLE);
            titleHeaderViewHolder.titleButton.setOnClickRippleListener(new OnClickRippleListener() {
                @Override
                public void onClickRipple(View v) {
                    if (actionListener != null) {
                        actionListener.onHeaderClick();
                    }
                }
            });
            // A null title shows as empty text.
            titleHeaderViewHolder.titleText.setText(title);
            titleHeaderViewHolder.dividerView.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the switch's space, so the title does not shift
            // when the switch is hidden.
            titleHeaderViewHolder.contentSwitch.setVisibility(switchVisible ? View.VISIBLE : View.INVISIBLE);
            // The old listener is removed before setChecked, so restoring the saved state on a
            // recycled holder does not fire onSwitchChanged back to the caller.
            titleHeaderViewHolder.contentSwitch.setOnCheckedChangeListener(null);
            titleHeaderViewHolder.contentSwitch.setChecked(switchChecked);
            titleHeaderViewHolder.contentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Saved so that the next bind restores the user's choice.
                    switchChecked = isChecked;
                    if (actionListener != null) {
                        actionListener.onSwitchChanged(isChecked);
                    }
                }
            });
        } else {
            SelectAllHeaderViewHolder selectAllHeaderViewHolder = (SelectAllHeaderViewHolder) holder;
            selectAllHeaderViewHolder.headerText.setVisibility(View.VISIBLE);
            // customTitle replaces the title only when the title equals today's dateKey and
            // customTitle is non-null and non-empty. Any other title, or an empty customTitle,
            // shows the title as it is.
            if (dateKey != null && getTitle() != null && getTitle().equals(dateKey) && customTitle != null && !customTitle.equals("")) {
                selectAllHeaderViewHolder.headerText.setText(customTitle);
            } else {
                selectAllHeaderViewHolder.headerText.setText(getTitle());
            }

            // Both visibility branches are skipped when the layout has no select-all view.
            if (selectAllHeaderViewHolder.selectAllText != null) {
                if (showSelectAll) {
                    selectAllHeaderViewHolder.selectAllText.setVisibility(View.VISIBLE);
                    // The click handler captures the bind-time position, so the listener receives
                    // the adapter position this header had when it was last bound.
                    selectAllHeaderViewHolder.selectAllText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (selectAllListener != null) {
                                selectAllListener.onSelectAllClick(position);
                            }
                        }
                    });
                } else {
                    // GONE removes the toggle from layout entirely.
                    selectAllHeaderViewHolder.selectAllText.setVisibility(View.GONE);
                }
            }

            lastPosition = position;
            // Without a context the theming step is skipped, and the holder keeps whatever colours
            // and text it last had.
            if (context != null) {
                ScreenLayoutHelper sl = ScreenLayoutHelper.getInstance(context);
                // The select-all state survives only while the grid's selection flag is on.
                // Otherwise the else branch forces it back to false, and the header shows "select
                // all".
                if (FragmentGridAlbum.isFlagEnabled && selectAllState) {
                    Paint p = selectAllHeaderViewHolder.selectAllText.getPaint();
                    Paint.FontMetrics fm = p.getFontMetrics();
                    float textHeight = Math.abs(fm.top - fm.bottom);
                    // The underline gets a negative top margin of half the spare header height
                    // above the text, plus 4dp. With a 48px header, text 20px tall and 4dp = 8px,
                    // the margin is -(48-20)/2 + 8 = -6px. Font metrics are read on each bind, so
                    // the offset follows the current text size.
                    ScreenLayoutHelper.setMargins(0, -(int) ((sl.getDimension(R.dimen.album_grid_content_header_height) - textHeight) / 2) + sl.dpToPx(4), 0, 0, selectAllHeaderViewHolder.underline);
                    // The dark theme colour marks the deselect state; the else branch uses the
                    // accent colour.
                    selectAllHeaderViewHolder.underline.setBackgroundColor(CameraConfig.themeColorDark);
                    selectAllHeaderViewHolder.selectAllText.setTextColor(CameraConfig.themeColorDark);
                    selectAllHeaderViewHolder.selectAllText.setText(context.getString(R.string.album_deselect_all));
                } else {
                    selectAllState = false;
                    Paint p = selectAllHeaderViewHolder.selectAllText.getPaint();
                    Paint.FontMetrics fm = p.getFontMetrics();
                    float textHeight = Math.abs(fm.top - fm.bottom);
                    ScreenLayoutHelper.setMargins(0, -(int) ((sl.getDimension(R.dimen.album_grid_content_header_height) - textHeight) / 2) + sl.dpToPx(4), 0, 0, selectAllHeaderViewHolder.underline);
                    selectAllHeaderViewHolder.underline.setBackgroundColor(CameraConfig.themeColorAccent);
                    selectAllHeaderViewHolder.selectAllText.setTextColor(CameraConfig.themeColorAccent);
                    selectAllHeaderViewHolder.selectAllText.setText(context.getString(R.string.album_select_all));
                }
            }
            // Marks the current select-all state as drawn, so isChanged stays false until
            // setSelectAllState flips it again.
            changed = false;
        }

        // Logs every bind at error level with position, title and type.
        Logger.e("header " + position + " " + getTitle() + " " + getHeaderType());
    }

    /**
     * Only a real change sets changed; setting the same value again leaves changed as it was.
     */
    public void setSelectAllState(boolean state) {
        if (selectAllState != state) {
            changed = true;
        }
        selectAllState = state;
    }

    public boolean getSelectAllState() {
        return selectAllState;
    }

    public boolean isChanged() {
        return changed;
    }

    /**
     * After release, clicks and switch toggles do nothing, because each handler checks its
     * listener for null.
     */
    @Override
    public void release() {
        actionListener = null;
        selectAllListener = null;
    }

    /**
     * Callbacks for the title-bar form: switch toggles and title taps.
     */
    public interface OnHeaderActionListener {
        void onSwitchChanged(boolean value);
        void onHeaderClick();
    }

    /**
     * Callback for the date-section form, given the header's bind-time position.
     */
    public interface OnSelectAllListener {
        void onSelectAllClick(int position);
    }

    public void setSelectAllListener(OnSelectAllListener selectAllListener) {
        this.selectAllListener = selectAllListener;
    }

    /**
     * Holder for the date-section form. The constructor sets both text views to the content-header
     * height and applies the shared font at the content-header font size through
     * ScreenLayoutManager.
     */
    static class SelectAllHeaderViewHolder extends FlexibleViewHolder {
        public View underline;
        public TextView headerText;
        public TextView selectAllText;

        public SelectAllHeaderViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);
            underline = view.findViewById(R.id.underline);
            headerText = (TextView) view.findViewById(R.id.header);
            selectAllText = (TextView) view.findViewById(R.id.btn_select_all);

            ScreenLayoutManager slm = ScreenLayoutManager.getInstance(view.getContext());
            slm.setTextSize(headerText, R.dimen.album_grid_content_header_font_size);
            slm.setTextSize(selectAllText, R.dimen.album_grid_content_header_font_size);

            int h = (int) slm.getDimension(R.dimen.album_grid_content_header_height);

            ScreenLayoutManager.setHeight(h, headerText, selectAllText);

            slm.setTypeface(FontUtils.getTypeface(view.getContext()), R.dimen.album_grid_content_header_font_size, new TextView[]{headerText});
            slm.setTypeface(FontUtils.getTypeface(view.getContext()), R.dimen.album_grid_content_header_font_size, new TextView[]{selectAllText});
        }
    }

    /**
     * Holder for the title-bar form, sized and styled once when it is created.
     */
    static class TitleHeaderViewHolder extends FlexibleViewHolder {
        public RippleRelativeLayout titleButton;
        public TextView titleText;
        public TextView navTitleText;
        public View dividerView;
        public SwitchButton contentSwitch;

        public TitleHeaderViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);

            // The layout width is forced to the full screen width taken from
            // CameraConfig.screenSize.
            view.getLayoutParams().width = CameraConfig.screenSize.x;

            titleButton = (RippleRelativeLayout) view.findViewById(R.id.btn_title_header);
            titleButton.setRippleColor(CameraConfig.themeColorDark);
            titleText = (TextView) titleButton.findViewById(R.id.tv_title_header);
            navTitleText = (TextView) view.findViewById(R.id.tv_nav_title_header);

            dividerView = view.findViewById(R.id.iv_title_header_divider);
            contentSwitch = (SwitchButton) view.findViewById(R.id.switch_content_type);

            ScreenLayoutManager slm = ScreenLayoutManager.getInstance(view.getContext());
            slm.setTextSize(navTitleText, R.dimen.album_grid_header_font_size);
            slm.setTextSize(titleText, R.dimen.album_grid_header_font_size);

            int h = (int) slm.getDimension(R.dimen.album_grid_header_height);

            ScreenLayoutManager.setHeight(h, titleButton);

            int drawablePadding = (int) slm.getDimension(R.dimen.album_grid_header_drawable_padding);
            navTitleText.setCompoundDrawablePadding(drawablePadding);
            titleText.setCompoundDrawablePadding(drawablePadding);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) contentSwitch.getLayoutParams();
            lp.rightMargin = (int) slm.getDimension(R.dimen.album_grid_header_switch_right_margin);
            // setLayoutParams is called after editing the margin so that the new right margin
            // takes effect.
            contentSwitch.setLayoutParams(lp);

            slm.setTypeface(FontUtils.getTypeface(view.getContext()), R.dimen.album_grid_header_font_size, new TextView[]{titleText});
            slm.setTypeface(FontUtils.getTypeface(view.getContext()), R.dimen.album_grid_header_font_size, new TextView[]{navTitleText});
        }
    }
}
