/*
 * Shows the video edit controls (delete, share, save-as-GIF and cancel buttons, a volume seek bar
 * and an animated ad icon) and sends user actions to the hosting activity. The layout is inflated
 * once and cached. Each onCreateView call re-binds listeners and re-applies sizes taken from
 * CameraConfig. Volume changes go to an optional SeekListener. Button clicks go through
 * onClickView to ActivityAlbum or CandyActivity methods when the host is of that type. The ad
 * icon's frame animation is started in onViewCreated and stopped in onDetach.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.AdManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyActivity;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.ScreenLayoutManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.gallery.ActivityAlbum;
import com.jpbrothers.base.analytics.Analytics;
import com.jpbrothers.base.ui.ScaleConstraintLayout;
import com.jpbrothers.base.ui.ScaleImageView;
import com.jpbrothers.base.ui.StartPointSeekBar;
import com.jpbrothers.base.util.log.Logger;

public class FragmentEditVideo extends EditFragment{

    /**
     * Cached root view, kept across view re-creations so the layout is inflated only on the first
     * onCreateView.
     */
    private View contentView;

    private ScaleImageView saveGifButton;
    private ConstraintLayout bottomOxLayout;
    private ConstraintLayout bottomLayout;
    private StartPointSeekBar volumeSeekBar;
    private TextView volumeText;
    private ScaleConstraintLayout adPresentLayout;
    private ImageView adIconView;
    private ScaleImageView cancelButton;


    private void setup() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setup();
    }

    /**
     * Receives volume changes. While it is null, seek bar movements are ignored.
     */
    private SeekListener seekListener;

    public void setSeekListener(SeekListener seekListener) {
        this.seekListener = seekListener;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // When the cached view is reused, initViews and updateLayoutSizes still run so the same
        // widgets get their listeners and sizes again.
        if (contentView != null) {
            initViews(contentView);
            updateLayoutSizes();
            return contentView;
        }
        contentView = inflater.inflate(R.layout.fragment_edit_video, container, false);
        initViews(contentView);
        updateLayoutSizes();

        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The ad icon background is chosen from CameraConfig.isKorea, before the animation below
        // tries to start it.
        if (adIconView != null) {
            if (CameraConfig.isKorea) {
                adIconView.setBackgroundResource(R.drawable.ad1_animation_kr);
            } else {
                adIconView.setBackgroundResource(R.drawable.ad1_animation_eng);
            }
        }

        if (contentView != null) {
            // Clearing any running animation and resetting alpha to 0 makes the 300 ms fade-in
            // always start from fully transparent.
            contentView.clearAnimation();
            contentView.setAlpha(0f);
            contentView.animate().alpha(1f).setDuration(300).start();
        }

        // The cast throws if the background is not an AnimationDrawable, and the catch keeps that
        // from failing view creation. The animation is started only when it is not already
        // running.
        try {
            if (adIconView != null) {
                AnimationDrawable drawable = (AnimationDrawable) adIconView.getBackground();
                if (drawable != null) {
                    if (!drawable.isRunning()) {
                        drawable.start();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews(View contentView) {

        if (contentView == null) {
            return;
        }

        bottomOxLayout = contentView.findViewById(R.id.layout_bottom_ox);
        cancelButton = contentView.findViewById(R.id.btn_edit_cancel);
        bottomLayout = contentView.findViewById(R.id.layout_bottom);
        volumeSeekBar = contentView.findViewById(R.id.sb_volume);
        volumeText = contentView.findViewById(R.id.tv_volume);
        adPresentLayout = contentView.findViewById(R.id.layout_iconAdPresent);
        adIconView = contentView.findViewById(R.id.iv_iconAdPresent);


        // The delete and share buttons are stored in the bottomBar and imageView fields, which are
        // not declared in this file.
        bottomBar = (ScaleImageView) contentView.findViewById(R.id.btn_delete);
        imageView = (ScaleImageView) contentView.findViewById(R.id.btn_share);
        saveGifButton = (ScaleImageView) contentView.findViewById(R.id.btn_save_gif);


        cancelButton.setOnClickListener(this);
        bottomBar.setOnClickListener(this);
        imageView.setOnClickListener(this);
        saveGifButton.setOnClickListener(this);
        // On Android a later setOnClickListener replaces an earlier one, so the anonymous listener
        // set below takes over the ad layout and its clicks never reach onClickView.
        adPresentLayout.setOnClickListener(this);


        volumeSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar view, double progress) {
                if (seekListener != null) {
                    // Progress arrives as a double and the cast truncates it, so 12.7 is reported
                    // as 12.
                    seekListener.onSeek((int) progress);
                }
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar paramView) {

            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar paramView) {

            }
        });

        adPresentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both the analytics call and the ad resume need a live activity, so a detached
                // fragment ignores the click.
                if (getActivity() == null) return;


                try {
                    //FireBaseAnalytics(구글)
                    Analytics.getInstance(getActivity()).logEvent("AdBox_Click", "AdBox", "Click", "Gallery_detail", new String[]{"Video", null});
                } catch (Exception e) {
                    Logger.e("sendFirebaseAnalytics error");
                }

                AdManager.getInstance().resumeAd("place_home_ad");
            }
        });
    }

    /**
     * Sizes come from static CameraConfig values. Each layout is null-checked because initViews
     * returns early when there is no content view.
     */
    private void updateLayoutSizes() {
        ScreenLayoutManager manager = ScreenLayoutManager.getInstance(getActivity());

        if (bottomOxLayout != null) {
            bottomOxLayout.getLayoutParams().height = CameraConfig.bottomOxHeight;
        }

        if (bottomLayout != null) {
            bottomLayout.getLayoutParams().height = CameraConfig.bottomHeight;

        }

        if (adPresentLayout != null) {
            // The ad area takes one fifth of the screen width, for example 1080 / 5 = 216 px.
            adPresentLayout.getLayoutParams().width = CameraConfig.screenSize.x / 5;
        }

        try {
            // The padding centers the icon inside a box of editButtonSize: for a 120 px button and
            // a 60 px tall drawable, 60 - 30 = 30 px on every side. The same value is used for all
            // three buttons.
            int padding = (int) ((float) CameraConfig.editButtonSize / 2);
            padding -= ContextCompat.getDrawable(getActivity(), R.drawable.edit_btn_delete).getIntrinsicHeight() / 2;

            bottomBar.setPadding(padding, padding, padding, padding);
            imageView.setPadding(padding, padding, padding, padding);
            saveGifButton.setPadding(padding, padding, padding, padding);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The ad icon is made square, with both sides taken from the same dimension resource.
        int adIconSize = (int) manager.getDimension(R.dimen.fragment_edit_ad_size);
        ScreenLayoutManager.setViewSize(adIconSize, adIconSize, adIconView);

    }


    public boolean closeFragment() {
        // Always returns false after detaching.
        detachFragment();
        return false;
    }

    @Override
    protected void onClickView(View v) {
        // The base handler runs first, then the click is routed by view id. Unknown ids do nothing
        // here.
        super.onClickView(v);
        switch (v.getId()) {
            case R.id.btn_save_gif:
                // Save-as-GIF acts only when the host is an ActivityAlbum. Any other host ignores
                // the click.
                if (getActivity() == null) return;
                if (!(getActivity() instanceof ActivityAlbum)) {
                    return;
                }
                ((ActivityAlbum) getActivity()).showSaveFragmentForSelected();
                break;
            case R.id.btn_delete:
                // Delete opens the exit dialog, and its confirmation is handled in
                // onExitConfirmed.
                showExitDialog();
                break;
            case R.id.btn_edit_cancel:
                if (getActivity() == null) return;
                // Cancel behaves like the back key of the hosting CandyActivity.
                if (getActivity() instanceof CandyActivity) {
                    ((CandyActivity) getActivity()).onBackPressed();
                }
                break;

            case R.id.btn_share:
                // Share goes through finishEditing, which leads to onFinishEditing.
                finishEditing();
                break;

        }
    }

    /**
     * All three action buttons animate to the absolute angle given, over duration milliseconds.
     * The cancel button does not rotate. The animator starts on its own without an explicit start
     * call.
     */
    public void rotateButtons(float rotation, int duration) {
        if (imageView != null) {
            imageView.animate().setDuration(duration).rotation(rotation);
        }
        if (bottomBar != null) {
            bottomBar.animate().setDuration(duration).rotation(rotation);
        }
        if (saveGifButton != null) {
            saveGifButton.animate().setDuration(duration).rotation(rotation);
        }
    }


    @Override
    protected void onExitConfirmed() {
        // After the base handling, the selected items are shared through ActivityAlbum. Any other
        // host gets nothing more.
        super.onExitConfirmed();

        if (getActivity() == null) return;
        if (!(getActivity() instanceof  ActivityAlbum)) {
            return;
        }

        ((ActivityAlbum) getActivity()).shareSelectedItems();
    }

    @Override
    protected void onFinishEditing() {
        // After the base handling, the share options are shown only when the host is an
        // ActivityAlbum.
        super.onFinishEditing();
        if (getActivity() == null) return;
        if (!(getActivity() instanceof ActivityAlbum)) {
            return;
        }

        ((ActivityAlbum) getActivity()).showShareOptions();
    }

    @Override
    public void onDetach() {
        // The frame animation is stopped before the fragment detaches. The catch covers a
        // background that is not an AnimationDrawable.
        try {
            if (adIconView != null) {
                AnimationDrawable drawable = (AnimationDrawable) adIconView.getBackground();
                if (drawable != null) {
                    if (drawable.isRunning()) {
                        drawable.stop();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDetach();
    }

    /**
     * Callback for the volume seek bar. It gets the bar's progress truncated to an int.
     */
    public interface SeekListener {
        void onSeek(int sec);
    }
}
