// Stand-in for the maker's camera/GL engine (not available): the editor's image view with rotation and flip flags.
package com.jpbrothers.android.engine.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jpbrothers.android.engine.base.util.IRotation;

/**
 * Shows an image fitted to the view. The flags describe the image's own axes: it is flipped
 * first and then turned clockwise by the rotation. Setting flags or an image takes effect at the
 * next draw; applyTransform() shows them at once.
 */
public class ImageEditView extends ImageView {

    private IRotation rotation = IRotation.NORMAL;
    private boolean flipHorizontal;
    private boolean flipVertical;
    private boolean dirty = true;

    public ImageEditView(Context context) {
        this(context, null);
    }

    public ImageEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setImage(Bitmap bitmap) {
        setImageBitmap(bitmap);
        dirty = true;
        invalidate();
    }

    public IRotation getIRotation() {
        return rotation;
    }

    public boolean isFlipHorizontal() {
        return flipHorizontal;
    }

    public boolean isFlipVertical() {
        return flipVertical;
    }

    public void setRotation(IRotation rotation) {
        this.rotation = rotation != null ? rotation : IRotation.NORMAL;
        dirty = true;
        invalidate();
    }

    public void setRotationAndFlip(IRotation rotation, boolean flipHorizontal, boolean flipVertical) {
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
        setRotation(rotation);
    }

    public void applyTransform() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float width = drawable.getIntrinsicWidth();
        float height = drawable.getIntrinsicHeight();
        boolean sideways = rotation == IRotation.ROTATION_90 || rotation == IRotation.ROTATION_270;
        float shownWidth = sideways ? height : width;
        float shownHeight = sideways ? width : height;
        float scale = Math.min(viewWidth / shownWidth, viewHeight / shownHeight);

        Matrix matrix = new Matrix();
        matrix.postTranslate(-width / 2f, -height / 2f);
        matrix.postScale(flipHorizontal ? -1 : 1, flipVertical ? -1 : 1);
        matrix.postRotate(rotation.asInt());
        matrix.postScale(scale, scale);
        matrix.postTranslate(getPaddingLeft() + viewWidth / 2f, getPaddingTop() + viewHeight / 2f);
        setImageMatrix(matrix);
        dirty = false;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        dirty = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (dirty) {
            applyTransform();
        }
        super.onDraw(canvas);
    }
}
