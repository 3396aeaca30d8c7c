/*
 * Labels a leg with the closest described waypoint that lies near the next waypoint, on the same
 * floor and roughly in the leg's direction of travel. It scans every waypoint on thisWaypoint's
 * floor and skips those that can't be used. Among the rest it keeps the nearest one that is within
 * the distance threshold and the field-of-view angle, then writes a "towards the ..." label with
 * that waypoint as point of focus. Distances are converted from meters to feet before they are
 * compared with the options.
 */
package com.fenterio.vmms.wayfinding.labeling;

import com.fenterio.vmms.Constants;
import com.fenterio.vmms.util.MapUtil;
import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.vmd.model.Map;
import com.fenterio.vmms.wayfinding.enums.WaypointPosition;
import com.fenterio.vmms.wayfinding.enums.WaypointType;
import com.fenterio.vmms.wayfinding.model.PathMetadata;
import com.fenterio.vmms.wayfinding.model.TurnByTurnDirectionOptions;
import com.fenterio.vmms.wayfinding.model.Waypoint;

import java.util.Collections;
import java.util.List;

public class NearbyWaypointLabeler extends AbstractLabelStrategy {
	private static final String TAG = NearbyWaypointLabeler.class.getSimpleName();

	public NearbyWaypointLabeler() {
		super(new TurnByTurnDirectionOptions());
	}
	
	@Override
	public final boolean label(Waypoint thisWaypoint, Waypoint nextWaypoint, PathMetadata metadata, List<Waypoint> pointsOfFocus, List<Waypoint> waypointsInPath,  Map propertyMap) {	
		// Metadata that is already labeled is left alone and reported as not labeled here.
		if (metadata.getLabeledBy() != null)
		{
			return false;
		}
		
		BaseLogger.logDebug(String.format("Analyzing path %s looking for other nearby waypoints.", metadata));
				
        // Closest candidate found so far
        double closestDistBetween = Double.MAX_VALUE;
        double closestHeadingDiff = 0;
        Waypoint closestWaypoint = null;

        // Narrowed to float to match the heading MapUtil.headingBetweenPoints returns; both are in
        // degrees, as the fold to 0..180 below assumes.
        float heading = (float)metadata.getHeading();

        // Search for points on the same floor
        List<Waypoint> waypointsInOurFloor = Collections.emptyList();
        
        // Only an OUTDOOR or INDOOR thisWaypoint has a floor to search. Otherwise the list stays
        // empty and nothing is labeled.
        if (thisWaypoint.getWaypointPosition().equals(WaypointPosition.OUTDOOR))
        {        	
        	// The floor id is looked up among the outdoor or the indoor floors, depending on
        	// thisWaypoint's position, and every waypoint on that floor becomes a candidate.
        	waypointsInOurFloor = propertyMap.findOutdoorFloorWithId(thisWaypoint.getFloor()).getWaypoints();	
        } else if (thisWaypoint.getWaypointPosition().equals(WaypointPosition.INDOOR))
        {
        	waypointsInOurFloor = propertyMap.findFloorWithId(thisWaypoint.getFloor()).getWaypoints();	

        }
        
        for (Waypoint w : waypointsInOurFloor)
        {             
	        // A waypoint without a public description can't be named in a label.
	        if (w.getPublicDescription().isEmpty())
	        {
	                 	continue;
	        }
	        
	        // The leg's own two ends are skipped, with ids compared case-insensitively.
	        if (w.getId().equalsIgnoreCase(nextWaypoint.getId()) || w.getId().equalsIgnoreCase(thisWaypoint.getId()))
	        {
	                 	continue;
	        }
                 
                 // Stairs waypoints are not used as nearby landmarks
                 if (w.getType() == WaypointType.STAIRS) 
                 {
                 	continue;
                 }
                 
                 // We cannot use outdoor waypoints if we are indoors and vice versa
                 if (!(w.getWaypointPosition() == WaypointPosition.UNKNOWN || w.getWaypointPosition() == thisWaypoint.getWaypointPosition()))
                 {
                 	continue;
                 }
                 
                 
                 // Check the distance
                 double distBetweenPoints = MapUtil.distanceBetweenPoints(w.getLocation(), nextWaypoint.getLocation()) * Constants.FEET_PER_METER;
                 // Only a waypoint closer than the current best is tested further, so the best
                 // stays the nearest that qualifies. The heading runs from the next waypoint out
                 // to w, so a small difference means w lies ahead in the direction of travel.
                 if (distBetweenPoints < closestDistBetween)
                 {
                	// and their heading
                  	float waypointHeading = MapUtil.headingBetweenPoints(nextWaypoint.getLocation(), w.getLocation());
                  	
                  	// Check the magnitude of the difference between headings
                  	float headingDiff = Math.abs(waypointHeading - heading);	
                  	// Folds the difference into 0..180; for example, a leg heading of 350 and a
                  	// waypoint heading of 20 give 330, which becomes 30.
                  	if (headingDiff > 180)
                  	{
                  		headingDiff = 360 - headingDiff;
                  	}
                  	
                 	// Both limits come from the options, the distance in feet and the angle in
                 	// degrees; a waypoint exactly at either limit still qualifies.
                 	if (distBetweenPoints <= this.getOptions().getNearbyWaypointThreshold() && (headingDiff <= this.getOptions().getNearbyWaypointFieldOfView()))
                	{
                 		// Make sure that any waypoint used as landmark isn't used multiple times in the path
                 		if (waypointsInPath.indexOf(w) != -1)
                 		{
                 			BaseLogger.logDebug(String.format("Ignoring %s as closest nearby waypoint because it exists somewhere else in this path.", w));
                 			// Skips this candidate and keeps the best found so far.
                 			continue;
                 		} 
                 		
                 		
                 		// A waypoint already focused on by another leg is not reused, so separate
                 		// legs name separate landmarks.
                 		if (!pointsOfFocus.contains(w))
                 		{
                                 closestDistBetween = distBetweenPoints;
                                 closestWaypoint = w;
                                 closestHeadingDiff = headingDiff;
                 		} else  {
                 			BaseLogger.logDebug(String.format("Cant use %s for %s because %s is already a point of focus for another waypoint.", w, metadata, w ));
                 		}
                 		
                	}
                 }
    }
        
    // Use the closest candidate, if any
    if (closestWaypoint != null)
    {
    	// All writes to the metadata and to pointsOfFocus happen only when a candidate was found.
    	metadata.setLabeledBy(this);
        
		// Collapses a doubled article when the description already starts with "the" or "The".
		String directionLabel = String.format("%s the %s", this.getOptions().getTowardsLandmarkPrefix(),
	                                                closestWaypoint.getPublicDescription()).replaceFirst("the (?i)the ", "the ");
		
		if (this.getOptions().showDebugInLabels())
		{
			directionLabel = String.format("[3] %s", directionLabel);
		}
                    
		metadata.setDirectionalDescription(directionLabel);
		metadata.setPointOfFocus(closestWaypoint);
		// Registers the landmark so that later pointsOfFocus checks pass over it.
		pointsOfFocus.add(closestWaypoint);
		
		BaseLogger.logDebug(String.format("Labeling %s, heading diff is %.2f and distance is  %.2fft", metadata, closestHeadingDiff, closestDistBetween));

		return true;
    }
   
    // Without a candidate, metadata and pointsOfFocus stay unchanged.
    return false;
	}

}
