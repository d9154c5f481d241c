/*
 * Builds a context for a view so that the view's theme overlay attribute takes effect. The overlay
 * resource is resolved from the view's attributes, its default style attribute and its default
 * style. If an overlay exists and differs from the theme of the context's current wrapper, the
 * context is wrapped with it, and the view's own theme attribute is applied on top.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import ru.taldenix.pocketschool.R;

public abstract class ThemeHelper {
    private static final int[] themeAttrs = new int[]{
            android.R.attr.theme,
            R.attr.theme
    };
    private static final int[] styleAttrs = new int[]{
            R.attr.materialThemeOverlay
    };

    private static int getThemeAttributeResource(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, themeAttrs);
        int themeResId = ta.getResourceId(0, 0);
        int globalResId = ta.getResourceId(1, 0);
        ta.recycle();
        // android:theme wins over the app theme attribute; 0 means neither was set.
        return themeResId != 0 ? themeResId : globalResId;
    }

    private static int getStyleAttributeResource(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray ta = context.obtainStyledAttributes(attrs, styleAttrs, defStyleAttr, defStyleRes);
        int styleResId = ta.getResourceId(0, 0);
        ta.recycle();
        return styleResId;
    }

    public static Context wrapWithStyle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int styleResId = getStyleAttributeResource(context, attrs, defStyleAttr, defStyleRes);
        boolean sameStyle = context instanceof ContextThemeWrapper
                && ((ContextThemeWrapper) context).getThemeResId() == styleResId;
        // Example: when no overlay is resolved the id is 0 and the original context is returned
        // unchanged, as it also is when the context already wraps that same overlay.
        if (styleResId == 0 || sameStyle) {
            return context;
        }

        Context wrapped = new ContextThemeWrapper(context, styleResId);
        int themeResId = getThemeAttributeResource(context, attrs);
        if (themeResId != 0) {
            // Force true lets the view's theme attribute override values that the overlay set.
            wrapped.getTheme().applyStyle(themeResId, true);
        }
        return wrapped;
    }
}
