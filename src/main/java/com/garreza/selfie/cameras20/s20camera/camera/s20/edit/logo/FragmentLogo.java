/*
 * Shows a slide-up panel holding a two-column grid of stamps supplied by LogoManager. Grid
 * position 0 means "no stamp"; every later position maps to stamp index position-1, and the chosen
 * stamp is passed to an OnLogoSelectListener. A touch-swallowing text overlay covers the grid when
 * the watermark is already attached or is switched off. The panel slides in when the activity is
 * created or the fragment is unhidden. It slides out on back or hide, and the end of that
 * animation calls remove(). onDestroyView saves LogoManager and releases the views, animations and
 * listeners.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit.logo;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.ScreenLayoutManager;
import com.jpbrothers.base.util.FontUtils;
import com.jpbrothers.base.util.MemoryCleaner;
import com.jpbrothers.base.util.ViewRecycler;
import com.jpbrothers.base.util.log.Logger;

public class FragmentLogo extends CandyFragment
{

    /**
     * Read by readShotDate during onCreateView, so it must be set before the view is created.
     */
    private String logoPath;
    private Animation showAnimation;
    private Animation hideAnimation;
    private View contentView = null;
    private OnPanelShowListener startListener = null;
    private ScreenLayoutManager displayUtils;
    private final int grayColor = 0xff999999;
    private final int lightGrayColor = 0xffd1d1d1;
    /**
     * Duration in milliseconds for both the show and the hide animation.
     */
    private final int animDuration = 250;
    /**
     * Because the default is WATERMARK, the applyLogoType(logoType) call in onCreateView returns
     * immediately.
     */
    private LogoType logoType = LogoType.WATERMARK;
    private View rootView = null;
    private RecyclerView logoList;
    private GridLayoutManager layoutManager;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private int position = 0;
    private TextView disableText;
    private OnLogoSelectListener selectionListener = null;
    private OnPanelHideListener dismissListener = null;
    private ConstraintLayout previewLayout;
    private ImageView previewImage;
    private LogoAdapter logoAdapter;
    private LogoManager logoManager;
    private boolean visibleFlag = false;
    /**
     * Zero-based stamp index, or -1 when "no stamp" is chosen. It is one less than the adapter
     * position.
     */
    private int selectedIndex;
    private boolean disabledOff;
    private boolean attached;

    public enum LogoType
    {
        DATE_TIME, WATERMARK
    }

    public enum DisableState
    {
        DISABLE_OFF, DISABLE_ALREADY_ATTACHED,
    }

    public void setContentView(View view)
    {
        contentView = view;
    }

    @Override
    protected void init()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Both animations are built here, before the view exists. Their end handlers use logoList
        // and rootView, which are assigned in onCreateView.
        showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
        showAnimation.setDuration(animDuration);
        showAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                if (startListener != null) {
                    startListener.onShown();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Marks the layout complete only once the slide-in has finished, and returns the
                // grid to its top.
                mIsLayoutComplete = true;
                logoList.scrollToPosition(0);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });

        hideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
        hideAnimation.setDuration(animDuration);
        hideAnimation.setAnimationListener(new Animation.AnimationListener()
        {

            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // The listener is cleared before remove(), so onDestroyView does not call onHidden
                // again after hidePanel has already done so. The root is made invisible so a later
                // showPanel passes its visibility check.
                dismissListener = null;
                remove();
                if (rootView != null) {
                    rootView.clearAnimation();
                    rootView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Without an activity, no view is created and null is returned.
        if (getActivity() == null) {
            if (getActivity() != null && getActivity().getFragmentManager() != null && getActivity().getFragmentManager().beginTransaction() != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
            }
            return null;
        }

        displayUtils = ScreenLayoutManager.getInstance(getContext());
        logoManager = LogoManager.getInstance(getContext());
        rootView = inflater.inflate(R.layout.fragment_logo, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        // Starts invisible; showPanel makes it visible and starts the slide-up animation.
        rootView.setVisibility(View.INVISIBLE);

        disableText = rootView.findViewById(R.id.tv_disable);
        disableText.setTypeface(FontUtils.getTypeface(getContext()));
        // The overlay consumes every touch, so taps on it never reach the grid behind it.
        disableText.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });
        layoutManager = new GridLayoutManager(getContext(), 2);
        layoutManager.setAutoMeasureEnabled(false);
        // The overlay and the list get the same height, half the screen height minus the offset.
        // For example, a screen height of 1920 with an offset of 100 gives 860.
        ScreenLayoutManager.setHeight((CameraConfig.screenSize.y / 2) - CameraConfig.heightOffset, disableText);

        applyLogoType(logoType);

        logoAdapter = new LogoAdapter(getContext(), logoManager, disabledOff);
        logoAdapter.setListener(selectCallback);
        logoAdapter.setLogoListener(itemListener);
        logoList = rootView.findViewById(R.id.rv_logo);

        // A zero change duration makes selection updates redraw immediately instead of
        // crossfading.
        logoList.getItemAnimator().setChangeDuration(0);
        ScreenLayoutManager.setHeight((CameraConfig.screenSize.y / 2) - CameraConfig.heightOffset, logoList);
        logoList.setLayoutManager(layoutManager);
        logoList.setAdapter(logoAdapter);
        logoList.setHasFixedSize(true);

        // Loads the shot date for logoPath and then rebuilds the stamp list.
        if (logoManager != null) {
            logoManager.readShotDate(logoPath);
            logoManager.refreshStamps();
        }

        return rootView;
    }

    @Override
    protected void findViews(View root)
    {

    }

    @Override
    protected int getLayoutRes()
    {
        return R.layout.fragment_logo;
    }

    /**
     * DISABLE_ALREADY_ATTACHED sets the "already applied" message, while DISABLE_OFF keeps
     * whatever text is already shown. Both make the overlay visible and scroll the list back to
     * the top.
     */
    private void applyDisableState(TextView textView, DisableState state)
    {
        if (textView != null) {
            switch (state) {
                case DISABLE_ALREADY_ATTACHED:
                    textView.setText(getString(R.string.watermark_already_applied));
                    break;
                case DISABLE_OFF:
                    break;
            }
            textView.setVisibility(View.VISIBLE);
            if (logoList != null) {
                logoList.scrollToPosition(0);
            }
        }
    }

    private void hideDisableText(TextView textView)
    {
        if (textView != null) {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Adapter index 0 or less maps to -1 and a null drawable. Index 3, for example, maps to
     * selectedIndex 2 and getStamps().get(2). The listener is not notified while a watermark is
     * attached.
     */
    private LogoAdapter.SelectListener selectCallback = new LogoAdapter.SelectListener()
    {
        @Override
        public void onItemSelected(int index)
        {
            if (index <= 0) {
                selectedIndex = -1;
            } else {
                selectedIndex = index - 1;
            }

            if (selectionListener != null && logoManager != null && !attached) {
                selectionListener.onLogoSelected(index <= 0 ? null : logoManager.getStamps().get(index - 1));
            }
        }
    };

    public void setSelectedIndex(int selected)
    {
        selectedIndex = selected;
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    public boolean isDisabledOff()
    {
        return disabledOff;
    }

    /**
     * Turning this off hides the overlay only when nothing is attached, so the "already applied"
     * overlay stays in place.
     */
    public void setDisabledOff(boolean off)
    {
        disabledOff = off;
        if (disabledOff) {
            applyDisableState(disableText, DisableState.DISABLE_OFF);
        } else if (!attached) {
            hideDisableText(disableText);
        }
    }

    /**
     * Ignored completely, including the attached flag itself, until the adapter exists in
     * onCreateView. While attached, the adapter's select listener is removed, so taps make no
     * selection.
     */
    public void setAttached(boolean value)
    {
        if (this.logoAdapter != null) {
            attached = value;
            if (attached) {
                applyDisableState(disableText, DisableState.DISABLE_ALREADY_ATTACHED);
            } else {
                hideDisableText(disableText);
            }
            logoAdapter.setListener(attached ? null : selectCallback);
        }
    }

    public boolean isAttached()
    {
        return attached;
    }

    public void setSelectionListener(OnLogoSelectListener selectionListener)
    {
        this.selectionListener = selectionListener;
    }

    public void setDismissListener(OnPanelHideListener dismissListener)
    {
        this.dismissListener = dismissListener;
    }

    /**
     * Does nothing when the type is unchanged. WATERMARK needs no further work. DATE_TIME syncs
     * the adapter's selection and enabled state with the attached flag and updates the overlay,
     * where the attached state takes precedence over disabledOff.
     */
    private void applyLogoType(LogoType logoType)
    {
        if (this.logoType == null || this.logoType != logoType) {
            this.logoType = logoType;
        } else {
            return;
        }


        switch (this.logoType) {
        case WATERMARK:
            break;
        case DATE_TIME:
            if (logoList != null && logoAdapter != null) {
                logoAdapter.selectPosition(selectedIndex == -1 ? -1 : selectedIndex);
                logoAdapter.setEnabled(attached);
            }

            if (attached) {
                applyDisableState(disableText, DisableState.DISABLE_ALREADY_ATTACHED);
            } else {
                if (disabledOff) {
                    applyDisableState(disableText, DisableState.DISABLE_OFF);
                } else {
                    hideDisableText(disableText);
                }
            }
            break;
        }
    }

    /**
     * Ripple clicks are handled the same way as normal clicks.
     */
    @Override
    public void onClickRipple(View v)
    {
        onClickView(v);
    }

    private LogoListener itemListener = new LogoListener()
    {
    };

    @Override
    public void onDestroyView()
    {

        Logger.trace();

        // The preview views are detached from their parents, and each is nulled only if it had a
        // parent.
        if (previewImage != null) {
            if (previewImage.getParent() != null) {
                ((ViewGroup) previewImage.getParent()).removeView(previewImage);
                previewImage = null;
            }
        }

        if (previewLayout != null) {
            if (previewLayout.getParent() != null) {
                ((ViewGroup) previewLayout.getParent()).removeView(previewLayout);
                previewLayout = null;
            }
        }

        // Notifies the hide listener if no hide animation already consumed it.
        if (dismissListener != null) {
            dismissListener.onHidden();
            dismissListener = null;
        }

        if (showAnimation != null) {
            showAnimation.cancel();
            showAnimation = null;
        }

        if (hideAnimation != null) {
            hideAnimation.cancel();
            hideAnimation = null;
        }

        if (rootView != null) {
            ViewRecycler.recycle(rootView);
            rootView = null;
        }

        // Persists the stamp state before the manager reference is dropped.
        if (logoManager != null) {
            logoManager.save();
            logoManager = null;
        }

        selectionListener = null;
        prefsEditor = null;
        prefs = null;

        MemoryCleaner.clean();
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // initiate show panel animation
        showPanel();
    }

    @Override
    public boolean onBackPressed()
    {
        // Back is always consumed here; it starts the slide-out instead of passing the press on.
        hidePanel();
        return true;
    }

    @Override
    public void onPause()
    {

        super.onPause();
    }

    @Override
    public void onResume()
    {

        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        if (hidden) {
            hidePanel();
        } else {
            showPanel();
        }
    }

    /**
     * Notifies the hide listener immediately, even if the panel is not visible. The slide-out
     * animation runs only when the root is visible, and its end handler removes the fragment.
     */
    public void hidePanel()
    {

        if (dismissListener != null) {
            dismissListener.onHidden();
        }

        if (rootView != null && rootView.getVisibility() == View.VISIBLE) {
            rootView.startAnimation(hideAnimation);
        }
    }

    public void showPanel()
    {
        // The visibility check keeps repeated calls from restarting the slide-in.
        if (rootView != null && rootView.getVisibility() != View.VISIBLE) {
            rootView.setVisibility(View.VISIBLE);
            rootView.startAnimation(showAnimation);
        }
    }

    public void setLogoPath(String logoPath)
    {
        this.logoPath = logoPath;
    }

    public void setStartListener(OnPanelShowListener startListener)
    {
        this.startListener = startListener;
    }

    /**
     * Returns 0 when no view has been created.
     */
    public float getPanelY()
    {
        if (rootView != null) {
            return rootView.getY();
        }
        return 0;
    }

    public interface OnLogoSelectListener
    {
        /**
         * Receives the chosen stamp, or null when "no stamp" is chosen.
         */
        void onLogoSelected(Drawable logo);
    }

    public interface OnPanelHideListener
    {
        void onHidden();
    }

    public interface OnPanelShowListener
    {
        void onShown();
    }

    public interface LogoListener
    {
    }
}
