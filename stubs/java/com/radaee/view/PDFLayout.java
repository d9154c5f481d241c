// Stand-in for the Radaee PDF SDK's com.radaee.view.PDFLayout: the vertical scroll position of
// PDFLayoutView's pages. A drag may move past the ends; vMoveEnd() ends the move and brings the
// position back into range.
package com.radaee.view;

public class PDFLayout {
    private int y;
    private int maxY;

    /** Moves by dy pixels during a drag (up to half a screen past the ends). */
    public void vMove(int dy, int viewHeight) {
        y = Math.max(-viewHeight / 2, Math.min(maxY + viewHeight / 2, y + dy));
    }

    public void vMoveEnd() {
        y = Math.max(0, Math.min(maxY, y));
    }

    public void vSetMax(int maxY) {
        this.maxY = Math.max(0, maxY);
    }

    public void vReset() {
        y = 0;
    }

    public int vGetY() {
        return y;
    }
}
