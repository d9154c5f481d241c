/*
 * A ListView that reports whether the user is scrolling up or down, while still accepting an
 * ordinary scroll listener. The constructors install one internal OnScrollListener through the
 * superclass. The overridden setOnScrollListener only stores the caller's listener, and the
 * internal listener forwards every event to it. Direction comes from comparing the first visible
 * position and the first child's top offset with the values saved on the previous scroll callback.
 */
package ru.taldenix.pocketschool.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class DirectionListView extends ListView {

    /**
     * The caller's listener is kept here because the real listener slot on the ListView holds the
     * internal one; it receives every scroll event first.
     */
    private AbsListView.OnScrollListener scrollListener;
    private OnDetectScrollListener detectScrollListener;

    public DirectionListView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, null);
    }

    public DirectionListView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(final Context context, AttributeSet attrs, Integer defStyle) {
        attachScrollListener();
    }

    private void attachScrollListener() {
        // The call goes to super because this class's own setOnScrollListener only stores a field,
        // so calling it would never install this listener.
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int lastFirstVisible;
            private int lastTop;

            // The position is compared first and the pixel offset second. If item 5 stays first
            // and its top moves from -40 to -20, content moved down, which is reported as scroll
            // up. If the first item changes from 5 to 6, the scroll is down. An unchanged top and
            // position report nothing.
            private void dispatchScrollDirection(AbsListView view, int firstVisible) {
                int top = 0;
                View firstChild = view.getChildAt(0);
                if (firstChild != null) {
                    top = firstChild.getTop();
                }
                if (lastFirstVisible == firstVisible) {
                    if (top > lastTop) {
                        detectScrollListener.onScrollUp();
                    } else if (top < lastTop) {
                        detectScrollListener.onScrollDown();
                    }
                } else if (firstVisible < lastFirstVisible) {
                    detectScrollListener.onScrollUp();
                } else {
                    detectScrollListener.onScrollDown();
                }
                // The saved values are updated after dispatch, so each call compares against the
                // previous onScroll and not against the start of the gesture.
                lastTop = top;
                lastFirstVisible = firstVisible;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollListener != null) {
                    scrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (scrollListener != null) {
                    scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                // The tracked position and offset only advance while a detect listener is set, so
                // the first comparison after setting one uses older values.
                if (detectScrollListener != null) {
                    dispatchScrollDirection(view, firstVisibleItem);
                }
            }
        });

    }

    public void setOnDetectScrollListener(OnDetectScrollListener detectScrollListener) {
        this.detectScrollListener = detectScrollListener;
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public interface OnDetectScrollListener {
        void onScrollUp();

        void onScrollDown();
    }

}
