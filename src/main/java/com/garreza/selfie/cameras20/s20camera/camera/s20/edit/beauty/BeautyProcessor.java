/*
 * Warps a bitmap by copying its pixels into an int array and reshaping regions around each face's
 * mid-point and eye distance. The array is then copied into a new ARGB_8888 bitmap. init stores
 * the preview source, the limits and the listener, and each setter changes one strength and can
 * re-render at once. apply runs render on the computation scheduler and delivers the result on the
 * main thread, cancelling any earlier preview render. process renders a larger bitmap, scaling the
 * face geometry by its width ratio to the source. release stops pending work and frees the result.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.WarpHelper;
import com.jpbrothers.base.util.log.Logger;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Automatic face beauty: face lift (jaw pushed in), big eyes, narrower nose and smile, on every
 * face of the feature source. apply renders off the main thread and then calls the listener's
 * onEditStarted; process renders the same settings on a full-resolution bitmap.
 */
public class BeautyProcessor {

    public interface FaceDetectListener {
        /** A render finished; getResultBitmap holds it. */
        void onEditStarted();

        /** A render failed. */
        void checkEditableImage();
    }

    /**
     * The preview bitmap given to init; its width is the reference for face coordinates, and this
     * class never recycles it.
     */
    private Bitmap source;
    /**
     * Owned by this class: each replaced result, and the last one on release, is recycled, so
     * callers must stop using a returned bitmap after the next render or release.
     */
    private Bitmap result;
    private FeatureSource featureSource;
    private FaceDetectListener listener;
    /**
     * These are divisors for the strengths; init clamps its three to at least 1, while bigEyeMax
     * stays 100.
     */
    private int faceLiftMax = 100;
    private int bigEyeMax = 100;
    private int noseMax = 100;
    private int smileMax = 100;
    private int faceLift;
    private int bigEye;
    private int nose;
    private int smile;
    /**
     * The preview render in flight; disposing it stops a stale result from replacing a newer one.
     */
    private Disposable running;

    public BeautyProcessor(Activity activity) {
    }

    public void init(Bitmap source, int faceLiftMax, int noseMax, int smileMax, FaceDetectListener listener) {
        this.source = source;
        this.faceLiftMax = Math.max(1, faceLiftMax);
        this.noseMax = Math.max(1, noseMax);
        this.smileMax = Math.max(1, smileMax);
        this.listener = listener;
    }

    /** Faces found on the bitmap given to init. */
    public void setFeatureSource(FeatureSource featureSource) {
        this.featureSource = featureSource;
    }

    /**
     * With apply false the value is only stored, which lets several strengths change before a
     * single apply call.
     */
    public void setFaceLift(int value, boolean apply) {
        faceLift = value;
        if (apply) apply();
    }

    public void setBigEye(int value, boolean apply) {
        bigEye = value;
        if (apply) apply();
    }

    public void setNose(int value, boolean apply) {
        nose = value;
        if (apply) apply();
    }

    public void setSmile(int value, boolean apply) {
        smile = value;
        if (apply) apply();
    }

    public Bitmap getResultBitmap() {
        return result;
    }

    public void apply() {
        if (source == null || source.isRecycled()) {
            return;
        }
        // Disposing the earlier subscription means its bitmap is no longer delivered to the
        // callbacks below.
        if (running != null) {
            running.dispose();
        }
        // Captures the source now, so this render keeps reading the same bitmap even if source is
        // later replaced or cleared.
        final Bitmap in = source;
        running = Single.fromCallable(() -> render(in))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(out -> {
                    // Recycles the previous result before replacing it; the identity check keeps
                    // the newly produced bitmap from being recycled.
                    if (result != null && result != out && !result.isRecycled()) {
                        result.recycle();
                    }
                    result = out;
                    if (listener != null) listener.onEditStarted();
                }, e -> {
                    Logger.e("beauty apply error : " + e);
                    if (listener != null) listener.checkEditableImage();
                });
    }

