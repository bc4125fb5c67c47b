package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.CollageView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.CollagueIconView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.FocusCirclularView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.RotateTextView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.VerticalSeekBar;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.VideoShutterView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.ZoomView;
import com.jpbrothers.base.ui.ArcProgress;
import com.jpbrothers.base.ui.LetterSpacingTextView;
import com.jpbrothers.base.ui.NumberSeekbar;
import com.jpbrothers.base.ui.RoundedImageView;
import com.jpbrothers.base.ui.ScaleImageView;
import com.jpbrothers.base.ui.ScaleTextView;
import com.jpbrothers.base.ui.TouchableViewPager;
import com.jpbrothers.base.util.FontUtils;

/**
 * Fragment that binds the camera screen's views and routes their taps here.
 * setOnClickListener(this) compiles only because CandyFragment makes this a View.OnClickListener;
 * this class adds only the long-click listener.
 */
public class CameraUIFragment extends CandyFragment implements View.OnLongClickListener {
    public static String TAG = "CameraUIFragment";

    private ConstraintLayout rootLayout;
    private FrameLayout frameCamera;
    private View goneView, layoutTouch;
    private ScaleImageView filterButton;
    private ScaleImageView btnHome;
    private CollagueIconView collageIcon;
    private ScaleImageView btnSwitchCam;
    private ConstraintLayout bottomPanel;
    private TouchableViewPager viewPager;
    private ImageView ivMoreBalloonTail;
    private ImageView guideIcon;
    private RecyclerView filterList;
    private ScaleImageView btnAction;
    private ScaleImageView btnOk;
    private ScaleImageView albumButton;
    private ScaleImageView beautyButton;
    private ScaleImageView galleryButton;
    private ScaleImageView blingButton;
    private ScaleImageView filterButton2;
    private ScaleImageView btnRandom;
    private ScaleImageView btnShot;
    private VideoShutterView videoShutter;
    private FrameLayout frameSocial;
    private TextView titleText;
    private View overlayView;
    private TextView shotModeTitle;
    private TextView shotModeSubtitle;
    private TextView greetingText;
    private ImageView ivFilterFavor;
    private ConstraintLayout bottomPanel2;
    private ConstraintLayout greetingLayout;
    private TextView tvFilterFavorSub;
    private ZoomView zoomView;
    private ImageView fadeImage;
    private ConstraintLayout layoutBeauty;
    private LetterSpacingTextView tvBeauty;
    private NumberSeekbar beatSeekbar;
    private ConstraintLayout bottomBar;
    private LetterSpacingTextView tvCykik;
    private NumberSeekbar fineSeekBar;
    private CollageView collageView;
    private ArcProgress arcProgress;
    private RoundedImageView ivSaveStatus;
    private TextView marginText, cykikGuide, beautyGuide, filterGuide;
    private ScaleTextView btnVideoCancel;
    private ScaleTextView btnVideoSave;
    private FocusCirclularView focusView;
    private RotateTextView rotateText;
    private ScaleImageView addFilterButton;
    private VerticalSeekBar sbExposure;
    private ConstraintLayout controlsLayout;
    private ScaleTextView btnTouchShot;
    private ScaleTextView btnShowResult;
    private ScaleTextView btnVignette;
    private ScaleTextView btnGrid;
    private ScaleTextView btnFlash;
    private ScaleTextView btnBrightness;
    private ScaleTextView btnTimer;
    private ScaleTextView btnFilterSetting;
    private ScaleTextView btnSetting;
    private ImageView ivCykikTail;
    private ImageView galleryIcon;
    private ImageView flashIcon;
    private View brightnessMask;
    private NumberSeekbar exposureSeekBar;

