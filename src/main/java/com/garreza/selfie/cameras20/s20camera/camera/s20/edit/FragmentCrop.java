/*
 * Lets the user pick a crop frame for one bitmap from a horizontal strip of ratio buttons, and
 * hands back the cropped result as an RxJava Single. The bitmap is stored at construction and
 * shown in the CropImageView once the layout hook runs. That hook sizes the strip from the screen
 * width, wires every button to onClickView, and starts with the free ratio selected. onClickView
 * sets the crop view's fixed-ratio mode and ratio, then calls updateRatioSelection, which
 * highlights one label and lets five ratios toggle between portrait and landscape on repeated
 * taps. cropBitmap uses the progress bar's visibility as a busy flag, so it refuses a second crop
 * while one is pending.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.ScreenLayoutManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.JPBeautyFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.CropImageView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.CustomHorizontalScrollView;
import com.jpbrothers.base.ui.ScaleRelativeLayout;
import com.jpbrothers.base.util.FontUtils;
import com.jpbrothers.base.util.MemoryCleaner;
import com.jpbrothers.base.util.ViewRecycler;
import com.jpbrothers.base.util.log.Logger;

import io.reactivex.Single;

/**
 * Only the hooks shown here are overridden. init and setExitingState do nothing, so the crop setup
 * happens entirely in applyLayoutSizes.
 */
public class FragmentCrop extends JPBeautyFragment {

    /**
     * Holds the image and crop frame. It is looked up in applyLayoutSizes before anything else
     * touches it, because onClickView and updateRatioSelection call into it.
     */
    private CropImageView cropImageView;
    /**
     * Tappable ratio buttons, each registered with this fragment as its click listener. The first
     * four get the wide width and the rest get the narrow one.
     */
    private ScaleRelativeLayout
            ratioFreeButton,
            ratioCircleButton,
            ratioKakao6x7Button,
            ratioInsta1x1Button,
            ratioInsta4x5Button,
            ratioInsta191x1Button,
            ratioFacebook3x1Button,
            ratio16x9Button,
            ratio3x2Button,
            ratio4x3Button,
            ratio4x5Button,
            ratio6x7Button;
    /**
     * One label per button. updateRatioSelection compares its argument against these by reference
     * to decide which one is lit.
     */
    private TextView
            freeRatioLabel,
            circleRatioLabel,
            kakao6x7RatioLabel,
            insta1x1RatioLabel,
            insta4x5RatioLabel,
            insta191x1RatioLabel,
            facebook3x1RatioLabel,
            ratio16x9Label,
            ratio3x2Label,
            ratio4x3Label,
            ratio4x5Label,
            ratio6x7Label;

    /**
     * When true, this ratio is showing its default orientation and the next tap on it flips it.
     * When false, the next tap shows the default again. It starts false, so the first tap lands on
     * the default.
     */
    private boolean isRatio16x9Flipped;
    private boolean isRatio3x2Flipped;
    private boolean isRatio4x3Flipped;
    private boolean isRatio4x5Flipped;
    private boolean isRatio6x7Flipped;

    /**
     * The image to crop. It is held from newInstance until applyLayoutSizes passes it to the crop
     * view.
     */
    private Bitmap bitmap2;
    /**
     * Hint arrow at the strip's right edge. The scroll listener fades it instead of the scroll
     * view's built-in arrow.
     */
    private ImageView rightArrowView;

    /**
     * Builds the fragment and only stores the bitmap. Nothing is displayed until the base class
     * calls applyLayoutSizes.
     */
    public static FragmentCrop newInstance(Bitmap bitmap){
        FragmentCrop f = new FragmentCrop();
        f.setBitmap(bitmap);
        return f;
    }

    private void setBitmap(Bitmap bitmap){
        bitmap2 = bitmap;
    }

    @Override
    protected void init() {
        // nothing to do
    }

