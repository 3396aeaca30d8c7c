/*
 * Labels legs that lead into an EXIT or a NAVIGABLE_ROOM waypoint. For an EXIT it points towards
 * the exit, with nextWaypoint as focus; for a room it describes going through thisWaypoint, which
 * becomes the focus. Any other type, or metadata that is already labeled, returns false with
 * nothing changed.
 */
package com.fenterio.vmms.wayfinding.labeling;

import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.vmd.model.Map;
import com.fenterio.vmms.wayfinding.model.PathMetadata;
import com.fenterio.vmms.wayfinding.model.TurnByTurnDirectionOptions;
import com.fenterio.vmms.wayfinding.model.Waypoint;

import java.util.List;

public class RoomExitLabeler extends AbstractLabelStrategy
{
	private static final String TAG = RoomExitLabeler.class.getSimpleName();	

	public RoomExitLabeler()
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
		
		switch (nextWaypoint.getType())
		{
		case EXIT:
		{
			// Unlike the room case, the description is not checked here; the text is the prefix, a
			// space and the exit's description as it stands.
			String exitDescription = String.format("%s %s", this.getOptions().getTowardsLandmarkPrefix(), nextWaypoint.getPublicDescription());
			
			if (this.getOptions().showDebugInLabels())
			{
				exitDescription = String.format("[4.1] %s", exitDescription);
			}
			
			metadata.setDirectionalDescription(exitDescription);
			metadata.setPointOfFocus(nextWaypoint);
			metadata.setLabeledBy(this);
			pointsOfFocus.add(nextWaypoint);
			BaseLogger.logDebug(String.format("Labeling %s", metadata));
			return true;
		}
		case NAVIGABLE_ROOM:
		{
			/*  If the next waypoint is a room, describe going through this waypoint,
			 * unless this waypoint is the room's entrance
			 */
			
			if (!thisWaypoint.getPublicDescription().isEmpty() && thisWaypoint.getPublicDescription().indexOf(this.getOptions().getRoomEntrancePrefix()) == -1) 
			{
				String throughRoomDescription = String.format("%s %s", this.getOptions().getThroughRoomPrefix(), thisWaypoint.getPublicDescription());
				
				if (this.getOptions().showDebugInLabels())
				{
					throughRoomDescription = String.format("[4.1] %s", throughRoomDescription);
				}
				
				metadata.setPointOfFocus(thisWaypoint);
				metadata.setDirectionalDescription(throughRoomDescription);
				metadata.setLabeledBy(this);
				pointsOfFocus.add(thisWaypoint);
				BaseLogger.logDebug(String.format("Labeling %s", metadata));
				return true;
			} else 
			{
				return false;
			}
		}
		
		default:
			// All other waypoint types fall through to return false.
			break;
		}
		
		return false;

	}    
}
