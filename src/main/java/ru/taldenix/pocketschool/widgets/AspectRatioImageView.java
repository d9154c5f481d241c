package ru.taldenix.pocketschool.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that maintains the aspect ratio of its drawable.
 * This class extends ImageView's onMeasure, computing height from the measured width according
 * to the aspect ratio of the drawable. It then resizes ImageView's height
 */
public class AspectRatioImageView extends ImageView {

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Drawable d = getDrawable();

        // Drawables without a size report an intrinsic width of -1 or 0, so this check also keeps
        // the division below from dividing by zero.
        if (d != null && d.getIntrinsicWidth() > 0) {
            int w = getMeasuredWidth();
            // Height follows the drawable's ratio with integer division, so the result is
            // truncated; for example, width 300 with a 200x100 drawable gives height 150.
            int h = w * d.getIntrinsicHeight() / d.getIntrinsicWidth();
            setMeasuredDimension(w, h);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
