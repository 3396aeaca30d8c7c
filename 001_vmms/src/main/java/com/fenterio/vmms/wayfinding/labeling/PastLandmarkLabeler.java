/*
 * Labels a leg as passing its own starting waypoint when that waypoint is a landmark with a
 * description and is not yet a point of focus. Rooms, amenities and fixtures are left out. On a
 * match the label is the past-landmark prefix followed by the description, and the waypoint
 * becomes the leg's point of focus and joins pointsOfFocus.
 */
package com.fenterio.vmms.wayfinding.labeling;

import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.vmd.model.Map;
import com.fenterio.vmms.wayfinding.enums.WaypointType;
import com.fenterio.vmms.wayfinding.model.PathMetadata;
import com.fenterio.vmms.wayfinding.model.TurnByTurnDirectionOptions;
import com.fenterio.vmms.wayfinding.model.Waypoint;

import java.util.List;

public class PastLandmarkLabeler extends AbstractLabelStrategy
{
	private static final String TAG = PastLandmarkLabeler.class.getSimpleName();
	
	public PastLandmarkLabeler()
	{
	    super(new TurnByTurnDirectionOptions());	    
	}
	
	@Override
	public final boolean label(Waypoint thisWaypoint, Waypoint nextWaypoint, PathMetadata metadata, List<Waypoint> pointsOfFocus, List<Waypoint> waypointsInPath, Map propertyMap)
	{
		if (metadata.getLabeledBy() != null)
		{
			return false;
		}
		
		// Every condition must hold; a waypoint already in pointsOfFocus is skipped, so one
		// landmark is not named twice.
		if (thisWaypoint.getType() != WaypointType.ROOM && thisWaypoint.getType() != WaypointType.AMENITY && thisWaypoint.getType() != WaypointType.FIXTURE
				&& !thisWaypoint.getPublicDescription().isEmpty() && !pointsOfFocus.contains(thisWaypoint))
		{
			
			// No "the" is inserted here, unlike the labelers that name a nearby or neighboring
			// landmark.
			String pastLandmarkLabel = String.format("%s %s", this.getOptions().getPastLandmarkPrefix(), thisWaypoint.getPublicDescription());
			
			if (this.getOptions().showDebugInLabels())
			{
				pastLandmarkLabel = String.format("[4.3] %s", pastLandmarkLabel);
			}
			
			metadata.setDirectionalDescription(pastLandmarkLabel);
			metadata.setPointOfFocus(thisWaypoint);
			metadata.setLabeledBy(this);
			pointsOfFocus.add(thisWaypoint);
			BaseLogger.logDebug(String.format("Labeling %s", metadata));
			return true; 
		}
		
		return false;

	}
	
}
