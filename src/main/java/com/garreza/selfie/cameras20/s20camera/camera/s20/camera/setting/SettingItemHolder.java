/*
 * Adapts a FragmentSetting.SettingItem to a FlexibleAdapter row. The item's type code decides
 * which views the row shows and what a tap does. ItemViewHolder remembers the holder last bound to
 * it and sends taps on the whole row to onRowClicked. onRowClicked changes the setting through the
 * SettingItem and then calls refreshItem.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera.setting;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.jpbrothers.base.ui.flexibleadapter.FlexibleAdapter;
import com.jpbrothers.base.ui.flexibleadapter.items.AbstractFlexibleItem;
import com.jpbrothers.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;

import java.util.List;

/**
 * One row of the settings list, drawn from a {@link FragmentSetting.SettingItem}: an option row
 * (checked while active), a toggle row (switch reading the stored value), a button row, the
 * watermark row (opens the logo selector) or the version row.
 */
public class SettingItemHolder extends AbstractFlexibleItem<SettingItemHolder.ItemViewHolder> {
    /**
     * These codes must match getItemType; any other value shows only title, icon and hint, and a
     * tap on it does nothing.
     */
    private static final int TYPE_OPTION = 1;
    private static final int TYPE_TOGGLE = 2;
    private static final int TYPE_BUTTON = 3;
    private static final int TYPE_LOGO = 4;
    private static final int TYPE_VERSION = 5;

    private final FragmentSetting.SettingItem settingItem;

    public SettingItemHolder(FragmentSetting.SettingItem settingItem) {
        this.settingItem = settingItem;
        // With selection, drag and swipe off, the row click listener is the only way to interact
        // with the row.
        setSelectable(false);
        setDraggable(false);
        setSwipeable(false);
    }

    public FragmentSetting.SettingItem getSettingItem() {
        return settingItem;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.line_setting_item;
    }

    @Override
    public ItemViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        return new ItemViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ItemViewHolder holder, int position, List payloads) {
        holder.bind(this);
    }

    /**
     * Runs the row's action. Option rows apply their value, toggle rows flip and store the
     * setting (or ask for the permissions it still lacks), button rows run their action and the
     * watermark row opens the logo selector.
     */
    void onRowClicked() {
        switch (settingItem.getItemType()) {
            case TYPE_OPTION:
                settingItem.applyPreferenceValue(false);
                // Called after the value is applied, so the refresh sees the new value.
                settingItem.refreshItem();
                break;
            case TYPE_TOGGLE:
                // A disabled toggle ignores taps entirely; bind also dims it to 0.4 alpha.
                if (settingItem.isDisabledState()) {
                    return;
                }
                // While permissions are missing, a tap requests them and leaves the value as it
                // is; bind meanwhile shows the switch off.
                if (settingItem.needsPermission()) {
                    settingItem.requestItemPermissions();
                    return;
                }
                // Stores the opposite of the current value, e.g. on becomes off.
                settingItem.applySettingValue(!settingItem.isSettingOn());
                settingItem.refreshItem();
                break;
            case TYPE_BUTTON:
                settingItem.handleClick();
                break;
            case TYPE_LOGO:
                settingItem.onPositionChanged(1);
                // Attached after the selector restored its selection, so only a tap reaches it:
                // row 0 is "no watermark", row n is stamp n - 1. The choice is saved and the
                // selector slides out.
                settingItem.setLogoSelection(row -> {
                    // Row 0 stores -1.
                    CameraConfig.lastSelectedIndex = row - 1;
                    // Without a logo manager the index is still set in memory but not saved.
                    if (settingItem.getLogoManager() != null) {
                        settingItem.getLogoManager().savePrefs();
                    }
                    settingItem.hideWatermark();
                });
                break;
        }
    }

    /**
     * Returns "" if the package is not found, so bind hides the hint on the version row.
     */
    static String versionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static class ItemViewHolder extends FlexibleViewHolder {
        private final ImageView icon;
        private final TextView title;
        private final TextView hint;
        private final SwitchCompat toggle;
        private final ImageView check;
        /**
         * Null until the first bind; taps before that are ignored.
         */
        private SettingItemHolder item;

        public ItemViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            icon = view.findViewById(R.id.iv_setting_icon);
            title = view.findViewById(R.id.tv_setting_title);
            hint = view.findViewById(R.id.tv_setting_hint);
            toggle = view.findViewById(R.id.sw_setting);
            check = view.findViewById(R.id.iv_setting_check);
            // The switch only shows the state; the row takes the tap.
            toggle.setClickable(false);
            view.setOnClickListener(v -> {
                if (item != null) {
                    item.onRowClicked();
                }
            });
        }

        void bind(SettingItemHolder item) {
            this.item = item;
            FragmentSetting.SettingItem setting = item.getSettingItem();
            int type = setting.getItemType();
            // The summary, when present, replaces the title.
            title.setText(setting.getSummary() != null ? setting.getSummary() : setting.getTitle());
            icon.setImageDrawable(setting.getIcon());
            // The icon is hidden when the item has none.
            icon.setVisibility(setting.getIcon() != null ? View.VISIBLE : View.GONE);

            // The version row shows the installed version name instead of a setting value.
            String detail = type == TYPE_VERSION ? versionName(itemView.getContext()) : setting.getDisplayValue();
            hint.setText(detail);
            // The hint is hidden when it is null or empty.
            hint.setVisibility(detail != null && !detail.isEmpty() ? View.VISIBLE : View.GONE);

            toggle.setVisibility(type == TYPE_TOGGLE ? View.VISIBLE : View.GONE);
            check.setVisibility(type == TYPE_OPTION ? View.VISIBLE : View.GONE);
            if (type == TYPE_TOGGLE) {
                // The switch reads on only when no permissions are pending and the setting is on.
                toggle.setChecked(setting.getPermissions() == null && setting.isSettingOn());
                toggle.setEnabled(!setting.isDisabledState());
                itemView.setAlpha(setting.isDisabledState() ? 0.4f : 1f);
            } else {
                // Alpha is reset because a recycled holder may have been dimmed by a disabled
                // toggle row.
                itemView.setAlpha(1f);
            }
            if (type == TYPE_OPTION) {
                // The active state is mirrored to the check and to the row as selected and
                // activated, so their drawable states can follow it.
                check.setSelected(setting.isActive());
                check.setActivated(setting.isActive());
                itemView.setSelected(setting.isActive());
            }
            // Only the version row is not clickable.
            itemView.setClickable(type != TYPE_VERSION);
        }
    }
}
