/*
 * Floor annotation that also holds a Waypoint. The waypoint stays in memory only and is never
 * added to the JSON output.
 */
package com.fenterio.vmms.android.annotations;

import com.fenterio.vmms.wayfinding.model.Waypoint;

public class WaypointAnnotation extends FloorAnnotation {

    private Waypoint waypoint;

    public Waypoint getWaypoint() {
        return waypoint;
    }

    public void setWaypoint(Waypoint waypoint) {
        this.waypoint = waypoint;
    }
}
