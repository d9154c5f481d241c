/*
 * A ScrollView whose height is capped at 40% of the display height in pixels, read once when the
 * view is constructed.
 */
package ru.taldenix.pocketschool.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ScrollView;

public class LimitedScrollView extends ScrollView {
    /**
     * This 600 is replaced by the display height in both constructors before any measuring
     * happens.
     */
    int screenHeight = 600;

    public LimitedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readScreenHeight();
    }

    public LimitedScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readScreenHeight();
    }

    private void readScreenHeight() {
        Resources resources = getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        screenHeight = metrics.heightPixels;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is discarded. On a display 1920 px tall the cap is 768 px, and
        // AT_MOST lets shorter content stay shorter.
        int newHeightSpec = MeasureSpec.makeMeasureSpec((int) (screenHeight * 0.4F), MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, newHeightSpec);
    }
}
