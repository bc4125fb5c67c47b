package com.garreza.selfie.cameras20.s20camera.camera.s20.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;

/**
 * Base fragment: inflates getLayoutRes into root, then runs findViews and init. Once the view is
 * created the enter animation runs (onPreEnterAnim, enterAnim, onPostEnterAnim), and after the first
 * layout pass onLayoutComplete. Clicks go to onClickView; remove plays exitAnim and then detaches.
 */
public abstract class CandyFragment extends Fragment implements View.OnClickListener {

    protected View root;
    /** Set once the fragment's view has been laid out (subclasses with their own entry set it too). */
    protected boolean mIsLayoutComplete = false;

    @LayoutRes
    protected int getLayoutRes() {
        return 0;
    }

    protected void findViews(View root) {
    }

    protected void init() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getLayoutRes() == 0) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        root = inflater.inflate(getLayoutRes(), container, false);
        findViews(root);
        init();
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (root == null) {
            root = view;
        }
        enterAnim(null);

        // onLayoutComplete runs once, after the first layout pass of the fragment's view.
        final View laidOut = view;
        laidOut.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                laidOut.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mIsLayoutComplete = true;
                if (isAdded()) {
                    onLayoutComplete();
                }
            }
        });
    }

    /**
     * Default enter: the hooks around enterAnim(), with no animation of its own. The listener, if
     * any, is told the entry ended.
     */
    protected void enterAnim(AnimatorListenerAdapter listener) {
        onPreEnterAnim();
        enterAnim();
        onPostEnterAnim();
        if (listener != null) {
            listener.onAnimationEnd(null);
        }
    }

    protected void enterAnim() {
    }

    protected void onPreEnterAnim() {
    }

    protected void onPostEnterAnim() {
    }

    protected void onLayoutComplete() {
    }

    /**
     * Default exit: root fades out over 150 ms, then the listener hears the end.
     */
    protected void exitAnim(AnimatorListenerAdapter listener) {
        if (root == null) {
            if (listener != null) {
                listener.onAnimationEnd(null);
            }
            return;
        }
        ObjectAnimator fade = ObjectAnimator.ofFloat(root, View.ALPHA, root.getAlpha(), 0f);
        fade.setDuration(150);
        if (listener != null) {
            fade.addListener(listener);
        }
        fade.start();
    }

    /** Plays the exit animation, then detaches this fragment. */
    public void remove() {
        exitAnim(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                detachFragment();
            }
        });
    }

    /** Removes this fragment from the manager that holds it: the parent's first, else the activity's. */
    public void detachFragment() {
        FragmentManager manager = null;
        if (getParentFragment() != null) {
            manager = getParentFragment().getChildFragmentManager();
        } else if (getActivity() != null) {
            manager = getActivity().getSupportFragmentManager();
        }
        if (manager != null && isAdded()) {
            manager.beginTransaction().remove(getCurrentFragment()).commitAllowingStateLoss();
        }
    }

    public Fragment getCurrentFragment() {
        return this;
    }

    /** True when the fragment consumed the back press. */
    public boolean onBackPressed() {
        return false;
    }

    public boolean handleBack() {
        return onBackPressed();
    }

    @Override
    public void onClick(View v) {
        onClickView(v);
    }

    protected void onClickView(View v) {
    }

    /** Clicks from ripple views take the same route as plain clicks. */
    public void onClickRipple(View v) {
        onClickView(v);
    }

    /** The app's shared preferences, or null while the fragment has no context. */
    public SharedPreferences getPref() {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(CameraConfig.prefName, Context.MODE_PRIVATE);
    }

    /** Shows the message in the host activity's toast area. */
    protected void showToast(boolean error, String msg) {
        FragmentActivity activity = getActivity();
        if (activity instanceof CandyActivity) {
            ((CandyActivity) activity).showToast(error, msg);
        } else if (activity instanceof AppActivity) {
            ((AppActivity) activity).showToast(error, msg);
        }
    }
}
