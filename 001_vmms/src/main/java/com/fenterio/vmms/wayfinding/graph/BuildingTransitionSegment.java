/*
 * Builds the direction step for a segment that crosses a building boundary, running from an EXIT
 * waypoint to one further waypoint. The constructor records whether the end waypoint is indoor or
 * not, and createStepUsingLastSegment drops the first direction entry, lets the parent build the
 * step, then puts an enter-building or exit-building text in front of the parent's instructions.
 */
package com.fenterio.vmms.wayfinding.graph;

import com.fenterio.vmms.wayfinding.transport.DestinationKind;
import com.fenterio.vmms.vmd.model.CustomMapInfo;
import com.fenterio.vmms.wayfinding.enums.WaypointPosition;
import com.fenterio.vmms.wayfinding.enums.WaypointType;
import com.fenterio.vmms.wayfinding.model.DirectionIndicator;
import com.fenterio.vmms.wayfinding.model.MapDirectionStep;
import com.fenterio.vmms.wayfinding.model.TurnByTurnDirectionOptions;
import com.fenterio.vmms.wayfinding.model.WaypathSegment;
import com.fenterio.vmms.wayfinding.model.Waypoint;

public final class BuildingTransitionSegment extends WaypathSegment
{
    /**
     * Holds DestinationKind.INDOOR_DESTINATION or OUTDOOR_DESTINATION, set once in the constructor
     * and read only when the step text is built.
     */
    private int transitionType;
    
    public BuildingTransitionSegment(Waypoint startPoint, Waypoint endPoint, DirectionIndicator indicator, TurnByTurnDirectionOptions options)
    {
        super(startPoint, indicator, options);
        this.addWaypoint(endPoint);

        // The check runs after the parent constructor and addWaypoint, so a wrong start type
        // throws only once the parent part is built; the exception still keeps the object from
        // reaching any caller.
        if (startPoint.getType() != WaypointType.EXIT)
        {
            throw new IllegalArgumentException("Waypoints in a BPWaypathBuildingTransitionSegment " +
                    "must start at a waypoint of type EXIT");
        }

        // Any end position other than INDOOR, UNKNOWN included, counts as outdoor, so such a step
        // reads as leaving the building.
        this.transitionType = endPoint.getWaypointPosition() ==
                              WaypointPosition.INDOOR ? DestinationKind.INDOOR_DESTINATION : DestinationKind.OUTDOOR_DESTINATION;
    }

    @Override
    public final MapDirectionStep createStepUsingLastSegment(WaypathSegment lastSegment, CustomMapInfo mapInfo)
    {
        // Leave the first leg's directions out of our description
        if (!this.directions.isEmpty())
        {
            // Must run before the parent builds its step. It changes this segment's own list, so
            // each further call removes one more entry.
            this.directions.remove(0);
        }
        
        MapDirectionStep step = super.createStepUsingLastSegment(lastSegment, mapInfo);
        StringBuilder description = new StringBuilder(transitionType == DestinationKind.OUTDOOR_DESTINATION ?
                this.getOptions().getExitBuildingDescription() : this.getOptions().getEnterBuildingDescription());
        
        // The period is added only while directions remain after the removal; either way a space
        // follows, so the building text and the parent's instructions are never run together.
        if (!this.directions.isEmpty())
        {
            description.append(".");
        }

        description.append(" ").append(step.getInstructions());
        step.setInstructions(description.toString());

        return step;
    }
}