    @Override
    protected void applyLayoutSizes(View root) {
        // Looks the view up in the fragment's root field rather than the parameter. It has to be
        // assigned before verifyEditableImage, whose final onClickView call reaches into it.
        cropImageView = (CropImageView) this.root.findViewById(R.id.layout_crop);
        verifyEditableImage();
        // The image is set after the ratio strip is built, so the free ratio chosen at the end of
        // verifyEditableImage is already in place when the bitmap appears.
        cropImageView.setImageBitmap(bitmap2,false,false);
        // These two calls repeat the free-ratio defaults. That keeps the state correct even if
        // onClickView returned early because input was locked or the fragment was exiting.
        cropImageView.setGuidelines(2);
        cropImageView.setFixedAspectRatio(false);
        // Back handling is enabled only after the crop view has its image.
        backEnabled = true;
        Logger.e("end");
    }

    /**
     * Sizes the bottom bar and ratio strip, wires all twelve buttons, styles labels and hints, and
     * sets up the arrow fade. It ends by selecting the free ratio. Every view id used here must
     * exist in the layout returned by getLayoutRes.
     */
    private void verifyEditableImage() {
        int bottomLayoutHeight = CameraConfig.layoutHeight;
        RelativeLayout.LayoutParams bottomLayoutParams = (RelativeLayout.LayoutParams)bottomLayout.getLayoutParams();
        // The bar and the scroll strip inside it both take CameraConfig.layoutHeight, so the strip
        // fills the bar vertically.
        bottomLayoutParams.height = bottomLayoutHeight;
        bottomLayout.setLayoutParams(bottomLayoutParams);

        CustomHorizontalScrollView ratioLayout = (CustomHorizontalScrollView)bottomLayout.findViewById(R.id.layout_crop_scroll);
        RelativeLayout.LayoutParams ratioLayoutParams = (RelativeLayout.LayoutParams)ratioLayout.getLayoutParams();
        ratioLayoutParams.height = bottomLayoutHeight;
        ratioLayout.setLayoutParams(ratioLayoutParams);

        ratioFreeButton = (ScaleRelativeLayout)ratioLayout.findViewById(R.id.btn_ratio_free);
        // Each button id registered here must match a case in onClickView's switch, or a tap on it
        // changes nothing in the crop.
        ratioFreeButton.setOnClickListener(this);

        ratioCircleButton = (ScaleRelativeLayout)ratioLayout.findViewById(R.id.btn_ratio_circle);
        ratioCircleButton.setOnClickListener(this);

        ratioKakao6x7Button = (ScaleRelativeLayout)ratioLayout.findViewById(R.id.btn_ratio_kakao_6x7);
        ratioKakao6x7Button.setOnClickListener(this);

        ratioInsta1x1Button = (ScaleRelativeLayout)ratioLayout.findViewById(R.id.btn_ratio_insta_1x1);
        ratioInsta1x1Button.setOnClickListener(this);

        ratioInsta4x5Button = (ScaleRelativeLayout)ratioLayout.findViewById(R.id.btn_ratio_insta_4x5);
        ratioInsta4x5Button.setOnClickListener(this);

        ratioInsta191x1Button = (ScaleRelativeLayout)ratioLayout.findViewById(R.id.btn_ratio_insta_1_91x1);
        ratioInsta191x1Button.setOnClickListener(this);

        ratioFacebook3x1Button = (ScaleRelativeLayout)ratioLayout.findViewById(R.id.btn_ratio_facebook_3x1_11);
        ratioFacebook3x1Button.setOnClickListener(this);

        ratio16x9Button = (ScaleRelativeLayout)ratioLayout.findViewById(R.id.btn_ratio_16x9);
        ratio16x9Button.setOnClickListener(this);

        ratio3x2Button = (ScaleRelativeLayout)ratioLayout.findViewById(R.id.btn_ratio_3x2);
        ratio3x2Button.setOnClickListener(this);

        ratio4x3Button = (ScaleRelativeLayout)ratioLayout.findViewById(R.id.btn_ratio_4x3);
        ratio4x3Button.setOnClickListener(this);

        ratio4x5Button = (ScaleRelativeLayout)ratioLayout.findViewById(R.id.btn_ratio_4x5);
        ratio4x5Button.setOnClickListener(this);

        ratio6x7Button = (ScaleRelativeLayout)ratioLayout.findViewById(R.id.btn_ratio_6x7);
        ratio6x7Button.setOnClickListener(this);

        freeRatioLabel = (TextView)ratioLayout.findViewById(R.id.ro_ratio_free);
        circleRatioLabel = (TextView)ratioLayout.findViewById(R.id.ro_ratio_circle);
        kakao6x7RatioLabel = (TextView)ratioLayout.findViewById(R.id.ro_ratio_kakao_6x7);
        insta1x1RatioLabel = (TextView)ratioLayout.findViewById(R.id.ro_ratio_insta_1x1);
        insta4x5RatioLabel = (TextView)ratioLayout.findViewById(R.id.ro_ratio_insta_4x5);
        insta191x1RatioLabel = (TextView)ratioLayout.findViewById(R.id.ro_ratio_insta_1_91x1);
        facebook3x1RatioLabel = (TextView)ratioLayout.findViewById(R.id.ro_ratio_facebook_3x1_11);
        ratio16x9Label = (TextView)ratioLayout.findViewById(R.id.ro_ratio_16x9);
        ratio3x2Label = (TextView)ratioLayout.findViewById(R.id.ro_ratio_3x2);
        ratio4x3Label = (TextView)ratioLayout.findViewById(R.id.ro_ratio_4x3);
        ratio4x5Label = (TextView)ratioLayout.findViewById(R.id.ro_ratio_4x5);
        ratio6x7Label = (TextView)ratioLayout.findViewById(R.id.ro_ratio_6x7);

        // Two base widths come from the screen width. On a 1080 px wide screen they are about
        // 196.36 for the wide buttons and 116.13 for the narrow ones.
        float rbWidth = CameraConfig.screenSize.x / 5.5f;
        float rbWidth2 = CameraConfig.screenSize.x / 9.3f;

        layoutHelper.applyTextPadding(0, ScreenLayoutManager.TextPaddingMode.NONE, -2.0f,
                freeRatioLabel,
                circleRatioLabel,
                kakao6x7RatioLabel,
                insta1x1RatioLabel,
                insta4x5RatioLabel,
                insta191x1RatioLabel,
                facebook3x1RatioLabel,
                ratio16x9Label,
                ratio3x2Label,
                ratio4x3Label,
                ratio4x5Label,
                ratio6x7Label);

        // A quarter of the wide width, truncated. For 1080 px this is 49, and the same value
        // becomes the crop wrapper's right padding further down.
        int rbShadowWidth = (int)(rbWidth/4);
        int shadowSize = (int)layoutHelper.getScaledDimen(R.dimen.hlist_shadow_size);
        // Widens each base width by a fifth of what remains after its quarter. For 1080 px the
        // wide width becomes 196.36 + (196.36 − 49) / 5 ≈ 225.83, applied as 225. The narrow width
        // becomes 116.13 + (116.13 − 29) / 5 ≈ 133.56, applied as 133.
        rbWidth += (rbWidth-rbShadowWidth)/5.0f;
        int rbWidth2_shadowWidth = (int)(rbWidth2/4);
        rbWidth2 += (rbWidth2-rbWidth2_shadowWidth)/5.0f;

        ScreenLayoutManager.applyViewWidth((int)rbWidth, ratioFreeButton, ratioCircleButton, ratioKakao6x7Button, ratioFacebook3x1Button);
        ScreenLayoutManager.applyViewWidth((int)rbWidth2, ratioInsta1x1Button, ratioInsta191x1Button,
                ratioInsta4x5Button, ratio16x9Button, ratio3x2Button, ratio4x3Button, ratio4x5Button, ratio6x7Button);
        // The two edge shadow views get a fixed scaled width, independent of the screen-width math
        // above.
        ScreenLayoutManager.applyViewWidth(shadowSize, bottomLayout.findViewById(R.id.v_shadow_left), bottomLayout.findViewById(R.id.v_shadow_right));

        int hintMarginBottom = (int) layoutHelper.getScaledDimen(R.dimen.fragment_edit_crop_hint_font_margin_bottom);
        float hintSize = layoutHelper.getScaledFloat(R.dimen.fragment_edit_crop_hint_font_size);
        // Only the four buttons that carry a hint text view are passed here.
        styleHintViews(hintMarginBottom, hintSize,
                (TextView) ratioCircleButton.findViewById(R.id.tv_ratio_circle_hint),
                (TextView) ratioKakao6x7Button.findViewById(R.id.tv_ratio_kakao_hint),
                (TextView) ratioInsta4x5Button.findViewById(R.id.tv_ratio_insta_hint),
                (TextView) ratioFacebook3x1Button.findViewById(R.id.tv_ratio_facebook_hint));


        CustomHorizontalScrollView v = (CustomHorizontalScrollView) root.findViewById(R.id.layout_crop_scroll);
        // The scroll view's own arrow is turned off. The listener below animates rightArrowView
        // instead.
        v.setShowArrow(false);
        rightArrowView = (ImageView) bottomLayout.findViewById(R.id.iv_right_arrow);
        {
            RelativeLayout.LayoutParams ivp = (RelativeLayout.LayoutParams) rightArrowView.getLayoutParams();
            // Only the arrow's right margin changes, to the scaled di_9 dimension, by editing its
            // existing layout params in place.
            ivp.rightMargin = (int) ScreenLayoutManager.getInstance(getActivity())
                    .getScaledDimen(R.dimen.di_9);
        }


        ratioLayout.setOnCustomScrollListener(new CustomHorizontalScrollView.OnCustomScrollListener() {
            @Override
            public void onCustomScroll(int i, int scrollDiffY, int currentScroll, int totalDiff) {
                // When the first argument is 0, the arrow fades to 0.7 alpha. When currentScroll
                // lies strictly between 0 and that argument, it fades to fully transparent. Any
                // other combination leaves the arrow alone.
                if (i == 0) {
                    if (rightArrowView != null) {
                        // Each animation starts from the arrow's current alpha, so a new one begun
                        // mid-fade continues from where the old one stands instead of jumping.
                        ObjectAnimator animator = ObjectAnimator.ofFloat(rightArrowView,
                                View.ALPHA, new float[]{rightArrowView.getAlpha(), 0.7f});
                        animator.setDuration(250);
                        animator.start();
                    }
                } else {
                    if (currentScroll > 0 && currentScroll < i) {
                        if (rightArrowView != null) {
                            ObjectAnimator animator = ObjectAnimator.ofFloat(rightArrowView,
                                    View.ALPHA, new float[]{rightArrowView.getAlpha(), 0.0f});
                            animator.setDuration(250);
                            animator.start();

                        }


                    }
                }
            }
        });

        // Right padding equals the truncated quarter width computed above, 49 px on a 1080 px
        // screen.
        this.root.findViewById(R.id.layout_crop_wrapper).setPadding(0, 0, rbShadowWidth, 0);

        // Selecting free at startup lights the free label at 1.0 alpha and dims every other label
        // to 0.4.
        onClickView(ratioFreeButton);
    }

