/*
 * Retouches faces in the editor's bitmap: face lift, big eye, nose and smile, each driven by one
 * SeekBar. After applyLayoutSizes binds the views, a FaceDetectTask finds faces off the main
 * thread. On success, applyFaceParams gives a copy of the bitmap and the detected features to a
 * BeautyProcessor and renders the current slider values. Releasing a slider locks all sliders and
 * shows the progress bar, and onEditStarted shows the processor's result and unlocks them. The
 * visible progress bar acts as a busy flag that blocks clicks, slider commits and processBitmap,
 * backEnabled holds back navigation until detection ends, and holding the original button shows
 * the untouched bitmap.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyActivity;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.CandyDialog;
import com.jpbrothers.base.JPActivity;
import com.jpbrothers.base.ui.BaseDialog;
import com.jpbrothers.base.util.FontUtils;
import com.jpbrothers.base.util.ViewRecycler;
import com.jpbrothers.base.util.log.Logger;

import io.reactivex.Single;

public class FragmentAutoBeauty extends JPBeautyFragment implements BeautyProcessor.FaceDetectListener {

    private ConstraintLayout bottomLayout3;
    private ImageView mainImageView;
    private ProgressBar progressBar3;
    private SeekBar faceliftSeekBar;
    private SeekBar bigEyeSeekBar;
    private SeekBar noseSeekBar;
    private SeekBar smileSeekBar;
    private TextView faceliftLabel;
    private TextView bigEyeLabel;
    private TextView noseLabel;
    private TextView smileLabel;

    private BeautyProcessor beautyProcessor;

    /**
     * Faces from FeatureSource.detectFaces, written on the worker thread and read on the main
     * thread afterwards; null or empty means detection failed.
     */
    private SparseArray faces;
    /**
     * Copy with the same config and mutability as bitmap, given to BeautyProcessor.init so the
     * processor never receives bitmap itself; recycled in clearAnimators.
     */
    private Bitmap bitmapCopy;

    private Activity activity;
    private CandyDialog faceFailDialog;
    /**
     * Support flags read from featureSource in applyFaceParams; false until then, and
     * setSeekBarsEnabled never turns on a slider whose flag is false.
     */
    private boolean noseEnabled;
    private boolean bigEyeEnabled;
    private boolean smileEnabled;
    private FeatureSource featureSource;

    /**
     * Detects faces in the background while the progress bar shows and the original button is
     * disabled, then finishes on the main thread.
     */
    private class FaceDetectTask extends AsyncTask<Void, Void, Void> {

        /**
         * Stays true unless the host CandyActivity's canProceed says no. When false, no progress
         * is shown, doInBackground skips detection, faces keeps its old value (null in a fresh
         * fragment), and onFaceDetectFinished takes the failure branch.
         */
        private boolean canDetect = true;

        @Override
        protected void onPreExecute() {
            if (activity != null && activity instanceof CandyActivity) {
                canDetect = ((CandyActivity) activity).canProceed(false, true);
            }

            if (!canDetect)
                return;

            if (progressBar3 != null)
                progressBar3.setVisibility(View.VISIBLE);

            if (originalButton != null)
                originalButton.setEnabled(false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (!canDetect)
                return null;

            // A missing or recycled bitmap leaves faces and featureSource as they were, so the
            // finish step sees whatever they held before.
            if (bitmap == null || bitmap.isRecycled()) {
                Logger.e("FaceDetector : bitmap is null or recycled");
                return null;
            }

            // Runs on the AsyncTask worker thread; faces and featureSource are plain fields that
            // the main thread reads after onPostExecute.
            faces = FeatureSource.detectFaces(bitmap);
            featureSource = new FeatureSource(faces);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onFaceDetectResult(aVoid);
        }

        protected void onFaceDetectResult(Void aVoid) {
            // Reached from onPostExecute, which AsyncTask runs on the main thread, so the direct
            // call is taken there; from another thread the finish step is posted through the
            // Activity context.
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                if (getContext() != null) {
                    if (getContext() instanceof Activity)
                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onFaceDetectFinished();
                            }
                        });
                    else
                        Logger.e("Error : Context is not activity");
                } else
                    Logger.e("Error : Context is null");
            } else //Main Thread
                onFaceDetectFinished();
        }
    }

    /**
     * Ends detection on the main thread. On success it shows bitmap and runs applyFaceParams;
     * otherwise it disables the sliders and shows faceFailDialog. Either way it hides the progress
     * bar, re-enables the original button and allows back.
     */
    private void onFaceDetectFinished() {
        if (faces != null && faces.size() > 0) {
            Logger.e("Success. Face size : " + faces.size());
            if (mainImageView != null) {
                mainImageView.setImageBitmap(bitmap);
                mainImageView.invalidate();
            }
            setSeekBarsEnabled(true);
            applyFaceParams();
        } else {
            Logger.e("Face detect failed");
            if (mainImageView != null && bitmap != null && !bitmap.isRecycled()) {
                mainImageView.setImageBitmap(bitmap);
            }
            setSeekBarsEnabled(false);
            if (faceFailDialog != null)
                faceFailDialog.show();
        }

        if (progressBar3 != null)
            progressBar3.setVisibility(View.INVISIBLE);

        if (originalButton != null)
            originalButton.setEnabled(true);

        // These lines run after applyFaceParams has set the support flags. On the first run,
        // setSeekBarsEnabled(true) above saw all three flags false and could only enable face
        // lift. Here each slider ends enabled only when faces exist and its feature is supported.
        smileSeekBar.setEnabled(smileEnabled && faces != null && faces.size() > 0);
        faceliftSeekBar.setEnabled(faces != null && faces.size() > 0);
        noseSeekBar.setEnabled(noseEnabled && faces != null && faces.size() > 0);
        bigEyeSeekBar.setEnabled(bigEyeEnabled && faces != null && faces.size() > 0);

        backEnabled = true;
    }

    /**
     * Static factory that just returns a new instance; it checks nothing.
     */
    public static FragmentAutoBeauty verifyEditableImage() {
        return new FragmentAutoBeauty();
    }

    @Override
    public boolean onBackPressed() {
        // Swallows back presses until detection, or the failed bitmap check, has set backEnabled.
        if (!backEnabled)
            return true;
        return super.onBackPressed();
    }

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        // Only the final position is processed; the other two callbacks are empty, so dragging
        // does no work.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (inputLocked)
                return;

            if (exiting)
                return;

            // A visible progress bar means a job is running, so a release during one is dropped:
            // the slider keeps its new position, but that value is not applied. Otherwise the
            // sliders and original button stay locked until onEditStarted.
            if (progressBar3 != null && progressBar3.getVisibility() != View.VISIBLE) {
                setSeekBarsEnabled(false);

                progressBar3.setVisibility(View.VISIBLE);

                if (originalButton != null)
                    originalButton.setEnabled(false);

                // Sends the released slider's value with true as the second argument, where
                // applyFaceParams passes false and then calls apply(); no apply() call follows
                // here.
                switch (seekBar.getId()) {
                    case R.id.sb_bigeye:
                        if (beautyProcessor != null)
                            beautyProcessor.setBigEye(seekBar.getProgress(), true);
                        break;
                    case R.id.sb_facelift:
                        if (beautyProcessor != null)
                            beautyProcessor.setFaceLift(seekBar.getProgress(), true);
                        break;
                    case R.id.sb_nose:
                        if (beautyProcessor != null)
                            beautyProcessor.setNose(seekBar.getProgress(), true);
                        break;
                    case R.id.sb_smile:
                        if (beautyProcessor != null)
                            beautyProcessor.setSmile(seekBar.getProgress(), true);
                        break;
                }
            }
        }
    };

    @Override
    protected void init() {

    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_autobeauty;
    }

    @Override
    protected void applyLayoutSizes(View rootView) {
        // Sets the bottom bar's height from CameraConfig.bottomBarHeight.
        bottomLayout3 = (ConstraintLayout) root.findViewById(R.id.layout_bottom);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) bottomLayout3.getLayoutParams();
        params.height = CameraConfig.bottomBarHeight;
        bottomLayout3.setLayoutParams(params);

        // The root and image view share the compare listener. It acts only on the original
        // button's id but returns true, so it consumes their touch events as well.
        rootView.setOnTouchListener(originalTouchListener);

        mainImageView = (ImageView) root.findViewById(R.id.iv_main);
        mainImageView.setOnTouchListener(originalTouchListener);

        faceliftSeekBar = (SeekBar) root.findViewById(R.id.sb_facelift);
        bigEyeSeekBar = (SeekBar) root.findViewById(R.id.sb_bigeye);
        noseSeekBar = (SeekBar) root.findViewById(R.id.sb_nose);
        smileSeekBar = (SeekBar) root.findViewById(R.id.sb_smile);
        faceliftSeekBar.setEnabled(false);
        bigEyeSeekBar.setEnabled(false);
        smileSeekBar.setEnabled(false);
        noseSeekBar.setEnabled(false);

        faceliftLabel = (TextView) root.findViewById(R.id.tv_sb_facelift);
        bigEyeLabel = (TextView) root.findViewById(R.id.tv_sb_bigeye);
        noseLabel = (TextView) root.findViewById(R.id.tv_sb_nose);
        smileLabel = (TextView) root.findViewById(R.id.tv_sb_smile);
        smileLabel.setText(smileLabel.getText().toString().toUpperCase());

        progressBar3 = (ProgressBar) root.findViewById(R.id.pb_beauty);

        originalButton.setOnTouchListener(originalTouchListener);
        originalButton.setEnabled(false);

        undoRedoLayout = null;
        resetButton = null;
        moveButton = null;

        layout_toast = (ConstraintLayout) root.findViewById(R.id.layout_toast);

        // Without a usable bitmap the fragment shows a retry toast, allows back and never starts
        // detection, so the sliders stay disabled.
        if (bitmap == null || bitmap.isRecycled()) {
            backEnabled = true;
            showToast(true, getString(R.string.problem_retry));
            return;
        }

        this.bitmapCopy = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());

        mainImageView.setImageBitmap(bitmap);

        activity = getActivity();
        beautyProcessor = new BeautyProcessor(activity);

        faceFailDialog = new CandyDialog(activity, true);
        faceFailDialog.setDialogType(BaseDialog.DialogType.CUSTOM);
        faceFailDialog.setCustomType(CandyDialog.CustomType.FACE_DETECT_FAILED.toString());

        // Tells a JPActivity host when the face-failure dialog closes.
        faceFailDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (getActivity() != null && getActivity() instanceof JPActivity)
                    ((JPActivity) getActivity()).onDialogDismiss();
            }
        });

        layoutHelper.applyTextStyle(FontUtils.getTypeface(getContext()), R.dimen.fragment_edit_beauty_auto_tv_hint_font_size, faceliftLabel, bigEyeLabel, noseLabel, smileLabel);

        // The int casts truncate each dimension to whole pixels.
        int thumbOffset = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_seekbar_thumb_offset);

        int outSideMargin = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_auto_seekbar_margin_outside);
        int insideMargin = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_auto_seekbar_margin_inside);
        int seekbarPaddingLr = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_seekbar_padding_lr);
        int labelPaddingLr = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_tv_hint_padding_lr);
        int padding = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_tv_comment_margin_bottom);

        faceliftSeekBar.setPadding(seekbarPaddingLr, padding, seekbarPaddingLr, padding);
        bigEyeSeekBar.setPadding(seekbarPaddingLr, padding, seekbarPaddingLr, padding);
        noseSeekBar.setPadding(seekbarPaddingLr, padding, seekbarPaddingLr, padding);
        smileSeekBar.setPadding(seekbarPaddingLr, padding, seekbarPaddingLr, padding);

        faceliftSeekBar.setThumbOffset(thumbOffset);
        bigEyeSeekBar.setThumbOffset(thumbOffset);
        noseSeekBar.setThumbOffset(thumbOffset);
        smileSeekBar.setThumbOffset(thumbOffset);

        // Face lift and big eye take the outside margin on the left, while nose and smile take it
        // on the right, so the two pairs mirror each other.
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) faceliftSeekBar.getLayoutParams();
        marginLayoutParams.leftMargin = outSideMargin;
        marginLayoutParams.rightMargin = insideMargin;
        faceliftSeekBar.setLayoutParams(marginLayoutParams);

        marginLayoutParams = (ViewGroup.MarginLayoutParams) bigEyeSeekBar.getLayoutParams();
        marginLayoutParams.leftMargin = outSideMargin;
        marginLayoutParams.rightMargin = insideMargin;
        bigEyeSeekBar.setLayoutParams(marginLayoutParams);

        marginLayoutParams = (ViewGroup.MarginLayoutParams) noseSeekBar.getLayoutParams();
        marginLayoutParams.leftMargin = insideMargin;
        marginLayoutParams.rightMargin = outSideMargin;
        noseSeekBar.setLayoutParams(marginLayoutParams);

        marginLayoutParams = (ViewGroup.MarginLayoutParams) smileSeekBar.getLayoutParams();
        marginLayoutParams.leftMargin = insideMargin;
        marginLayoutParams.rightMargin = outSideMargin;
        smileSeekBar.setLayoutParams(marginLayoutParams);

        faceliftLabel.setPadding(labelPaddingLr, padding, labelPaddingLr, padding);
        bigEyeLabel.setPadding(labelPaddingLr, padding, labelPaddingLr, padding);
        noseLabel.setPadding(labelPaddingLr, padding, labelPaddingLr, padding);
        smileLabel.setPadding(labelPaddingLr, padding, labelPaddingLr, padding);

        // All sliders start disabled; onFaceDetectFinished decides which ones to enable.
        smileSeekBar.setEnabled(false);
        faceliftSeekBar.setEnabled(false);
        noseSeekBar.setEnabled(false);
        bigEyeSeekBar.setEnabled(false);

        // Detection starts last, after bitmapCopy, the processor and the dialog exist, because its
        // finish step uses all of them.
        new FaceDetectTask().execute();
    }

    @Override
    protected void onClickView(View view) {
        // Clicks are ignored while input is locked, while the original button is held, or while
        // the progress bar shows a running job.
        if (inputLocked)
            return;

        if (exiting)
            return;

        //Check Progress Status
        if (progressBar3 != null && progressBar3.getVisibility() == View.VISIBLE) {
            return;
        }

        super.onClickView(view);
    }

    /**
     * Prepares the processor and renders the first result from the sliders' current values.
     * Listeners are attached only here, so no slider can trigger processing before detection
     * succeeds.
     */
    private void applyFaceParams() {
        if (bitmapCopy == null || bitmapCopy.isRecycled() || bitmap == null || bitmap.isRecycled() || faceliftSeekBar == null || noseSeekBar == null
                || smileSeekBar == null || bigEyeSeekBar == null || beautyProcessor == null) {
            return;
        }

        if (seekBarListener != null) {
            faceliftSeekBar.setOnSeekBarChangeListener(seekBarListener);
            noseSeekBar.setOnSeekBarChangeListener(seekBarListener);
            smileSeekBar.setOnSeekBarChangeListener(seekBarListener);
            bigEyeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        }

        if (featureSource == null)
            return;

        // init receives the copy, this fragment and the max of face lift, nose and smile; big
        // eye's max is not among them.
        beautyProcessor.init(bitmapCopy, faceliftSeekBar.getMax(), noseSeekBar.getMax(), smileSeekBar.getMax(), this);
        beautyProcessor.setFeatureSource(featureSource);

        bigEyeEnabled = featureSource.isBigEyeSupported();
        noseEnabled = featureSource.isNoseSupported();
        smileEnabled = featureSource.isSmileSupported();

        // An empty face set only allows back and skips processing.
        if(faces.size() == 0) {
            backEnabled = true;
            return;
        }

        //Do filter and apply
        beautyProcessor.setFaceLift(faceliftSeekBar.getProgress(), false);

        // Face lift was staged above for every face set. Each other feature is staged with false
        // when supported; otherwise its slider is locked and reset to 0.
        if (noseEnabled)
            beautyProcessor.setNose(noseSeekBar.getProgress(), false);
        else {
            noseSeekBar.setEnabled(false);
            noseSeekBar.setProgress(0);
        }

        if (bigEyeEnabled)
            beautyProcessor.setBigEye(bigEyeSeekBar.getProgress(), false);
        else {
            bigEyeSeekBar.setEnabled(false);
            bigEyeSeekBar.setProgress(0);
        }

        if (smileEnabled)
            beautyProcessor.setSmile(smileSeekBar.getProgress(), false);
        else {
            smileSeekBar.setEnabled(false);
            smileSeekBar.setProgress(0);
        }
        // One apply() renders every staged value together.
        beautyProcessor.apply();

        backEnabled = true;
    }

    /**
     * Shows the processor's result if it is still usable, then ends the busy state opened by a
     * slider release: sliders back on, progress hidden, original button enabled.
     */
    @Override
    public void onEditStarted() {
        autoHide = true;

        if (mainImageView != null && beautyProcessor != null && beautyProcessor.getResultBitmap() != null && !beautyProcessor.getResultBitmap().isRecycled()) {
            mainImageView.setImageBitmap(beautyProcessor.getResultBitmap());
            mainImageView.invalidate();
        }

        setSeekBarsEnabled(true);

        if (progressBar3 != null)
            progressBar3.setVisibility(View.INVISIBLE);

        if (originalButton != null)
            originalButton.setEnabled(true);
    }

    /**
     * Face lift follows enabled alone. The other three change only when their support flag is
     * true, so this method never turns on, or off, the slider of an unsupported feature.
     */
    private void setSeekBarsEnabled(boolean enabled) {
        if (faceliftSeekBar != null)
            faceliftSeekBar.setEnabled(enabled);
        if (noseSeekBar != null && noseEnabled)
            noseSeekBar.setEnabled(enabled);
        if (bigEyeSeekBar != null && bigEyeEnabled)
            bigEyeSeekBar.setEnabled(enabled);
        if (smileSeekBar != null && smileEnabled)
            smileSeekBar.setEnabled(enabled);
    }

    @Override
    protected void clearAnimators() {
        if (beautyProcessor != null) {
            beautyProcessor.release();
            beautyProcessor = null;
        }

        if (bitmapCopy != null && !bitmapCopy.isRecycled())
            bitmapCopy.recycle();

        if (root != null)
            ViewRecycler.recycle(root);

        seekBarListener = null;
        originalTouchListener = null;

        if (faces != null) {
            faces.clear();
            faces = null;
        }

        featureSource = null;

        faceFailDialog = null;
    }

    @Override
    public void checkEditableImage() {

    }

    @Override
    protected void setExitingState(boolean isExiting) {

    }

    /**
     * Runs the processor on a caller's source bitmap. Returns null when exiting, when src is null
     * or recycled, or when the progress bar already shows a running job. When process returns a
     * Single, the progress bar stays visible and this method does not hide it; when process
     * returns null, the bar is hidden with GONE and null is returned.
     */
    public Single<Bitmap> processBitmap(Bitmap src) {
        if (exiting)
            return null;

        if (src == null || src.isRecycled())
            return null;

        if (progressBar3 != null) {
            if (progressBar3.getVisibility() == View.VISIBLE) {
                return null;
            } else {
                progressBar3.setVisibility(View.VISIBLE);
            }
        }

        Single<Bitmap> observable = beautyProcessor.process(src);
        if (observable != null)
            return observable;

        if (progressBar3 != null) {
            progressBar3.setVisibility(View.GONE);
        }

        return null;
    }

    /**
     * Hold-to-compare for the original button. Pressing shows the untouched bitmap and sets
     * exiting, which blocks slider commits and processBitmap while held. Release or cancel clears
     * exiting and shows the processor's result again.
     */
    View.OnTouchListener originalTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Returning false while input is locked lets the touch reach other handlers.
            if (inputLocked)
                return false;

            if (view.getId() == R.id.btn_original) {
                // Masking removes the pointer-index bits, so the action value can be matched
                // against the constants.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        exiting = false;
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original);

                        if (beautyProcessor.getResultBitmap() != null && !beautyProcessor.getResultBitmap().isRecycled()) {
                            mainImageView.setImageBitmap(beautyProcessor.getResultBitmap());
                            mainImageView.invalidate();
                        }
                        break;
                    case MotionEvent.ACTION_DOWN://버튼은 누름
                        exiting = true;
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);

                        if (bitmap != null && !bitmap.isRecycled()) {
                            mainImageView.setImageBitmap(bitmap);
                            mainImageView.invalidate();
                        }
                        break;
                }
            }

            // Every touch is consumed, including touches on the root and image view that match no
            // case above.
            return true;
        }
    };

}
