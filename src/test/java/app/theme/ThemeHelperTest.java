/*
 * Checks three cases of wrapWithStyle. With no attributes it returns the context unchanged. With
 * materialThemeOverlay it wraps the context in a ContextThemeWrapper using that style. An already
 * wrapped context is not wrapped a second time.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.taldenix.pocketschool.R;

@RunWith(RobolectricTestRunner.class)
public class ThemeHelperTest {
    @Test
    public void wrapsOnceWithTheOverlay() {
        Context context = RuntimeEnvironment.getApplication();
        // Null attributes give back the very same context object.
        assertSame(context, ThemeHelper.wrapWithStyle(context, null, 0, 0));

        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@style/Theme.AppCompat")
                .build();
        Context wrapped = ThemeHelper.wrapWithStyle(context, attrs, 0, 0);
        assertEquals(R.style.Theme_AppCompat, ((ContextThemeWrapper) wrapped).getThemeResId());
        // A context already wrapped with the overlay comes back as is, so repeated calls do not
        // stack wrappers.
        assertSame(wrapped, ThemeHelper.wrapWithStyle(wrapped, attrs, 0, 0));
    }
}
