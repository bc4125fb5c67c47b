// Stand-in for the maker's base library (not available): dialog that lists permissions with a confirm and a cancel button.
package com.jpbrothers.base;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.jpbrothers.android.engine.R;

/**
 * Shows one row per permission (its system label) and two buttons: btn_posi calls the positive
 * listener, btn_nega the negative one; the listeners decide whether to dismiss. The layouts are
 * those registered through JPActivity.registerDialogLayout when they hold btn_posi, else
 * base_dialog_permission and base_dialog_permission_item. Rows go into ly_permission_list (or
 * ly_dialog), each row's text into tv_permission (or the row itself when it is a TextView).
 */
public class PermissionDialog extends Dialog {

    private static int dialogLayout = 0;
    private static int itemLayout = 0;

    private final String[] permissions;
    private final View.OnClickListener negativeListener;
    private final View.OnClickListener positiveListener;

    public PermissionDialog(Context context, String[] permissions, View.OnClickListener negativeListener,
                            View.OnClickListener positiveListener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.permissions = permissions != null ? permissions : new String[0];
        this.negativeListener = negativeListener;
        this.positiveListener = positiveListener;
    }

    static void registerLayouts(int dialogLayoutRes, int itemLayoutRes) {
        dialogLayout = dialogLayoutRes;
        itemLayout = itemLayoutRes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(getContext());

        View root = null;
        int rowLayout = R.layout.base_dialog_permission_item;
        if (dialogLayout != 0) {
            View registered = inflater.inflate(dialogLayout, null);
            if (registered.findViewById(R.id.btn_posi) != null) {
                root = registered;
                if (itemLayout != 0) {
                    rowLayout = itemLayout;
                }
            }
        }
        if (root == null) {
            root = inflater.inflate(R.layout.base_dialog_permission, null);
        }
        setContentView(root);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        View list = root.findViewById(R.id.ly_permission_list);
        if (!(list instanceof ViewGroup)) {
            list = root.findViewById(R.id.ly_dialog);
        }
        if (list instanceof ViewGroup) {
            ViewGroup rows = (ViewGroup) list;
            for (String permission : permissions) {
                View row = inflater.inflate(rowLayout, rows, false);
                View text = row.findViewById(R.id.tv_permission);
                if (text == null) {
                    text = row;
                }
                if (text instanceof TextView) {
                    ((TextView) text).setText(getLabel(permission));
                }
                rows.addView(row);
            }
        }

        View positive = root.findViewById(R.id.btn_posi);
        if (positive != null) {
            positive.setOnClickListener(v -> {
                if (positiveListener != null) {
                    positiveListener.onClick(v);
                } else {
                    dismiss();
                }
            });
        }
        View negative = root.findViewById(R.id.btn_nega);
        if (negative != null) {
            negative.setOnClickListener(v -> {
                if (negativeListener != null) {
                    negativeListener.onClick(v);
                } else {
                    dismiss();
                }
            });
        }
    }

    /** The system label of a permission, or its last name part when it has none. */
    private CharSequence getLabel(String permission) {
        PackageManager pm = getContext().getPackageManager();
        try {
            PermissionInfo info = pm.getPermissionInfo(permission, 0);
            CharSequence label = info.loadLabel(pm);
            if (label != null && label.length() > 0 && !permission.contentEquals(label)) {
                return label;
            }
        } catch (Exception ignored) {
        }
        int dot = permission.lastIndexOf('.');
        return dot >= 0 ? permission.substring(dot + 1) : permission;
    }
}
