/*
 * Paints a thin line in the dividerColor resource below each visible child of a RecyclerView,
 * spanning the width inside the parent's horizontal padding.
 */
package jp.melvalia.speaker.ui.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.onkyo.pioneer.notificationapp.R;

public final class DividerDecoration extends RecyclerView.ItemDecoration
{
    private Drawable divider;
    private float dividerHeight;
    private boolean skipLast = false;

    public DividerDecoration(Context context)
    {
        divider = new ColorDrawable(ContextCompat.getColor(context, R.color.dividerColor));
        // Density is pixels per dp, so this is the fallback height of a 1dp line in pixels.
        dividerHeight = context.getResources().getDisplayMetrics().density;
    }

    // The argument only selects this overload; the last divider is always skipped.
    public DividerDecoration(Context context, byte skipLastDivider)
    {
        this(context);
        this.skipLast = true;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent)
    {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        // Only attached children are drawn, so this skips the last visible row; with no children
        // the count becomes -1 and the loop does nothing.
        if (skipLast)
            childCount--;

        for (int i = 0; i < childCount; i++)
        {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            int top = child.getBottom() + params.bottomMargin;
            int calcHeight = divider.getIntrinsicHeight();
            // A ColorDrawable has no intrinsic height and reports -1, so the fallback applies: at
            // density 1.5 the line is Math.round(1.5f) = 2 pixels tall.
            int bottom = top + (calcHeight == -1 ? Math.round(1f * dividerHeight) : calcHeight);

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
