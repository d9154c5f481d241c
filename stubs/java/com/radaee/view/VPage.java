// Stand-in for the Radaee PDF SDK's com.radaee.view.VPage: the view's handle of a shown page,
// passed with a tapped annotation. It only knows its page number.
package com.radaee.view;

public class VPage {
    private final int pageno;

    public VPage(int pageno) {
        this.pageno = pageno;
    }

    public int GetPageNo() {
        return pageno;
    }
}
