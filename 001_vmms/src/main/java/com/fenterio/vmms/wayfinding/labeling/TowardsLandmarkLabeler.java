/*
 * Labels a leg as heading towards a described neighbor of the next waypoint that lies ahead in the
 * leg's direction. The neighbors come from the map's graph for nextWaypoint. The first one, in the
 * order the map gives them, that is within the towards-landmark angle and no farther from
 * nextWaypoint than half the leg's length wins. Unlike NearbyWaypointLabeler, it takes the first
 * match rather than the closest.
 */
package com.fenterio.vmms.wayfinding.labeling;

import com.fenterio.vmms.Constants;
import com.fenterio.vmms.util.MapUtil;
import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.vmd.model.Map;
import com.fenterio.vmms.wayfinding.model.PathMetadata;
import com.fenterio.vmms.wayfinding.model.TurnByTurnDirectionOptions;
import com.fenterio.vmms.wayfinding.model.Waypoint;

import java.util.List;

public class TowardsLandmarkLabeler extends AbstractLabelStrategy
{
	private static final String TAG = TowardsLandmarkLabeler.class.getSimpleName();
	
	public TowardsLandmarkLabeler()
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
		
		BaseLogger.logDebug(String.format("Analyzing path %s looking for neighbors of %s for description.", metadata, nextWaypoint.getName()));

		
		float heading = (float)metadata.getHeading();
		
		// pathDistance is in meters; distances here are compared in feet
		double pathLengthFeet = metadata.getPathDistance() * Constants.FEET_PER_METER;
		// Half the leg length caps the distance from the next waypoint to the neighbor; for
		// example, a 100 ft leg lets neighbors up to 50 ft away qualify.
		double halfPathLengthFeet = pathLengthFeet/2;
		
		for (Waypoint neighbor : propertyMap.getNeighborsForWaypointWithId(nextWaypoint.getId()))
		{			
			// Make sure we don't look up the heading on the same waypoint and that there is a valid description
			if (neighbor.getId().equalsIgnoreCase(thisWaypoint.getId()) || neighbor.getPublicDescription().isEmpty())
			{
				continue;
			}
			
			// The heading runs from the next waypoint out to the neighbor, so a small difference
			// means the neighbor lies straight ahead beyond it.
			float neighborHeading = MapUtil.headingBetweenPoints(nextWaypoint.getLocation(), neighbor.getLocation());
			
			// Check the magnitude of the difference between headings
			float headingDiff = Math.abs(neighborHeading - heading);	
	
			// Folds the difference into 0..180: headings 355 and 5 give 350, which becomes 10.
			if (headingDiff > 180)
			{
				headingDiff = 360 - headingDiff;
			}

			// A difference exactly equal to the angle still qualifies.
			if (headingDiff <= this.getOptions().getTowardsLandmarkAngle())
			{				
				// check our distance
				double distBetweenPoints = MapUtil.distanceBetweenPoints(nextWaypoint.getLocation(), neighbor.getLocation());
				double neighborDistFeet = distBetweenPoints * Constants.FEET_PER_METER;

				if (neighborDistFeet <= halfPathLengthFeet)
				{
					// The regex matches a lowercase "the " followed by "the " in any case, so a
					// description "The atrium" gives "P the The atrium", which becomes "P the
					// atrium".
					String towardsLandmarkLabel = String.format("%s the %s", this.getOptions().getTowardsLandmarkPrefix(),
					        neighbor.getPublicDescription()).replaceFirst("the (?i)the ", "the ");
					
					if (this.getOptions().showDebugInLabels())
					{
						towardsLandmarkLabel = String.format("[2] %s", towardsLandmarkLabel);
					}
					metadata.setDirectionalDescription(towardsLandmarkLabel);
					metadata.setPointOfFocus(neighbor);
					metadata.setLabeledBy(this);
					pointsOfFocus.add(neighbor);
					BaseLogger.logDebug(String.format("Labeling %s", metadata));
					// Returns at the first neighbor that qualifies, so the map's neighbor order
					// decides between several matches.
					return true;


				} else 
				{
					BaseLogger.logDebug(String.format("Not using %s for %s because distance is too far at %.2fft, with respect to %.2fft", neighbor.getName(), metadata, neighborDistFeet, halfPathLengthFeet));

					// A neighbor that is too far is skipped, and the search goes on with the next
					// one.
					continue;
				}
			} else 
			{
				BaseLogger.logDebug(String.format("Not using %s for %s because heading is %.2f", neighbor.getName(), metadata, headingDiff));
			}


		}
						
		// If no neighbor qualifies, metadata and pointsOfFocus stay unchanged.
		return false;
	}

}
