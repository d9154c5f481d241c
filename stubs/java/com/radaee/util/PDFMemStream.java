// Stand-in for the Radaee PDF SDK's com.radaee.util.PDFMemStream: a Document.PDFStream over a
// byte array held in memory.
package com.radaee.util;

import com.radaee.pdf.Document;

public class PDFMemStream implements Document.PDFStream {
    private final byte[] data;
    private int pos;

    public PDFMemStream(byte[] data) {
        this.data = data != null ? data : new byte[0];
    }

    @Override
    public int get_size() {
        return data.length;
    }

    @Override
    public void seek(int pos) {
        this.pos = Math.max(0, Math.min(pos, data.length));
    }

    @Override
    public int read(byte[] buf) {
        int n = Math.min(buf.length, data.length - pos);
        System.arraycopy(data, pos, buf, 0, n);
        pos += n;
        return n;
    }
}
