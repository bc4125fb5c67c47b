// Stand-in for the maker's base library (not available): layout that slides a sheet view up over its content.
package com.jpbrothers.base.ui.bottomsheet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout's own children are the content. showWithSheetView puts a sheet view at the bottom
 * over a dimmed content: only its top "peek" part (setPeekSheetTranslation, px) shows when the
 * sheet is taller. A tap on the dimmed content dismisses the sheet; with
 * setInterceptContentTouch(true) the content gets no touches while a sheet is shown.
 * dismissSheet slides the sheet out, removes it and tells every OnSheetDismissedListener.
 */
public class BottomSheetLayout extends FrameLayout {

    private static final long DURATION = 200L;

    private final List<OnSheetDismissedListener> dismissedListeners = new ArrayList<>();
    private OnSheetDismissedListener sheetOwnerListener;
    private View dimView;
    private View sheetView;
    private float peekTranslation = 0f;
    private boolean interceptContentTouch = false;
    private boolean dismissing = false;

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setInterceptContentTouch(boolean intercept) {
        this.interceptContentTouch = intercept;
    }

    /** Height of the sheet part that shows, in px; 0 shows the whole sheet. */
    public void setPeekSheetTranslation(float peek) {
        this.peekTranslation = peek;
        if (sheetView != null && !dismissing) {
            sheetView.setTranslationY(restingTranslation());
        }
    }

    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        if (listener != null) {
            dismissedListeners.add(listener);
        }
    }

    /** Shows sheet at the bottom; ownerListener hears about this sheet's dismissal only. */
    void showWithSheetView(View sheet, OnSheetDismissedListener ownerListener) {
        if (sheetView != null) {
            removeSheetNow();
        }
        dismissing = false;
        sheetOwnerListener = ownerListener;
        if (dimView == null) {
            dimView = new View(getContext());
            dimView.setBackgroundColor(Color.argb(100, 0, 0, 0));
            dimView.setOnClickListener(v -> dismissSheet());
        }
        if (dimView.getParent() == null) {
            addView(dimView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (sheet.getParent() instanceof ViewGroup) {
            ((ViewGroup) sheet.getParent()).removeView(sheet);
        }
        sheetView = sheet;
        sheet.setClickable(true);
        addView(sheet, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        sheet.setTranslationY(getHeight() > 0 ? getHeight() : 10000f);
        sheet.post(() -> {
            if (sheetView == sheet && !dismissing) {
                sheet.animate().translationY(restingTranslation()).setDuration(DURATION).setListener(null).start();
            }
        });
    }

    private float restingTranslation() {
        if (sheetView == null) {
            return 0f;
        }
        int height = sheetView.getHeight();
        if (peekTranslation > 0f && height > peekTranslation) {
            return height - peekTranslation;
        }
        return 0f;
    }

    public void dismissSheet() {
        if (sheetView == null || dismissing) {
            return;
        }
        dismissing = true;
        final View sheet = sheetView;
        float target = Math.max(sheet.getHeight(), 1);
        sheet.animate().translationY(target).setDuration(DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                sheet.animate().setListener(null);
                if (sheetView == sheet) {
                    removeSheetNow();
                }
            }
        }).start();
    }

    /** Removes the sheet at once and reports the dismissal. */
    void removeSheetNow() {
        View sheet = sheetView;
        if (sheet == null) {
            return;
        }
        sheet.animate().cancel();
        sheetView = null;
        dismissing = false;
        removeView(sheet);
        if (dimView != null) {
            removeView(dimView);
        }
        OnSheetDismissedListener owner = sheetOwnerListener;
        sheetOwnerListener = null;
        if (owner != null) {
            owner.onDismissed(this);
        }
        for (OnSheetDismissedListener listener : new ArrayList<>(dismissedListeners)) {
            listener.onDismissed(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (sheetView != null && interceptContentTouch && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            float sheetTop = sheetView.getTop() + sheetView.getTranslationY();
            if (ev.getY() < sheetTop) {
                // A touch on the content while the sheet is up dismisses the sheet instead.
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (sheetView != null && interceptContentTouch) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                dismissSheet();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
