/*
 * Labels a path leg as heading towards its next waypoint when that waypoint is itself a landmark
 * with a description. On a match it sets the description, point of focus and labeler on the
 * metadata, adds the waypoint to pointsOfFocus and returns true; otherwise it changes nothing and
 * returns false.
 */
package com.fenterio.vmms.wayfinding.labeling;

import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.vmd.model.Map;
import com.fenterio.vmms.wayfinding.enums.WaypointType;
import com.fenterio.vmms.wayfinding.model.PathMetadata;
import com.fenterio.vmms.wayfinding.model.TurnByTurnDirectionOptions;
import com.fenterio.vmms.wayfinding.model.Waypoint;

import java.util.List;

public class DirectLandmarkLabeler extends AbstractLabelStrategy
{
	private static final String TAG = DirectLandmarkLabeler.class.getSimpleName();
	
	public DirectLandmarkLabeler()
	{
	    super(new TurnByTurnDirectionOptions());
	}
		
	@Override
	public final boolean label(Waypoint thisWaypoint, Waypoint nextWaypoint, PathMetadata metadata, List<Waypoint> pointsOfFocus, List<Waypoint> waypointsInPath, Map propertyMap)
	{
		// A label already set by any strategy is never overwritten.
		if (metadata.getLabeledBy() != null)
		{
			return false;
		}
		
		// The next waypoint needs a description and must not be an EXIT; a NAVIGABLE_ROOM
		// qualifies only when this waypoint's description contains the room entrance prefix, and
		// any other type qualifies directly.
		if (!nextWaypoint.getPublicDescription().isEmpty() && nextWaypoint.getType() != WaypointType.EXIT
				&& (nextWaypoint.getType() == WaypointType.NAVIGABLE_ROOM && thisWaypoint.getPublicDescription().indexOf(this.getOptions().getRoomEntrancePrefix()) != -1 ||
				nextWaypoint.getType() != WaypointType.NAVIGABLE_ROOM))
			
		{
			StringBuilder builder = new StringBuilder(String.format("%s ", this.getOptions().getTowardsLandmarkPrefix()));
			
			if (nextWaypoint.getType() == WaypointType.NAVIGABLE_ROOM)
			{
				// Only rooms get the article, so a prefix P and a room described as lobby give "P
				// the lobby".
				builder.append("the ");
			} 
			
			builder.append(nextWaypoint.getPublicDescription());
			
			if (this.getOptions().showDebugInLabels())
			{
				// The debug tag goes in front of the finished text.
				builder.insert(0, "[5] ");
			}

			
			metadata.setDirectionalDescription(builder.toString());
			metadata.setPointOfFocus(nextWaypoint);
			metadata.setLabeledBy(this);
			pointsOfFocus.add(nextWaypoint);
			BaseLogger.logDebug(String.format("Labeling %s", metadata));
			return true; 
		}
		
		return false;

	}
}