    /**
     * The given hint views get the app typeface, the scaled size in raw pixels (COMPLEX_UNIT_PX,
     * so no sp scaling), and the given bottom margin. The cast assumes each hint sits in a
     * RelativeLayout.
     */
    private void styleHintViews(int hintMarginBottom, float hintSize, TextView... tv) {
        for (TextView vl : tv) {
            vl.setTypeface(FontUtils.getTypeface(getContext()));
            vl.setTextSize(TypedValue.COMPLEX_UNIT_PX, hintSize);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vl.getLayoutParams();
            lp.bottomMargin = hintMarginBottom;
            vl.setLayoutParams(lp);
        }
    }

    /**
     * The visible progress bar marks a crop in flight. While it shows, the method returns null at
     * once without touching the crop view. Otherwise it shows the bar and asks the crop view for a
     * Single. On that success path the bar stays visible, because this method does not hide it.
     */
    public Single<Bitmap> cropBitmap(Bitmap bitmap) {

        if(progressBar!=null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return null;
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
        // If the crop view yields no Single, the bar is hidden again and null is returned, so the
        // next call is not blocked.
        Single<Bitmap> ob=cropImageView.getCroppedImage(bitmap);
        if(ob!=null)
            return ob;

        if(progressBar!=null) {
            progressBar.setVisibility(View.GONE);
        }

        return null;
    }

    @Override
    protected void onClickView(View view) {
        // Both guards return before the superclass handler runs, so a locked or exiting fragment
        // ignores taps entirely.
        if(inputLocked)
            return;
        if(exiting)
            return;
        super.onClickView(view);
        // Every tap that passes the guards sets autoHide, including taps whose id has no case
        // below.
        autoHide = true;
        switch (view.getId()){
            // For the five flippable ratios, the ratio set here is the default orientation.
            // updateRatioSelection then sets the final ratio, which is the flipped one on every
            // second tap.
            case R.id.btn_ratio_16x9:
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(160,90);
                updateRatioSelection(ratio16x9Label);
                break;
            case R.id.btn_ratio_3x2:
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(30,20);
                updateRatioSelection(ratio3x2Label);
                break;
            case R.id.btn_ratio_4x3:
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(40,30);
                updateRatioSelection(ratio4x3Label);
                break;
            case R.id.btn_ratio_4x5:
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(40,50);
                updateRatioSelection(ratio4x5Label);
                break;
            case R.id.btn_ratio_6x7:
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(60,70);
                updateRatioSelection(ratio6x7Label);
                break;

            // Circle and the 1x1 entry both fix 10:10. The only difference is that
            // updateRatioSelection passes 3 instead of 2 to setGuidelines for circle.
            case R.id.btn_ratio_circle:
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(10,10);
                updateRatioSelection(circleRatioLabel);
                break;
            case R.id.btn_ratio_facebook_3x1_11:
                cropImageView.setFixedAspectRatio(true);
                // Fixes a ratio of 300:111, about 2.70 wide to 1 high.
                cropImageView.setAspectRatio(300,111);
                updateRatioSelection(facebook3x1RatioLabel);
                break;
            case R.id.btn_ratio_free:
                // Free mode only turns the fixed ratio off. Whatever ratio was last set stays
                // stored in the crop view.
                cropImageView.setFixedAspectRatio(false);
                updateRatioSelection(freeRatioLabel);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ratio6x7Button.getLayoutParams();
                break;
            case R.id.btn_ratio_insta_1_91x1:
                cropImageView.setFixedAspectRatio(true);
                // 191:100 gives the 1.91:1 ratio the label names.
                cropImageView.setAspectRatio(191,100);
                updateRatioSelection(insta191x1RatioLabel);
                break;
            case R.id.btn_ratio_insta_1x1:
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(10,10);
                updateRatioSelection(insta1x1RatioLabel);
                break;
            case R.id.btn_ratio_insta_4x5:
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(40,50);
                updateRatioSelection(insta4x5RatioLabel);
                break;
            case R.id.btn_ratio_kakao_6x7:
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setAspectRatio(60,70);
                updateRatioSelection(kakao6x7RatioLabel);
                break;
        }
    }

    /**
     * Lights the passed label at 1.0 alpha and dims the others to 0.4. Any view that is not one of
     * the labels dims them all, and the circle case switches guidelines. The five flippable blocks
     * run in sequence, so choosing one also resets the other four through their deselect branches.
     */
    private void updateRatioSelection(View textView) {
        if(textView == freeRatioLabel) freeRatioLabel.setAlpha(1.0f);
        else freeRatioLabel.setAlpha(0.4f);
        if(textView == circleRatioLabel) {
            circleRatioLabel.setAlpha(1.0f);
            // Guidelines get 3 only while the circle label is chosen. Every other selection sets
            // 2, since this if runs on each call.
            cropImageView.setGuidelines(3);
        } else {
            circleRatioLabel.setAlpha(0.4f);
            cropImageView.setGuidelines(2);
        }
        if(textView == kakao6x7RatioLabel) kakao6x7RatioLabel.setAlpha(1.0f);
        else kakao6x7RatioLabel.setAlpha(0.4f);
        if(textView == insta1x1RatioLabel) insta1x1RatioLabel.setAlpha(1.0f);
        else insta1x1RatioLabel.setAlpha(0.4f);
        if(textView == insta4x5RatioLabel) insta4x5RatioLabel.setAlpha(1.0f);
        else insta4x5RatioLabel.setAlpha(0.4f);
        if(textView == insta191x1RatioLabel) insta191x1RatioLabel.setAlpha(1.0f);
        else insta191x1RatioLabel.setAlpha(0.4f);
        if(textView == facebook3x1RatioLabel) facebook3x1RatioLabel.setAlpha(1.0f);
        else facebook3x1RatioLabel.setAlpha(0.4f);
        // Selecting an already selected ratio again swaps its orientation
        if(textView == ratio16x9Label) {
            // Example with the flag starting false: the first tap on 16:9 takes the default branch
            // and sets the flag. The second tap finds it set, clears it, and switches to 90:160
            // with a 9 : 16 text. The third tap is back to 16:9.
            if(isRatio16x9Flipped) {
                isRatio16x9Flipped = false;
                ratio16x9Label.setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.edit_btn_ratio_9x16_sel, 0, 0);
                ratio16x9Label.setAlpha(1.0f);
                cropImageView.setAspectRatio(90,160);
                ratio16x9Label.setText("9 : 16");
            } else {
                // Entering the default orientation resets all other flags first. This makes any
                // other flippable ratio start from its default way round. Free, circle and the
                // social ratios do not call this; each deselected label clears its own flag below.
                clearFlips();
                isRatio16x9Flipped = true;
                ratio16x9Label.setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.edit_btn_ratio_16x9_sel, 0, 0);
                ratio16x9Label.setAlpha(1.0f);
                cropImageView.setAspectRatio(160,90);
                ratio16x9Label.setText("16 : 9");
            }
        } else {
            // A deselected flippable label always reverts to its default icon, text and flag,
            // whatever orientation it last had.
            ratio16x9Label.setCompoundDrawablesWithIntrinsicBounds(
                    0, R.drawable.edit_btn_ratio_16x9, 0, 0);
            isRatio16x9Flipped = false;
            ratio16x9Label.setAlpha(0.4f);
            ratio16x9Label.setText("16 : 9");
        }
        if(textView == ratio3x2Label) {
            // Same toggle as 16:9: the flipped branch sets 20:30 and shows 2 : 3, overriding the
            // 30:20 that onClickView just applied.
            if(isRatio3x2Flipped) {
                isRatio3x2Flipped = false;
                ratio3x2Label.setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.edit_btn_ratio_2x3_sel, 0, 0);
                ratio3x2Label.setAlpha(1.0f);
                cropImageView.setAspectRatio(20,30);
                ratio3x2Label.setText("2 : 3");
            } else {
                clearFlips();
                isRatio3x2Flipped = true;
                ratio3x2Label.setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.edit_btn_ratio_3x2_sel, 0, 0);
                ratio3x2Label.setAlpha(1.0f);
                cropImageView.setAspectRatio(30,20);
                ratio3x2Label.setText("3 : 2");
            }
        } else {
            ratio3x2Label.setCompoundDrawablesWithIntrinsicBounds(
                    0, R.drawable.edit_btn_ratio_3x2, 0, 0);
            isRatio3x2Flipped = false;
            ratio3x2Label.setAlpha(0.4f);
            ratio3x2Label.setText("3 : 2");
        }
        if(textView == ratio4x3Label) {
            // Flipped branch swaps to 30:40, the portrait form of the 4:3 default.
            if(isRatio4x3Flipped) {
                isRatio4x3Flipped = false;
                ratio4x3Label.setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.edit_btn_ratio_3x4_sel, 0, 0);
                ratio4x3Label.setAlpha(1.0f);
                cropImageView.setAspectRatio(30,40);
                ratio4x3Label.setText("3 : 4");
            } else {
                clearFlips();
                isRatio4x3Flipped = true;
                ratio4x3Label.setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.edit_btn_ratio_4x3_sel, 0, 0);
                ratio4x3Label.setAlpha(1.0f);
                cropImageView.setAspectRatio(40,30);
                ratio4x3Label.setText("4 : 3");
            }
        } else {
            ratio4x3Label.setCompoundDrawablesWithIntrinsicBounds(
                    0, R.drawable.edit_btn_ratio_4x3, 0, 0);
            isRatio4x3Flipped = false;
            ratio4x3Label.setAlpha(0.4f);
            ratio4x3Label.setText("4 : 3");
        }
        if(textView == ratio4x5Label) {
            // The default here is portrait 40:50. The flipped branch goes landscape to 50:40.
            if(isRatio4x5Flipped) {
                isRatio4x5Flipped = false;
                ratio4x5Label.setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.edit_btn_ratio_5x4_sel, 0, 0);
                ratio4x5Label.setAlpha(1.0f);
                cropImageView.setAspectRatio(50,40);
                ratio4x5Label.setText("5 : 4");
            } else {
                clearFlips();
                isRatio4x5Flipped = true;
                ratio4x5Label.setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.edit_btn_ratio_4x5_sel, 0, 0);
                ratio4x5Label.setAlpha(1.0f);
                cropImageView.setAspectRatio(40,50);
                ratio4x5Label.setText("4 : 5");
            }
        } else {
            ratio4x5Label.setCompoundDrawablesWithIntrinsicBounds(
                    0, R.drawable.edit_btn_ratio_4x5, 0, 0);
            isRatio4x5Flipped = false;
            ratio4x5Label.setAlpha(0.4f);
            ratio4x5Label.setText("4 : 5");
        }
        if(textView == ratio6x7Label) {
            // Like 4:5, the default is portrait 60:70, and the flipped branch gives 70:60.
            if(isRatio6x7Flipped) {
                isRatio6x7Flipped = false;
                ratio6x7Label.setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.edit_btn_ratio_7x6_sel, 0, 0);
                ratio6x7Label.setAlpha(1.0f);
                cropImageView.setAspectRatio(70,60);
                ratio6x7Label.setText("7 : 6");
            } else {
                clearFlips();
                isRatio6x7Flipped = true;
                ratio6x7Label.setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.edit_btn_ratio_6x7_sel, 0, 0);
                ratio6x7Label.setAlpha(1.0f);
                cropImageView.setAspectRatio(60,70);
                ratio6x7Label.setText("6 : 7");
            }
        } else {
            ratio6x7Label.setCompoundDrawablesWithIntrinsicBounds(
                    0, R.drawable.edit_btn_ratio_6x7, 0, 0);
            isRatio6x7Flipped = false;
            ratio6x7Label.setAlpha(0.4f);
            ratio6x7Label.setText("6 : 7");
        }
    }

    /**
     * Clears all five orientation flags. It is called just before one flippable ratio marks itself
     * as showing its default.
     */
    private void clearFlips() {
        isRatio6x7Flipped = false;
        isRatio4x5Flipped = false;
        isRatio4x3Flipped = false;
        isRatio3x2Flipped = false;
        isRatio16x9Flipped = false;
    }

    @Override
    protected void setExitingState(boolean exiting) {
    }

    @Override
    protected void clearAnimators() {
        // The root is recycled only if it exists. The memory cleanup runs either way.
        if(root!=null)
            ViewRecycler.recycle(root);
        MemoryCleaner.clean();
    }

    @Override
    protected int getLayoutRes() {
        // This layout must contain every view id looked up in applyLayoutSizes and
        // verifyEditableImage, such as layout_crop, layout_crop_scroll and layout_crop_wrapper.
        return R.layout.layout_crop;
    }
}
