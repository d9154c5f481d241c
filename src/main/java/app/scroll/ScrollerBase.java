/*
 * Adapts PhotoView's ScrollerProxy to a platform OverScroller made from the given context: fling,
 * forceFinished, the current position and the finished state all forward to it. The OverScroller
 * is protected so that subclasses can step it in computeScrollOffset, as DefaultScroller does.
 */
package app.scroll;

import android.content.Context;
import android.widget.OverScroller;

import uk.co.senab.photoview.scrollerproxy.ScrollerProxy;

public abstract class ScrollerBase extends ScrollerProxy {
    private boolean flinging = false;

    protected final OverScroller scroller;

    public ScrollerBase(Context context) {
        scroller = new OverScroller(context);
    }

    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY) {
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, overY);
    }

    @Override
    public void forceFinished(boolean flag) {
        scroller.forceFinished(flag);
    }

    @Override
    public int getCurrX() {
        return scroller.getCurrX();
    }

    @Override
    public int getCurrY() {
        return scroller.getCurrY();
    }

    @Override
    public boolean isFinished() {
        return scroller.isFinished();
    }
}
