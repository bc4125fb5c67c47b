// Stand-in for the maker's base library (not available): full-screen dialog with a title, a message, optional custom content and two buttons.
package com.jpbrothers.base.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.jpbrothers.android.engine.R;
import com.jpbrothers.base.screen.ScreenLayout;
import com.jpbrothers.base.util.FontUtils;

/**
 * The content view is R.layout.base_dialog, or the layout given to setLayoutView. In it the
 * dialog looks up (each one optional) ly_dialog (the panel), tv_title, tv_message, iv_caution,
 * ly_dialog_custom (where a CUSTOM dialog puts the child layout of getChideLayoutRes), btn_posi
 * and btn_nega.
 * A layout without tv_message shows the message in tv_title.
 * Build order on first show: views found, child inflated, onInitLayout(), resizeLayout(),
 * resizeCustomResizeLayout(child, or the content root when there is no child).
 * btn_posi and btn_nega report to the DialogResultListener; without one they dismiss the dialog.
 */
public class BaseDialog extends Dialog implements View.OnClickListener {

    public enum DialogType {
        ALERT,
        CUSTOM
    }

    public interface DialogResultListener {
        void onResultPositive(BaseDialog dialog);

        void onResultNegative(BaseDialog dialog);
    }

    /** The same callback under the name some screens use. */
    public interface OnDialogResultListener extends DialogResultListener {
    }

    protected ViewGroup ly_dialog;
    protected ScreenLayout mDisHelper;

    private int layoutRes = 0;
    private DialogType dialogType = DialogType.ALERT;
    /** The custom type name set by setCustomType, for subclasses that vary by it. */
    protected String customType;
    private DialogResultListener resultListener;
    private CharSequence title;
    private CharSequence message;
    private CharSequence positiveText;
    private CharSequence negativeText;
    private int cautionIcon = 0;
    private boolean built = false;

    private View rootView;
    private TextView titleView;
    private TextView messageView;
    private ImageView cautionView;
    private TextView positiveButton;
    private TextView negativeButton;

    public BaseDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        mDisHelper = ScreenLayout.getInstance(context);
    }

    public BaseDialog(Context context, CharSequence message, DialogResultListener listener) {
        this(context, null, message, listener);
    }

    public BaseDialog(Context context, CharSequence title, CharSequence message, DialogResultListener listener) {
        this(context);
        this.title = title;
        this.message = message;
        this.resultListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        rootView = LayoutInflater.from(getContext()).inflate(layoutRes != 0 ? layoutRes : R.layout.base_dialog, null);
        setContentView(rootView);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        View panel = findViewById(R.id.ly_dialog);
        ly_dialog = panel instanceof ViewGroup ? (ViewGroup) panel : null;
        titleView = findViewById(R.id.tv_title);
        messageView = findViewById(R.id.tv_message);
        cautionView = findViewById(R.id.iv_caution);
        positiveButton = findViewById(R.id.btn_posi);
        negativeButton = findViewById(R.id.btn_nega);
        if (positiveButton != null) {
            positiveButton.setOnClickListener(this);
        }
        if (negativeButton != null) {
            negativeButton.setOnClickListener(this);
        }

        View child = null;
        ViewGroup childContainer = findViewById(R.id.ly_dialog_custom);
        if (dialogType == DialogType.CUSTOM && childContainer != null && getChideLayoutRes() != 0) {
            child = LayoutInflater.from(getContext()).inflate(getChideLayoutRes(), childContainer, false);
            childContainer.addView(child);
            childContainer.setVisibility(View.VISIBLE);
        }

        built = true;
        applyTexts();
        applyCautionIcon();

        onInitLayout();
        resizeLayout();
        resizeCustomResizeLayout(child != null ? child : rootView);
    }

    /** Called once the views are found; subclasses look up their own views here. */
    protected void onInitLayout() {
        Typeface typeface = getAppTypeface();
        if (typeface != null) {
            for (TextView v : new TextView[]{titleView, messageView, positiveButton, negativeButton}) {
                if (v != null) {
                    v.setTypeface(typeface);
                }
            }
        }
    }

    /** Sizes the dialog frame; called after onInitLayout. */
    protected void resizeLayout() {
    }

    /** Sizes the custom content; called last with the child view (or the content root). */
    protected void resizeCustomResizeLayout(View customLayout) {
    }

    /** The child layout placed in ly_dialog_custom; 0 for none. */
    protected int getChideLayoutRes() {
        return 0;
    }

    protected Typeface getAppTypeface() {
        return FontUtils.getTypeface(getContext());
    }

    public BaseDialog setLayoutView(int layoutRes) {
        this.layoutRes = layoutRes;
        return this;
    }

    public BaseDialog setDialogType(DialogType type) {
        this.dialogType = type;
        return this;
    }

    public BaseDialog setCustomType(String customType) {
        this.customType = customType;
        return this;
    }

    public BaseDialog setOnDialogResult(DialogResultListener listener) {
        this.resultListener = listener;
        return this;
    }

    public BaseDialog setAlertButtonPosi(int textRes) {
        return setAlertButtonPosi(getContext().getString(textRes));
    }

    public BaseDialog setAlertButtonPosi(CharSequence text) {
        this.positiveText = text;
        applyTexts();
        return this;
    }

    public BaseDialog setAlertButtonNega(int textRes) {
        return setAlertButtonNega(getContext().getString(textRes));
    }

    public BaseDialog setAlertButtonNega(CharSequence text) {
        this.negativeText = text;
        applyTexts();
        return this;
    }

    public BaseDialog setCautionIcon(int drawableRes) {
        this.cautionIcon = drawableRes;
        applyCautionIcon();
        return this;
    }

    private void applyTexts() {
        if (!built) {
            return;
        }
        boolean hasTitle = !TextUtils.isEmpty(title);
        boolean hasMessage = !TextUtils.isEmpty(message);
        if (messageView != null) {
            if (hasMessage) {
                messageView.setText(message);
            }
            messageView.setVisibility(hasMessage ? View.VISIBLE : View.GONE);
            if (titleView != null) {
                if (hasTitle) {
                    titleView.setText(title);
                }
                titleView.setVisibility(hasTitle ? View.VISIBLE : View.GONE);
            }
        } else if (titleView != null && (hasTitle || hasMessage)) {
            titleView.setText(hasTitle ? title : message);
        }
        if (positiveButton != null && positiveText != null) {
            positiveButton.setText(positiveText);
        }
        if (negativeButton != null && negativeText != null) {
            negativeButton.setText(negativeText);
        }
    }

    private void applyCautionIcon() {
        if (built && cautionView != null && cautionIcon != 0) {
            cautionView.setImageResource(cautionIcon);
            cautionView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == positiveButton) {
            if (resultListener != null) {
                resultListener.onResultPositive(this);
            } else {
                dismiss();
            }
        } else if (v == negativeButton) {
            if (resultListener != null) {
                resultListener.onResultNegative(this);
            } else {
                dismiss();
            }
        }
    }
}
