package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Where one collage frame lands: the part of the frame to take (source), the slot it is drawn
 * into (dest) and the size of the whole collage canvas.
 */
public class CollageTarget {
    private final RectF slot;
    private final Rect sourceRect;
    private final Rect destRect;
    private final Point drawSize;
    private final int offsetX;
    private final int offsetY;

    public CollageTarget(RectF slot, Rect sourceRect, Rect destRect, Point drawSize, int offsetX, int offsetY) {
        this.slot = slot;
        this.sourceRect = sourceRect;
        this.destRect = destRect;
        this.drawSize = drawSize;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public Rect getSourceRect() {
        return sourceRect;
    }

    public Rect getDestRect() {
        return destRect;
    }

    public Point getDrawSize() {
        return drawSize;
    }
}
