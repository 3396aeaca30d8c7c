/*
 * Adds a public Z coordinate to PointD; the no-argument constructor starts all three at zero.
 */
package com.fenterio.vmms.geometry.points;

public final class PointD3D extends PointD {
    public PointD3D() {
        super(0.0, 0.0);
    }

    public double Z = 0;

    @Override
    public final String toString() {
        return String.format("[PointD: X=%1$f, Y=%2$f, Z=%3$f]", this.x, this.y, this.Z);
    }
}
