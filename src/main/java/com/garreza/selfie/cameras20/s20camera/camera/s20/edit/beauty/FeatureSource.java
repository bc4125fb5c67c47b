package com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.util.SparseArray;

import com.jpbrothers.base.util.log.Logger;

/**
 * Faces found on a photo by the platform face detector: for each face the point between the eyes
 * and the eye distance, in the photo's pixels. The other face points are estimated from these.
 */
public class FeatureSource {
    private static final int MAX_FACES = 4;

    private final float[] midX;
    private final float[] midY;
    private final float[] eyesDistance;

    /**
     * @param faces FaceDetector.Face values, as returned by detectFaces.
     */
    public FeatureSource(SparseArray faces) {
        int n = faces == null ? 0 : faces.size();
        midX = new float[n];
        midY = new float[n];
        eyesDistance = new float[n];
        PointF p = new PointF();
        for (int i = 0; i < n; i++) {
            FaceDetector.Face face = (FaceDetector.Face) faces.valueAt(i);
            face.getMidPoint(p);
            midX[i] = p.x;
            midY[i] = p.y;
            eyesDistance[i] = face.eyesDistance();
        }
    }

    /**
     * Runs android.media.FaceDetector on the bitmap. Returns an empty array when no face is found or
     * the detector cannot run here.
     */
    public static SparseArray<FaceDetector.Face> detectFaces(Bitmap bitmap) {
        SparseArray<FaceDetector.Face> result = new SparseArray<>();
        if (bitmap == null || bitmap.isRecycled()) {
            return result;
        }
        try {
            // The detector needs an even width and RGB_565 pixels.
            int w = bitmap.getWidth() & ~1;
            Bitmap rgb = Bitmap.createBitmap(w, bitmap.getHeight(), Bitmap.Config.RGB_565);
            new android.graphics.Canvas(rgb).drawBitmap(bitmap, 0, 0, null);
            FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
            int count = new FaceDetector(w, rgb.getHeight(), MAX_FACES).findFaces(rgb, faces);
            rgb.recycle();
            for (int i = 0; i < count; i++) {
                if (faces[i] != null && faces[i].confidence() >= FaceDetector.Face.CONFIDENCE_THRESHOLD) {
                    result.put(result.size(), faces[i]);
                }
            }
        } catch (Throwable e) {
            Logger.e("FaceDetector : " + e);
        }
        return result;
    }

    public int getFaceCount() {
        return midX.length;
    }

    /** The point between the eyes, scaled by scale. */
    public PointF getMidPoint(int face, float scale) {
        return new PointF(midX[face] * scale, midY[face] * scale);
    }

    public float getEyesDistance(int face, float scale) {
        return eyesDistance[face] * scale;
    }

    private boolean hasUsableFace(float minEyesDistance) {
        for (float d : eyesDistance) {
            if (d >= minEyesDistance) {
                return true;
            }
        }
        return false;
    }

    public boolean isBigEyeSupported() {
        return hasUsableFace(8);
    }

    public boolean isNoseSupported() {
        return hasUsableFace(12);
    }

    public boolean isSmileSupported() {
        return hasUsableFace(12);
    }
}
