/*
 * Polyline subtype that adds no state and passes its coordinates and floor ID straight to
 * Polyline.
 */
package com.fenterio.vmms.android.annotations;

import com.fenterio.vmms.wayfinding.model.LatLng;

import java.util.List;

public class DebugPolyline extends Polyline {

    public DebugPolyline(List<LatLng> coordinates, String floorId) {
        super(coordinates, floorId);
    }
}
