/*
 * Bottom-menu editing panel that turns an image in 90-degree steps and mirrors it. It works first
 * as a live preview on a shared ImageEditView and then by rewriting the pixels. Button clicks in
 * onClickView only change the editor's rotation and flip flags and apply them to the preview at
 * once. setEditor must supply the editor and the result bus beforehand, or clicks are ignored.
 * applyRotation later reads those flags, bakes them into a new bitmap through ImageNativeLibrary,
 * posts and displays the result, and resets the editor to an unrotated, unflipped state.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.ScreenLayoutManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.JPBeautyFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.loader.AlbumEventBus;
import com.joeware.android.jni.ImageNativeLibrary;
import com.jpbrothers.android.engine.base.util.IRotation;
import com.jpbrothers.android.engine.view.ImageEditView;
import com.jpbrothers.base.ui.ScaleRelativeLayout;
import com.jpbrothers.base.util.FontUtils;
import com.jpbrothers.base.util.MemoryCleaner;
import com.jpbrothers.base.util.ViewRecycler;
import com.jpbrothers.base.util.log.Logger;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;

public class FragmentRotate extends JPBeautyFragment {

    public static FragmentRotate newInstance() {
        return new FragmentRotate();
    }

    /**
     * Snapshot of the editor's transform, taken when a bitmap is baked and reset to neutral
     * afterwards; the click handling reads the editor directly instead of these fields.
     */
    private IRotation rotation = IRotation.NORMAL;
    private boolean flipHorizontal = false;
    private boolean flipVertical = false;

    private LinearLayout bottomLayout2;
    private ScaleRelativeLayout rotateCcwButton;
    private ScaleRelativeLayout rotateCwButton;
    private ScaleRelativeLayout flipLeftButton;
    private ScaleRelativeLayout flipTopButton;

    private TextView rotateCcwText;
    private TextView rotateCwText;
    private TextView flipLeftText;
    private TextView flipTopText;

    /**
     * Receives every baked bitmap; it is set only through setEditor.
     */
    private AlbumEventBus editResultListener;
    private ImageEditView imageEditor;

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_rotate;
    }

    @Override
    protected void init() {

    }

    /**
     * Views are looked up on this.root rather than the parameter, and each button routes its
     * clicks to this fragment. The cast below requires the bottom bar's parent to be a
     * RelativeLayout, or a ClassCastException is thrown.
     */
    @Override
    protected void applyLayoutSizes(View root) {
        bottomLayout2 = (LinearLayout) this.root.findViewById(R.id.layout_bottom);
        rotateCcwButton = (ScaleRelativeLayout) this.root.findViewById(R.id.btn_rotate_ccw);
        rotateCcwButton.setOnClickListener(this);
        rotateCwButton = (ScaleRelativeLayout) this.root.findViewById(R.id.btn_rotate_cw);
        rotateCwButton.setOnClickListener(this);
        flipLeftButton = (ScaleRelativeLayout) this.root.findViewById(R.id.btn_flip_left);
        flipLeftButton.setOnClickListener(this);
        flipTopButton = (ScaleRelativeLayout) this.root.findViewById(R.id.btn_flip_top);
        flipTopButton.setOnClickListener(this);

        rotateCcwText = (TextView) this.root.findViewById(R.id.ro_rotate_ccw);
        rotateCwText = (TextView) this.root.findViewById(R.id.ro_rotate_cw);
        flipLeftText = (TextView) this.root.findViewById(R.id.ro_flip_left);
        flipTopText = (TextView) this.root.findViewById(R.id.ro_flip_top);

        ScreenLayoutManager.getInstance(getContext()).applyTextPadding(FontUtils.getTypeface(getContext())
                , R.dimen.bottom_menu_default_font_size
                , rotateCcwText, rotateCwText, flipLeftText, flipTopText);

        RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) bottomLayout2.getLayoutParams();
        // The bar takes the shared bottom-menu height, so this panel lines up with the other edit
        // panels that read the same value.
        bottomParams.height = CameraConfig.bottomMenuHeight;
        bottomLayout2.setLayoutParams(bottomParams);
        bottomLayout2.setBackgroundColor(Color.WHITE);

        backEnabled = true;
        Logger.e("end");
    }

    @Override
    protected void setExitingState(boolean isHidding) {

    }

    /**
     * Nothing runs until the Single is subscribed, and the work runs on the subscribing thread
     * because no scheduler is set here. An exception thrown inside rotateBitmap reaches the
     * subscriber as an error rather than escaping.
     */
    public Single<Bitmap> applyRotation(final Bitmap bm) {
        return Single.create(emitter -> rotateBitmap(bm, emitter));
    }

    /**
     * The passed bitmap is recycled right after it is handed to the native worker, so the caller
     * must not draw or reuse it once the Single has run.
     */
    private void rotateBitmap(Bitmap bitmap,SingleEmitter<Bitmap> emitter) throws Exception{
        rotation = imageEditor.getIRotation();
        flipHorizontal = imageEditor.isFlipHorizontal();
        flipVertical = imageEditor.isFlipVertical();
        ImageNativeLibrary work = new ImageNativeLibrary(bitmap);
        bitmap.recycle();
        MemoryCleaner.clean();
        // The rotation is applied first and the flips after it, so for quarter turns the preview's
        // axes have swapped. At 90 with only flipHorizontal set, the turned image gets a vertical
        // flip instead. When both flags are set, both flips are applied. Any value other than 0,
        // 90, 180 or 270 leaves the pixels as loaded.
        switch (imageEditor.getIRotation().asInt()) {
            case 270:
                work.rotate270();
                // 상하좌우반전 모두 true 인경우 
                if(imageEditor.isFlipHorizontal() && imageEditor.isFlipVertical()){
                    work.flipHorizontal();
                    work.flipVertical();
                }else if(imageEditor.isFlipHorizontal() || imageEditor.isFlipVertical()){
                    // 한쪽만 반전된 경우 회전으로 축이 바뀌므로 반대쪽을 반전
                    if (!imageEditor.isFlipHorizontal())
                        work.flipHorizontal();
                    if (!imageEditor.isFlipVertical())
                        work.flipVertical();
                }
                break;
            // A half turn keeps the axes in place, so each flag maps to the same flip.
            case 180:
                work.rotate180();
                if (imageEditor.isFlipHorizontal())
                    work.flipHorizontal();
                if (imageEditor.isFlipVertical())
                    work.flipVertical();
                break;
            case 90:
                work.rotate90();
                // 상하좌우반전 모두 true 인경우
                if(imageEditor.isFlipHorizontal() && imageEditor.isFlipVertical()){
                    work.flipHorizontal();
                    work.flipVertical();
                }else if(imageEditor.isFlipHorizontal() || imageEditor.isFlipVertical()){
                    // 한쪽만 반전된 경우 회전으로 축이 바뀌므로 반대쪽을 반전
                    if (!imageEditor.isFlipHorizontal())
                        work.flipHorizontal();
                    if (!imageEditor.isFlipVertical())
                        work.flipVertical();
                }
                break;
            case 0:
                if (imageEditor.isFlipHorizontal())
                    work.flipHorizontal();
                if (imageEditor.isFlipVertical())
                    work.flipVertical();
                break;
        }

        // The result is published to the bus and shown in the editor before the transform is
        // cleared to NORMAL with no flips. This leaves the editor holding the baked pixels under a
        // neutral transform. Success is signalled only after these UI updates.
        Bitmap loadBit = work.getBitmap();
        editResultListener.post(loadBit);
        imageEditor.setImage(loadBit);
        rotation = IRotation.NORMAL;
        flipHorizontal=false;
        flipVertical=false;
        imageEditor.setRotationAndFlip(rotation,flipHorizontal,flipVertical);
        emitter.onSuccess(loadBit);
    }

    /**
     * Always reports a usable bitmap, whatever state the panel is in.
     */
    @Override
    protected boolean hasValidBitmap() {
        return true;
    }

    /**
     * Must be called before any click or applyRotation. onClickView ignores clicks while the
     * editor is null, and rotateBitmap dereferences both arguments without checks.
     */
    public void setEditor(ImageEditView editor,AlbumEventBus editResultListener) {
        this.imageEditor = editor;
        this.editResultListener= editResultListener;
    }

    /**
     * Clicks are dropped while input is locked or the panel is exiting; otherwise the inherited
     * handling runs before the transform changes.
     */
    @Override
    protected void onClickView(View v) {
        if (inputLocked) {
            return;
        }
        if (exiting) {
            return;
        }
        else super.onClickView(v);
        autoHide = true;
        if (imageEditor != null) {
            switch (v.getId()) {
                case R.id.btn_rotate_ccw:
                    // Counter-clockwise cycles NORMAL to 270, then 180, then 90, and back to
                    // NORMAL. applyTransform makes the preview update on this click.
                    IRotation r = imageEditor.getIRotation();
                    switch (r) {
                        case NORMAL:
                            r = IRotation.ROTATION_270;
                            break;
                        case ROTATION_90:
                            r = IRotation.NORMAL;
                            break;
                        case ROTATION_180:
                            r = IRotation.ROTATION_90;
                            break;
                        case ROTATION_270:
                            r = IRotation.ROTATION_180;
                            break;
                    }
                    imageEditor.setRotation(r);
                    imageEditor.applyTransform(); // 바로 적용.
                    break;
                case R.id.btn_rotate_cw:
                    // Clockwise walks the same cycle the other way: NORMAL to 90, then 180, then
                    // 270, and back to NORMAL.
                    r = imageEditor.getIRotation();
                    switch (r) {
                        case NORMAL:
                            r = IRotation.ROTATION_90;
                            break;
                        case ROTATION_90:
                            r = IRotation.ROTATION_180;
                            break;
                        case ROTATION_180:
                            r = IRotation.ROTATION_270;
                            break;
                        case ROTATION_270:
                            r = IRotation.NORMAL;
                            break;
                    }
                    imageEditor.setRotation(r);
                    imageEditor.applyTransform(); // 바로 적용.
                    break;
                case R.id.btn_flip_left:
                    boolean horizontal = imageEditor.isFlipHorizontal();
                    boolean vertical = imageEditor.isFlipVertical();

                    // The flip flags refer to the image's own axes. At 90 or 270 a mirror across
                    // the screen's vertical axis is therefore the image's vertical flip. For
                    // example, at ROTATION_90 this button toggles vertical while horizontal stays
                    // as it was.
                    switch (imageEditor.getIRotation()) {
                        case NORMAL:
                        case ROTATION_180:
                            horizontal = !horizontal;
                            break;
                        case ROTATION_90:
                        case ROTATION_270:
                            vertical = !vertical;
                            break;
                    }
                    imageEditor.setRotationAndFlip(imageEditor.getIRotation(), horizontal, vertical);
                    imageEditor.applyTransform(); // 바로 적용.
                    break;
                case R.id.btn_flip_top:
                    horizontal = imageEditor.isFlipHorizontal();
                    vertical = imageEditor.isFlipVertical();

                    // This is the mirror of flip-left: at NORMAL or 180 it toggles vertical, and
                    // at quarter turns it toggles horizontal.
                    switch (imageEditor.getIRotation()) {
                        case NORMAL:
                        case ROTATION_180:
                            vertical = !vertical;
                            break;
                        case ROTATION_90:
                        case ROTATION_270:
                            horizontal = !horizontal;
                            break;
                    }
                    imageEditor.setRotationAndFlip(imageEditor.getIRotation(), horizontal, vertical);
                    imageEditor.applyTransform(); // 바로 적용.
                    break;
            }
        }
    }

    /**
     * Turns the four button icons to the given angle after the inherited buttons. Before the view
     * exists this is skipped, and failures are only printed.
     */
    @Override
    protected void rotateButtons(float degree, int duration, float rate) {
        super.rotateButtons(degree, duration, rate);

        if (getView() != null) {
            try {
                rotateCcwButton.animate().setDuration(duration).rotation(degree);
                rotateCwButton.animate().setDuration(duration).rotation(degree);
                flipLeftButton.animate().setDuration(duration).rotation(degree);
                flipTopButton.animate().setDuration(duration).rotation(degree);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Recycles the whole view tree and then requests a memory cleanup; the bound views must not be
     * used after this.
     */
    @Override
    protected void clearAnimators() {
        if (root != null) {
            ViewRecycler.recycle(root);
        }
        MemoryCleaner.clean();
    }
}
