package com.fenterio.vmms.wayfinding.labeling;

import com.fenterio.vmms.Constants;
import com.fenterio.vmms.util.MapUtil;
import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.vmd.model.Map;
import com.fenterio.vmms.wayfinding.model.PathMetadata;
import com.fenterio.vmms.wayfinding.model.TurnByTurnDirectionOptions;
import com.fenterio.vmms.wayfinding.model.Waypoint;

import java.util.List;

/**
 * Labels a leg as passing a neighbor of thisWaypoint. The neighbor must sit within the start/stop
 * angle band from the heading and lie close to the next waypoint.
 */
public class PastNeighborLabeler extends AbstractLabelStrategy {
	private static final String TAG = PastNeighborLabeler.class.getSimpleName();
	
	public PastNeighborLabeler() {
		super(new TurnByTurnDirectionOptions());
	}
	
	@Override
	public final boolean label(Waypoint thisWaypoint, Waypoint nextWaypoint, PathMetadata metadata, List<Waypoint> pointsOfFocus, List<Waypoint> waypointsInPath, Map propertyMap) {
		// The first strategy to label the metadata wins. Returning false lets the caller try the
		// next one.
		if (metadata.getLabeledBy() != null)
		{
			return false;
		}
		
		float heading = (float)metadata.getHeading();
		BaseLogger.logDebug(String.format("[%s] Analyzing path %s looking for neighbors of %s for description.",
		        this.getClass().getSimpleName(), metadata, thisWaypoint.getName()));
		
		for (Waypoint neighbor: propertyMap.getNeighborsForWaypointWithId(thisWaypoint.getId()))
		{
			// Make sure we don't look up the heading on the same waypoint and that there is a valid description
			// Finally, make sure the neighbor is not already a point of focus
			if (neighbor.getId().equalsIgnoreCase(nextWaypoint.getId()) || neighbor.getPublicDescription().isEmpty() || pointsOfFocus.contains(neighbor))
			{
				continue;
			}
			
			float neighborHeading = MapUtil.headingBetweenPoints(thisWaypoint.getLocation(), neighbor.getLocation());
			
			// Check the magnitude of the difference between headings
			float headingDiff = Math.abs(neighborHeading - heading);	
			
			// Folds the difference into 0..180: headings 350 and 10 give 340, which becomes 20.
			if (headingDiff > 180)
			{
				headingDiff = 360 - headingDiff;
			}
			
			BaseLogger.logDebug(String.format("Neighbor heading is %.2f, original heading is %.2f, diff is %.2f", neighborHeading, heading, headingDiff));

			if (headingDiff >= this.getOptions().getPastNeighborStartAngle() && headingDiff <= this.getOptions().getPastNeighborStopAngle())
			{
				// Distance from the next waypoint to the neighbor, converted to feet
				double distance = MapUtil.distanceBetweenPoints(nextWaypoint.getLocation(), neighbor.getLocation());
				// Converts meters to feet, e.g. 10 m gives 32.8 ft. Distance is taken from the
				// next waypoint, not from thisWaypoint.
				double distanceFeet = distance * Constants.FEET_PER_METER;

				if (distanceFeet < this.getOptions().getTowardsOrPastWaypointThreshold())
				{
					// The replace collapses a doubled article, so "the fountain" does not read
					// "the the fountain". The description's own article may be capitalised; a word
					// such as "theater" is no article.
					String pastNeighborDescription = String.format("%s the %s", this.getOptions().getPastLandmarkPrefix(),
					        neighbor.getPublicDescription()).replaceFirst("the (?i)the ", "the ");
					
					if (this.getOptions().showDebugInLabels())
					{
						// The bracketed tag identifies which labeler produced the text.
						pastNeighborDescription = String.format("[1] %s", pastNeighborDescription);
					}
					metadata.setDirectionalDescription(pastNeighborDescription);
					metadata.setPointOfFocus(neighbor);
					metadata.setLabeledBy(this);
					pointsOfFocus.add(neighbor);
					BaseLogger.logDebug(String.format("Labeling %s", metadata));
					return true;
				}
				BaseLogger.logDebug(String.format("Not using %s for %s --> %s because distance is too far at %.2fft", neighbor.getName(), thisWaypoint.getName(), nextWaypoint.getName(), distanceFeet));
				// A neighbor that is too far does not stop the search. The first neighbor that
				// qualifies, in returned order, wins, not the nearest one.
				continue;

			}
			BaseLogger.logDebug(String.format("Not using %s for %s --> %s because heading is %.2f", neighbor.getName(), thisWaypoint.getName(), nextWaypoint.getName(), headingDiff));

		}
		
		return false;
	}
}
