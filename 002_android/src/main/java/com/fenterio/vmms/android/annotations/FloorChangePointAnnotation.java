package com.fenterio.vmms.android.annotations;

import com.fenterio.vmms.wayfinding.model.WaypathSegment;
import com.fenterio.vmms.wayfinding.model.Waypoint;

/**
 * Point annotation tied to one waypoint and the path segment it was matched to; both stay null
 * until set.
 */
public class FloorChangePointAnnotation extends PointAnnotation {

    // Waypoint this point annotation is created for.
    private Waypoint waypoint;

    // Path line segment this point annotation is matched to.
    private WaypathSegment segment;

    // Used to store arbitrary data associated with annotation.
    private Number userData;

    public Waypoint getWaypoint() {
        return waypoint;
    }

    public void setWaypoint(Waypoint waypoint) {
        this.waypoint = waypoint;
    }

    public WaypathSegment getSegment() {
        return segment;
    }

    public void setSegment(WaypathSegment segment) {
        this.segment = segment;
    }

    public Number getUserData() { return userData; }

    public void setUserData(Number userData) { this.userData = userData; }
}
