/*
 * Concrete scroller whose step call advances the OverScroller and returns true while its animation
 * is still running.
 */
package app.scroll;

import android.content.Context;

public class DefaultScroller extends ScrollerBase {
    public DefaultScroller(Context context) {
        super(context);
    }

    @Override
    public boolean computeScrollOffset() {
        return scroller.computeScrollOffset();
    }
}
