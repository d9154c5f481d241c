// Stand-in for the Radaee PDF SDK's com.radaee.pdf.Matrix: maps PDF page coordinates to bitmap
// pixels as x' = sx * x + x0, y' = sy * y + y0 (a negative sy flips the y axis).
package com.radaee.pdf;

public class Matrix {
    final float sx, sy, x0, y0;

    public Matrix(float sx, float sy, float x0, float y0) {
        this.sx = sx;
        this.sy = sy;
        this.x0 = x0;
        this.y0 = y0;
    }

    float x(float x) {
        return sx * x + x0;
    }

    float y(float y) {
        return sy * y + y0;
    }

    /** Nothing to free here; kept for the callers. */
    public void Destroy() {
    }
}
