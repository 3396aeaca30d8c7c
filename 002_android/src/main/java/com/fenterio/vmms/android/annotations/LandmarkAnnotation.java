/*
 * Waypoint annotation subtype with no fields or behaviour of its own.
 */
package com.fenterio.vmms.android.annotations;

public class LandmarkAnnotation extends WaypointAnnotation {
}
