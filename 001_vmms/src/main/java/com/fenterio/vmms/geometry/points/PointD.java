/*
 * Mutable two-dimensional point with public coordinates; toString prints each with six decimal
 * places.
 */
package com.fenterio.vmms.geometry.points;

public class PointD {
    public PointD(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double x = 0;
    public double y = 0;

    public String toString() {
        return String.format("[PointD: X=%1$f, Y=%2$f]", this.x, this.y);
    }
}
