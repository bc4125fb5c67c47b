// Stand-in for the maker's camera/GL engine (not available): the preview surface, a plain view showing the current frame.
package com.jpbrothers.android.engine.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows the frames a CameraManager hands it (CameraManager.setPreviewView), cropped to fill.
 */
public class CameraPreviewView extends ImageView {

    private Bitmap frame;

    public CameraPreviewView(Context context) {
        this(context, null);
    }

    public CameraPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    void setFrame(Bitmap next) {
        Bitmap previous = frame;
        frame = next;
        setImageBitmap(next);
        if (previous != null && previous != next && !previous.isRecycled()) {
            previous.recycle();
        }
    }

    /**
     * The frame on screen, or null before the preview started.
     */
    public Bitmap getFrame() {
        return frame;
    }
}