    /** The current settings on a full-resolution bitmap, off the main thread. */
    public Single<Bitmap> process(final Bitmap full) {
        // Returns null instead of a Single when there is nothing to render or init has set no
        // source, so callers must check for it. The emitted bitmap is not stored in result, so the
        // caller owns it.
        if (full == null || full.isRecycled() || source == null) {
            return null;
        }
        return Single.fromCallable(() -> render(full))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private Bitmap render(Bitmap in) {
        int w = in.getWidth();
        int h = in.getHeight();
        int[] px = new int[w * h];
        in.getPixels(px, 0, w, 0, 0, w, h);
        Bitmap src = source;
        // Face data is measured on the source. A 3000 px wide full image against a 750 px source
        // gives scale 4, which is passed to getMidPoint and getEyesDistance.
        float scale = src == null ? 1f : (float) w / src.getWidth();
        int faces = featureSource == null ? 0 : featureSource.getFaceCount();
        for (int f = 0; f < faces; f++) {
            PointF m = featureSource.getMidPoint(f, scale);
            float ed = featureSource.getEyesDistance(f, scale);
            // Each strength is a fraction of its maximum times a cap; for example, faceLift 50 of
            // 100 gives lift 0.15.
            float lift = (float) faceLift / faceLiftMax * 0.3f;
            if (lift > 0) {
                // With eye distance 100 and lift 0.15: r = 85, the two shifts center at mid.x ∓ 95
                // and mid.y + 115, the horizontal amounts are +12.75 and -12.75, and both vertical
                // amounts are about -1.9.
                float r = ed * 0.85f;
                float y = m.y + ed * 1.15f;
                WarpHelper.shift(px, w, h, m.x - ed * 0.95f, y, r, r * lift, -r * lift * 0.15f);
                WarpHelper.shift(px, w, h, m.x + ed * 0.95f, y, r, -r * lift, -r * lift * 0.15f);
            }
            if (bigEye > 0 && featureSource.isBigEyeSupported()) {
                // Each eye bulge is centered half an eye distance to one side of the mid-point,
                // with a radius of half the eye distance, and runs only if the feature source
                // supports it.
                float s = (float) bigEye / bigEyeMax * 0.45f;
                WarpHelper.bulge(px, w, h, m.x - ed / 2f, m.y, ed * 0.5f, s);
                WarpHelper.bulge(px, w, h, m.x + ed / 2f, m.y, ed * 0.5f, s);
            }
            if (nose > 0 && featureSource.isNoseSupported()) {
                float r = ed * 0.32f;
                // The nose amount is scaled by the radius, so it grows with face size; eye
                // distance 100 and nose 100 of 100 give r = 32 and s = 11.2.
                float s = (float) nose / noseMax * 0.35f * r;
                WarpHelper.shift(px, w, h, m.x - ed * 0.2f, m.y + ed * 0.75f, r, s, 0);
                WarpHelper.shift(px, w, h, m.x + ed * 0.2f, m.y + ed * 0.75f, r, -s, 0);
            }
            if (smile > 0 && featureSource.isSmileSupported()) {
                float r = ed * 0.4f;
                // The mouth-corner shifts sit 0.5 eye distances to each side of the mid-point and
                // 1.25 below it. Both get vertical amount -s and opposite horizontal amounts of
                // 0.3 s.
                float s = (float) smile / smileMax * 0.3f * r;
                WarpHelper.shift(px, w, h, m.x - ed * 0.5f, m.y + ed * 1.25f, r, -s * 0.3f, -s);
                WarpHelper.shift(px, w, h, m.x + ed * 0.5f, m.y + ed * 1.25f, r, s * 0.3f, -s);
            }
        }
        // The input bitmap is never modified; each render allocates a new bitmap of the input's
        // size.
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * After release, apply does nothing until init supplies a new source, while the feature source
     * and the strengths are kept.
     */
    public void release() {
        if (running != null) {
            running.dispose();
            running = null;
        }
        if (result != null && !result.isRecycled()) {
            result.recycle();
        }
        result = null;
        source = null;
        listener = null;
    }
}
