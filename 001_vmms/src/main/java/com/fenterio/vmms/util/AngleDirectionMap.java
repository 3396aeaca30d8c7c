/*
 * Holds an angle and a direction as a two-entry map under the keys "angle" and "direction", with
 * both values boxed as Double.
 */
package com.fenterio.vmms.util;

import java.util.HashMap;

final class AngleDirectionMap extends HashMap<String, Number> {
    private double angle;
    private double direction;

    AngleDirectionMap(double angle, double direction){
        super();
        this.angle = angle;
        this.direction = direction;
        this.put("angle", this.angle);
        this.put("direction", this.direction);
    }
}