    /**
     * Binds views by id and attaches listeners straight away. Any id missing from the inflated
     * layout gives a null field, and the next call on it fails with a NullPointerException.
     */
    @Override
    protected void findViews(View view) {
        rootLayout = view.findViewById(R.id.layout_camera);
        frameCamera = view.findViewById(R.id.frame_camera);
        goneView = view.findViewById(R.id.view_softkey);
        filterButton = view.findViewById(R.id.btn_more);
        filterButton.setOnClickListener(this);

        btnHome = view.findViewById(R.id.btn_home);
        btnHome.setOnClickListener(this);

        collageIcon = view.findViewById(R.id.btn_change_ratio);
        collageIcon.setOnClickListener(this);

        btnSwitchCam = view.findViewById(R.id.btn_switch_cam);
        btnSwitchCam.setOnClickListener(this);

        bottomPanel = view.findViewById(R.id.ly_more);
        // These lookups search only inside ly_more. If an id is not in that subtree, findViewById
        // returns null and the setOnClickListener call after it throws.
        btnTouchShot = bottomPanel.findViewById(R.id.btn_touch_shot);
        btnTouchShot.setOnClickListener(this);
        btnShowResult = bottomPanel.findViewById(R.id.btn_show_result);
        btnShowResult.setOnClickListener(this);
        btnVignette = bottomPanel.findViewById(R.id.btn_vignette);
        btnVignette.setOnClickListener(this);
        btnGrid = bottomPanel.findViewById(R.id.btn_grid);
        btnGrid.setOnClickListener(this);
        btnFlash = bottomPanel.findViewById(R.id.btn_flash);
        btnFlash.setOnClickListener(this);
        btnBrightness = bottomPanel.findViewById(R.id.btn_brightness);
        btnBrightness.setOnClickListener(this);
        btnTimer = bottomPanel.findViewById(R.id.btn_timer);
        btnTimer.setOnClickListener(this);
        btnFilterSetting = bottomPanel.findViewById(R.id.btn_filter_setting);
        btnFilterSetting.setOnClickListener(this);
        btnSetting = bottomPanel.findViewById(R.id.btn_setting);
        btnSetting.setOnClickListener(this);

        // The pager and the list are only bound here. Their adapters and listeners are not set in
        // this method.
        viewPager = view.findViewById(R.id.pager_mode);
        filterList = view.findViewById(R.id.rv_ratio_collage);

        // guideIcon holds the ratio balloon tail image. It gets no listener.
        guideIcon = view.findViewById(R.id.iv_ratio_balloon_tail);
        ivMoreBalloonTail = view.findViewById(R.id.iv_more_balloon_tail);

        albumButton = view.findViewById(R.id.btn_album);
        albumButton.setOnClickListener(this);
        beautyButton = view.findViewById(R.id.btn_beauty);
        // Beauty, filter-setting and cykik buttons start disabled. Their listeners are attached
        // now, but a disabled view delivers no clicks until it is enabled.
        beautyButton.setEnabled(false);
        beautyButton.setOnClickListener(this);
        addFilterButton = view.findViewById(R.id.btn_filter_setting2);
        addFilterButton.setEnabled(false);
        addFilterButton.setOnClickListener(this);
        // galleryButton is bound to the btn_sticker view, and clicks arrive with that view's id.
        galleryButton = view.findViewById(R.id.btn_sticker);
        galleryButton.setOnClickListener(this);
        blingButton = view.findViewById(R.id.btn_cykik);
        blingButton.setEnabled(false);
        blingButton.setOnClickListener(this);
        filterButton2 = view.findViewById(R.id.btn_filter);
        filterButton2.setOnClickListener(this);
        btnRandom = view.findViewById(R.id.btn_random);
        btnRandom.setOnClickListener(this);
        btnShot = view.findViewById(R.id.btn_shot);
        btnShot.setOnClickListener(this);
        // The shutter takes both a tap and a long press. If onLongClick returns true, Android
        // skips the click that would follow the long press.
        btnShot.setOnLongClickListener(this);
        videoShutter = view.findViewById(R.id.btn_video_shot);
        videoShutter.setOnClickListener(this);

        frameSocial = view.findViewById(R.id.frame_social);
        titleText = view.findViewById(R.id.tv_toast);

        overlayView = view.findViewById(R.id.view_bottom_sub);

        bottomPanel2 = view.findViewById(R.id.layout_filter_label);
        greetingLayout = view.findViewById(R.id.layout_filter_favor);
        ivFilterFavor = view.findViewById(R.id.iv_filter_favor);
        shotModeTitle = view.findViewById(R.id.tv_filter_label);
        // The label typeface needs a non-null context, so this must run while the fragment is
        // attached.
        shotModeTitle.setTypeface(FontUtils.getLabelTypeface(getContext()));
        shotModeSubtitle = view.findViewById(R.id.tv_filter_label_sub);
        shotModeSubtitle.setTypeface(FontUtils.getLabelTypeface(getContext()));
        greetingText = view.findViewById(R.id.tv_filter_favor);
        greetingText.setTypeface(FontUtils.getLabelTypeface(getContext()));
        tvFilterFavorSub = view.findViewById(R.id.tv_filter_favor_sub);
        tvFilterFavorSub.setTypeface(FontUtils.getLabelTypeface(getContext()));

        zoomView = view.findViewById(R.id.layout_zoomview);
        layoutTouch = view.findViewById(R.id.layout_touch);

        fadeImage = view.findViewById(R.id.layout_flash_frame);

        layoutBeauty = view.findViewById(R.id.layout_beauty);
        // Scoped to layout_beauty, so tv_beauty and sb_beauty must be children of that layout.
        tvBeauty = layoutBeauty.findViewById(R.id.tv_beauty);
        tvBeauty.setTypeface(FontUtils.getDisplayTypeface(getContext()));
        beatSeekbar = layoutBeauty.findViewById(R.id.sb_beauty);

        bottomBar = view.findViewById(R.id.layout_cykik);
        // Scoped to layout_cykik, so tv_cykik and sb_cykik must be children of that layout.
        tvCykik = bottomBar.findViewById(R.id.tv_cykik);
        tvCykik.setTypeface(FontUtils.getDisplayTypeface(getContext()));
        fineSeekBar = bottomBar.findViewById(R.id.sb_cykik);

        collageView = view.findViewById(R.id.view_collage);
        arcProgress = view.findViewById(R.id.pb_save);
        ivSaveStatus = view.findViewById(R.id.iv_save_status);
        marginText = view.findViewById(R.id.tv_recording_infinite);
        btnVideoCancel = view.findViewById(R.id.btn_video_cancel);
        btnVideoCancel.setOnClickListener(this);
        btnVideoSave = view.findViewById(R.id.btn_video_save);
        btnVideoSave.setOnClickListener(this);

        focusView = view.findViewById(R.id.focus_view);
        rotateText = view.findViewById(R.id.tv_timer);
        rotateText.setTypeface(FontUtils.getDisplayTypeface(getContext()));
        sbExposure = view.findViewById(R.id.sb_exposure);
        controlsLayout = view.findViewById(R.id.layout_video_popup);

        btnAction = view.findViewById(R.id.btn_action);
        btnAction.setOnClickListener(this);
        // This id comes from the engine library's R class, not the app's, so the view must be
        // defined with that library's id.
        btnOk = view.findViewById(com.jpbrothers.android.engine.R.id.btn_ok);
        btnOk.setOnClickListener(this);

        // The three guide texts are clickable, and each one has a tail image bound just after it.
        cykikGuide = view.findViewById(R.id.cykik_guide);
        cykikGuide.setTypeface(FontUtils.getDisplayTypeface(getContext()));
        cykikGuide.setOnClickListener(this);
        ivCykikTail = view.findViewById(R.id.iv_cykik_tail);

        beautyGuide = view.findViewById(R.id.beauty_guide);
        beautyGuide.setTypeface(FontUtils.getDisplayTypeface(getContext()));
        beautyGuide.setOnClickListener(this);
        // galleryIcon holds the beauty balloon tail, not a gallery view.
        galleryIcon = view.findViewById(R.id.iv_beauty_tail);

        filterGuide = view.findViewById(R.id.filter_guide);
        filterGuide.setTypeface(FontUtils.getDisplayTypeface(getContext()));
        filterGuide.setOnClickListener(this);
        // flashIcon holds the filter-setting balloon tail.
        flashIcon = view.findViewById(R.id.iv_filter_setting_tail);

        // brightnessMask is the flash_view, and exposureSeekBar is sb_strength. sbExposure above
        // is a separate VerticalSeekBar.
        brightnessMask = view.findViewById(R.id.flash_view);
        exposureSeekBar = view.findViewById(R.id.sb_strength);

        // Runs after every lookup above, so all fields are already assigned when it runs.
        layoutControls();
    }
}
