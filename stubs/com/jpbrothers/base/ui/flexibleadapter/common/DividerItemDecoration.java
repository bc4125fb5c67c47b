// Stand-in for the maker's list library (not available): divider between list rows.
package com.jpbrothers.base.ui.flexibleadapter.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves gapWidth pixels under and beside each row, and draws the drawable (if a resource is given)
 * along the bottom of each row.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;
    private final int gapWidth;

    public DividerItemDecoration(Context context, int resId, int gapWidth) {
        this.divider = resId != 0 ? ContextCompat.getDrawable(context, resId) : null;
        this.gapWidth = gapWidth;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int height = divider != null ? Math.max(divider.getIntrinsicHeight(), gapWidth) : gapWidth;
        outRect.set(0, 0, gapWidth, height);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) return;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + Math.max(divider.getIntrinsicHeight(), gapWidth);
            divider.setBounds(child.getLeft(), top, child.getRight(), bottom);
            divider.draw(c);
        }
    }
}
