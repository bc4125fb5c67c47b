/*
 * Plain data holder: a list of RectF rectangles plus an index, a count, a confidence, and a
 * selection that starts at -1.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.model;

import android.graphics.RectF;

import java.util.ArrayList;

public class FaceData {

    public int index;
    public int count;
    public int selected = -1;
    public ArrayList<RectF> rects;
    public float confidence;

}
