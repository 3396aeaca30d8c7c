/*
 * Declares the one label call each strategy implements: it may fill in a leg's PathMetadata from
 * the two waypoints, the path and the map, and its boolean says whether it did.
 */
package com.fenterio.vmms.wayfinding.labeling;

import com.fenterio.vmms.vmd.model.Map;
import com.fenterio.vmms.wayfinding.model.PathMetadata;
import com.fenterio.vmms.wayfinding.model.Waypoint;

import java.util.List;

/**
 * Defines the appropriate methods for the navigation strategy.
 */
public interface LabelStrategy {

	public abstract boolean label(Waypoint thisWaypoint,
			Waypoint nextWaypoint, PathMetadata metadata,
			List<Waypoint> pointsOfFocus, List<Waypoint> waypointsInPath, Map map);

}
