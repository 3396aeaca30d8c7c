package com.fenterio.vmms.wayfinding.model;

import com.fenterio.vmms.Constants;
import com.fenterio.vmms.wayfinding.labeling.PastNeighborLabeler;
import com.fenterio.vmms.wayfinding.transport.TransportType;
import com.fenterio.vmms.util.MapUtil;
import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.vmd.model.CustomMapInfo;
import com.fenterio.vmms.wayfinding.enums.MapDirectionsIcon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A segment of a WaypointPath that encapsulates directions and a list of waypoints.
 * 
 */
public class WaypathSegment
{
    private static final String TAG = WaypathSegment.class.getSimpleName();

    private boolean first;
    private boolean last;
    /**
     * Accumulated straight-line distance between consecutive waypoints, in the unit
     * MapUtil.distanceBetweenPoints returns. Every figure shown to the user converts it to feet
     * with 3.28084. Only addWaypoint updates it, so waypoints put directly into getWaypoints() add
     * no length.
     */
    private double length;
    private List<Waypoint> waypoints;
    private List<Waypoint> landmarks;
    /**
     * Set once this segment has been merged into another. Later merges into this segment are
     * forwarded there.
     */
    private WaypathSegment parentSegment;
    private TurnByTurnDirectionOptions options;
    /**
     * Entries are expected to be non-null with a non-null direction, because merging and
     * describing call getDirection() without checks.
     */
    protected List<DirectionIndicator> directions;

    public WaypathSegment(TurnByTurnDirectionOptions options)
    {
        this.options = options;
        this.waypoints   = new ArrayList<Waypoint>();
        this.directions  = new ArrayList<DirectionIndicator>();
        this.landmarks   = new ArrayList<Waypoint>();
    }
    public WaypathSegment()
    {
        this(new TurnByTurnDirectionOptions());
    }
    /**
     * A null indicator leaves the segment with no directions rather than a null entry.
     */
    public WaypathSegment(Waypoint waypoint, DirectionIndicator directionIndicator, TurnByTurnDirectionOptions options)
    {
        this(options);
        this.addWaypoint(waypoint);
        if (directionIndicator != null)
        {
            this.directions.add(directionIndicator);
        }
    }

    public String toJSONString()
    {
        return this.toJSONObject().toString();
    }
    public JSONObject toJSONObject()
    {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("segmentLength", this.getSegmentLength());

        JSONArray waypointList = new JSONArray();
        for (Waypoint wp : this.getWaypoints())
        {
            waypointList.put(wp.toJSONObject());
        }
        jsonObject.put("waypoints", waypointList);

        JSONArray landmarkList = new JSONArray();
        for (Waypoint wp : this.getLandmarks())
        {
            landmarkList.put(wp.toJSONObject());
        }
        jsonObject.put("landmarks", landmarkList);
        
        return jsonObject;
    }

    public void addWaypoint(Waypoint waypoint)
    {
        BaseLogger.logDebug(String.format("Adding waypoint %s to segment., current length is %.2fft", waypoint, (this.length * Constants.FEET_PER_METER)));
        // Adding a waypoint to a segment but checking if there is already a waypoint in the list first.
        if (!this.waypoints.isEmpty())
        {
            // The first waypoint adds no length. Each later one adds its distance from the current
            // last waypoint.
            Waypoint priorWaypoint = this.getLastWaypoint();
            length += MapUtil.distanceBetweenPoints(priorWaypoint.getLocation(), waypoint.getLocation());
        }
        this.waypoints.add(waypoint);
    }
    public void addSegment(WaypathSegment waypathSegment)
    {
        BaseLogger.logDebug(String.format("Adding %d waypoints from segment of type: %s", waypathSegment.waypoints.size(), waypathSegment.getClass().getSimpleName()));

        // Once this segment has been absorbed, forward to the root. That way all merged waypoints
        // and directions collect in one segment.
        if (this.parentSegment != null)
        {
            this.parentSegment.addSegment(waypathSegment);
            return;
        }
        
        // The incoming first waypoint is measured from this segment's last one, so the gap between
        // the two segments counts toward the length.
        for (Waypoint waypoint : waypathSegment.waypoints)
        {
            this.addWaypoint(waypoint);
        }
        this.directions.addAll(waypathSegment.directions);

        // Need to remove any empty direction indicators.
        for (int i = directions.size() - 1; i >= 0; i--)
        {
            if (directions.get(i).getDirection().isEmpty())
            {
                directions.remove(i);
            }
        }

        // Next, we link this segment to the parent segment so we can make sure that any future segments
        // are added up with their parent.
        waypathSegment.parentSegment = this;
    }
    public Waypoint getLastWaypoint()
    {
        if (this.waypoints == null || this.waypoints.isEmpty())
        {
            return null;
        }
        return this.waypoints.get(this.waypoints.size() - 1);
    }
    public Waypoint getSecondToLastWaypoint()
    {
        if (this.waypoints == null || this.waypoints.size() <= 1)
        {
            return null;
        }
        return this.waypoints.get(this.waypoints.size() - 2);
    }
    public String generateTurningInstructionsWithLastSegment(WaypathSegment priorSegment)
    {
        return this.describeDirections(this.directions.size(), priorSegment);
    }

    /**
     * Rounds the length in feet up to the next multiple of the increment. For example, 10 is 32.81
     * ft, and with an increment of 5 that gives ceil(6.56) * 5 = 35.
     */
    public int getRoundedSegmentLength()
    {
        return (int)(this.options.getDirectionDistanceIncrement() * Math.ceil((this.length * Constants.FEET_PER_METER) / this.options.getDirectionDistanceIncrement()));
    }

    /**
     * Builds the sentence and icon for this segment and returns null when there are no waypoints.
     * If both first and last are set, first wins. Any branch that finds a point of focus replaces
     * landmarks with a new list, dropping earlier ones.
     */
    public MapDirectionStep createStepUsingLastSegment(WaypathSegment priorSegment, CustomMapInfo customMapInfo)
    {
        if (this.waypoints.isEmpty())
        {
            // No steps to describe if we don't have any waypoints in this segment.
            return null;
        }

        BaseLogger.logDebug(String.format("Creating step for segment %s", this.toString()));

        StringBuilder descriptionBuilder = new StringBuilder();
        MapDirectionsIcon icon = MapDirectionsIcon.STRAIGHT;

        int roundedLengthInFeet = this.getRoundedSegmentLength();

        if (this.first)
        {
            Waypoint startPoint = this.waypoints.get(0);
            // The starting metadata comes from the final leg, between the last two waypoints; a
            // segment of one waypoint has none. Its point of focus is only mentioned when its name
            // differs from the start point's, so the start is not named twice.
            PathMetadata metadataBetweenStarts = getSecondToLastWaypoint() != null ? customMapInfo.metadataForSegment(getSecondToLastWaypoint().getId(), getLastWaypoint().getId()) : null;

            descriptionBuilder.append(String.format("%s %s, %s %dft",
                this.getOptions().getStartingDirectionsPrefix(),
                startPoint.getPublicDescription(),
                this.getOptions().getWalkingDescription(),
                roundedLengthInFeet));

            // If we've got some metadata about what the starting point was and what was it close to?
            if (metadataBetweenStarts != null && !metadataBetweenStarts.getDirectionalDescription().isEmpty())
            {
                if (metadataBetweenStarts.getPointOfFocus() != null &&
                   !metadataBetweenStarts.getPointOfFocus().getPublicDescription().equalsIgnoreCase(startPoint.getPublicDescription()))
                {
                    descriptionBuilder.append(String.format(" %s", metadataBetweenStarts.getDirectionalDescription()));

                    if (metadataBetweenStarts.getPointOfFocus() != null)
                    {
                        this.landmarks = new ArrayList<Waypoint>();
                        this.landmarks.add(metadataBetweenStarts.getPointOfFocus());
                    }
                }
            }
            descriptionBuilder.append(".");
            icon = MapDirectionsIcon.START;
        }
        else
        if (this.last)
        {
            // A segment of one waypoint has no last leg to walk, which counts as a short one.
            double lastLegDistance = getSecondToLastWaypoint() != null ? MapUtil.distanceBetweenPoints(getSecondToLastWaypoint().getLocation(), getLastWaypoint().getLocation()) : 0;
            // The threshold is in feet and the leg is in map units, so the threshold is converted
            // back. For example, a 30 ft minimum allows a last leg of about 9.14.
            boolean lastLegIsShort = (lastLegDistance <= this.options.getMinDistanceForImportantTurns() / Constants.FEET_PER_METER);

            icon = MapDirectionsIcon.END;

            // When the last leg is short, its direction is held back from the turn list and used
            // below to say which side the destination is on.
            descriptionBuilder.append(describeDirections(lastLegIsShort ? this.directions.size() - 1 : this.directions.size(), priorSegment));
            // The walking distance is only added if at least one direction remains after holding
            // back the last one.
            if (directions.size() > (lastLegIsShort ? 1 : 0))
            {
                descriptionBuilder.append(String.format(" and %s %dft", this.getOptions().getWalkingDescription(), roundedLengthInFeet));
                PathMetadata pathMetadata = this.findDirectionalMetadata(customMapInfo);
                if (pathMetadata != null && !pathMetadata.getDirectionalDescription().isEmpty())
                {
                    descriptionBuilder.append(String.format(" %s", pathMetadata.getDirectionalDescription()));
                }
                descriptionBuilder.append(".");

                // Remember this path metadata's POF, so we can label it later on the map.
                if (pathMetadata != null && pathMetadata.getPointOfFocus() != null)
                {
                    this.landmarks = new ArrayList<Waypoint>();
                    this.landmarks.add(pathMetadata.getPointOfFocus());
                }
            }

            // If the last leg is short enough, describe the destination here, by the side of the
            // last turn, if there is one
            if (lastLegIsShort && !directions.isEmpty() && !directions.get(directions.size() - 1).getDirection().equals("straight"))
            {
                descriptionBuilder.append(String.format(" %s %s.", this.getOptions().getDestinationLeftOrRightDirection(), directions.get(directions.size() - 1)));
            }
            else
            {
                BaseLogger.logDebug(String.format("Destination is straight ahead since the last leg is %.2fft", lastLegDistance));

                descriptionBuilder.append(String.format(" %s", this.getOptions().getDestinationStraightAheadDirection()));
            }
        }
        else
        {
            // Pick the icon from the first direction, if there is one.
            if (this.directions.isEmpty() == false)
            {
                if (this.directions.get(0).getDirection().equalsIgnoreCase("right"))
                {
                    icon = MapDirectionsIcon.RIGHT;
                }
                else
                if (this.directions.get(0).getDirection().equalsIgnoreCase("left"))
                {
                    icon = MapDirectionsIcon.LEFT;
                }
            }

            // Describe turns and walking distance.
            descriptionBuilder.append(this.generateTurningInstructionsWithLastSegment(priorSegment));
            descriptionBuilder.append(String.format(" and %s %dft", this.getOptions().getWalkingDescription(), roundedLengthInFeet));

            // Add any path metadata about waypoints along the way as landmarks. Only add the metadata if it wasn't from the waypoint we used.
            boolean fromPOI = false;
            PathMetadata metadataWaypath = this.findDirectionalMetadata(customMapInfo);
            // For metadata labeled by PastNeighborLabeler, the description is left out of the
            // sentence and its point of focus is listed as a landmark instead.
            if (metadataWaypath != null && metadataWaypath.getLabeledBy() != null && metadataWaypath.getLabeledBy() instanceof PastNeighborLabeler)
            {
                fromPOI = true;
            }
            if (metadataWaypath != null && !fromPOI)
            {
                descriptionBuilder.append(String.format(" %s", metadataWaypath.getDirectionalDescription()));
            }
            descriptionBuilder.append(".");

            this.landmarks = new ArrayList<Waypoint>();
            List<String> landmarkNames = new ArrayList<String>();

            boolean gotPOIAsLandmark = false;
            // The point of focus's name is recorded even when it is not listed, so no later
            // landmark with the same name is added.
            if (metadataWaypath != null && metadataWaypath.getPointOfFocus() != null)
            {
                if (!metadataWaypath.getPointOfFocus().getPublicDescription().isEmpty())
                {
                    if (fromPOI)
                    {
                        this.landmarks.add(metadataWaypath.getPointOfFocus());
                        gotPOIAsLandmark = true;
                    }

                    landmarkNames.add(metadataWaypath.getPointOfFocus().getPublicDescription());
                }
            }
            // Long segments get extra landmarks to break them up. feetSinceLandmark is the feet walked
            // since the last landmark added, and legFeet is the current leg in feet.
            if (this.length * Constants.FEET_PER_METER > this.options.getMaxDistanceForLeg())
            {
                double feetSinceLandmark = 0.0;
                List<Waypoint> candidateLandmarks = new ArrayList<Waypoint>();
                for (int wi = 1; wi < waypoints.size(); wi++)
                {
                    Waypoint w1 = waypoints.get(wi - 1);
                    Waypoint w2 = waypoints.get(wi);

                    PathMetadata wpMeta = customMapInfo.metadataForSegment(w1.getId(), w2.getId());
                    double legFeet = MapUtil.distanceBetweenPoints(w1.getLocation(), w2.getLocation()) * Constants.FEET_PER_METER;

                    // Take this leg's point of focus when the distance since the last landmark
                    // would pass the maximum and the point is new by both identity and name.
                    // Counting then restarts from this leg's length.
                    if ((feetSinceLandmark + legFeet) > this.options.getMaxDistanceForLeg() &&
                        wpMeta != null &&
                        wpMeta.getPointOfFocus() != null &&
                        (metadataWaypath == null || !wpMeta.getPointOfFocus().equals(metadataWaypath.getPointOfFocus())) &&
                        !this.landmarks.contains(wpMeta.getPointOfFocus()) &&
                        !landmarkNames.contains(wpMeta.getPointOfFocus().getPublicDescription()))
                    {
                        this.landmarks.add(wpMeta.getPointOfFocus());
                        feetSinceLandmark = legFeet;

                        // Reset the list of candidate landmarks.
                        candidateLandmarks.clear();
                        landmarkNames.add(wpMeta.getPointOfFocus().getPublicDescription());
                    }
                    else
                    {
                        feetSinceLandmark += legFeet;

                        // Otherwise keep unused points of focus as fallbacks. These are only
                        // gathered when the segment has directional metadata.
                        if (metadataWaypath != null && wpMeta != null && wpMeta.getPointOfFocus() != null &&
                            !wpMeta.getPointOfFocus().equals(metadataWaypath.getPointOfFocus()) &&
                            !candidateLandmarks.contains(wpMeta.getPointOfFocus()) &&
                            !landmarkNames.contains(wpMeta.getPointOfFocus().getPublicDescription()))
                        {
                            candidateLandmarks.add(wpMeta.getPointOfFocus());
                        }
                    }
                }

                // If we still have a long way to go, and we have candidates for what we might use
                // as landmarks, take the last one we've got so we break up the path further.
                if (feetSinceLandmark > this.options.getMaxDistanceForLeg() && !candidateLandmarks.isEmpty())
                {
                    // At most one candidate is added, and any already listed by identity or by
                    // name is skipped.
                    for (int cwi = candidateLandmarks.size() - 1; cwi >= 0; cwi--)
                    {
                        Waypoint candidateLandmark = candidateLandmarks.get(cwi);
                        if (!this.landmarks.contains(candidateLandmark) && !landmarkNames.contains(candidateLandmark.getPublicDescription()))
                        {
                            this.landmarks.add(candidateLandmark);
                            break;
                        }
                    }
                }
            }
            if (gotPOIAsLandmark)
            {
                // Move the POI to the end of the list so it is listed after the other landmarks.
                Waypoint POIAsLandmark = this.landmarks.get(0);
                this.landmarks.remove(POIAsLandmark);
                this.landmarks.add(POIAsLandmark);
            }

            // Add any landmarks to the sentence
            for (int landmarkIdx = 0; landmarkIdx < this.landmarks.size(); landmarkIdx++)
            {
                if (landmarkIdx == 0)
                {
                    descriptionBuilder.append(String.format(" %s ", this.getOptions().getLandmarkListDirectionPrefix()));

                    if (this.landmarks.get(landmarkIdx).getPublicDescription().isEmpty())
                    {
                        BaseLogger.logDebug(String.format("Invalid landmark: %s", this.landmarks.get(landmarkIdx)));
                    }
                }
                else
                if (landmarkIdx < (this.landmarks.size() - 1))
                {
                    // Use a comma to separate if the landmark is not the first or the last one.
                    descriptionBuilder.append(", ");
                }
                else
                {
                    if (this.landmarks.size() > 2)
                    {
                        descriptionBuilder.append(",");
                    }

                    // If the landmark is the last one, then we use "and " to separate it from the other landmarks.
                    descriptionBuilder.append(" and ");
                }
                descriptionBuilder.append(this.landmarks.get(landmarkIdx).getPublicDescription());
            }
            if (this.landmarks.isEmpty() == false)
            {
                descriptionBuilder.append(".");
            }

            // Marking the POI as a landmark on the map. This way we can highlight it. Only do this if the POI hasn't already been added to the list.
            if (metadataWaypath != null && metadataWaypath.getPointOfFocus() != null && !this.landmarks.contains(metadataWaypath.getPointOfFocus()))
            {
                this.landmarks.add(metadataWaypath.getPointOfFocus());
            }
        }

        return new MapDirectionStep(descriptionBuilder.toString().trim(), this, icon);
    }
    @Override
    public String toString()
    {
        return String.format("Dir: %s Length: %.2fm, Waypoints: %s", this.directions.toString(), this.length, this.waypoints.toString());
    }

    /**
     * Returns the metadata of the leg nearest the end that has a non-empty directional
     * description. Returns null when there are fewer than two waypoints or no leg has one.
     */
    private PathMetadata findDirectionalMetadata(CustomMapInfo customMapInfo)
    {
        for (int wi = this.waypoints.size() - 1; wi > 0; wi--)
        {
            // Start from the right side of the list and work on our way left
            Waypoint w1 = waypoints.get(wi - 1);
            Waypoint w2 = waypoints.get(wi);

            PathMetadata wpMeta;
            if ((wpMeta = customMapInfo.metadataForSegment(w1.getId(), w2.getId())) != null &&
                !wpMeta.getDirectionalDescription().isEmpty())
            {
                return wpMeta;
            }
        }
        return null;
    }
    /**
     * Describes at most directionIndicatorCount indicators. A count above the list size is capped,
     * and a count at or below zero writes only the floor-change lead-in.
     */
    private String describeDirections(int directionIndicatorCount, WaypathSegment prevSegment)
    {
        StringBuilder descriptionBuilder = new StringBuilder();
        if (prevSegment instanceof WaypathFloorChangeSegment)
        {
            // Firstly, since we've come from a WaypathFloorChangeSegment, we'll talk about that first so we can know where we are
            // before mentioning the turns and other directions.
            WaypathFloorChangeSegment floorChangeSegment = (WaypathFloorChangeSegment)prevSegment;
            descriptionBuilder.append(String.format("%s the %s. ", this.getOptions().getExitPrefix(), (floorChangeSegment.getChangeMethod() == TransportType.ELEVATOR ? "elevator" : "stairwell")));
        }

        for (int di = 0; di < directionIndicatorCount && di < this.directions.size(); di++)
        {
            DirectionIndicator directionIndicator = this.directions.get(di);
            if (di == 0)
            {
                // Whether the first indicator reads as going straight or as a turn depends on its
                // angle, not on its direction name.
                if (directionIndicator.getAngle() <= this.options.getStraightPathMaxAngle())
                {
                    descriptionBuilder.append(String.format("%s %s", this.getOptions().getKeepStraightDirectionPrefix(), directionIndicator));
                }
                else
                {
                    descriptionBuilder.append(String.format("%s %s", this.getOptions().getTurnDirectionPrefix(), directionIndicator));
                }
            }
            else
            if (directionIndicator.getDirection().equalsIgnoreCase("straight") == false)
            {
                descriptionBuilder.append(String.format(", %s %s %s", this.getOptions().getMultiDirectionPrefix(), this.getOptions().getTurnDirectionPrefix().toLowerCase(), directionIndicator));
            }

            // Neighbours are compared by toString, so two indicators that print the same count as
            // a repeat.
            if (di > 0 && directionIndicator.toString().equalsIgnoreCase(this.directions.get(di - 1).toString()))
            {
                descriptionBuilder.append(String.format(" %s", this.getOptions().getRepeatDirectionSuffix()));
            }
        }
        return descriptionBuilder.toString();
    }

    public double getSegmentLength()
    {
        return this.length;
    }
    public int getWaypointCount()
    {
        // This is -1 only if the list is null, and the constructors always create it.
        return this.waypoints != null ? this.waypoints.size() : -1;
    }
    public List<Waypoint> getWaypoints()
    {
        // Returns the live list, not a copy. Adding to it bypasses the length bookkeeping in
        // addWaypoint.
        return this.waypoints;
    }
    public boolean isFirst()
    {
        return this.first;
    }
    public void setFirst(boolean first)
    {
        this.first = first;
    }
    public void setLast(boolean last)
    {
        this.last = last;
    }
    public boolean isLast()
    {
        return this.last;
    }
    public TurnByTurnDirectionOptions getOptions()
    {
        return this.options;
    }
    public void setOptions(TurnByTurnDirectionOptions pathReadingOptions)
    {
        this.options = pathReadingOptions;
    }
    public List<DirectionIndicator> getDirections()
    {
        return this.directions;
    }
    public List<Waypoint> getLandmarks()
    {
        return this.landmarks;
    }
    public void setLandmarks(Collection<Waypoint> landmarks)
    {
        // Copies the collection, so later changes to the caller's collection do not reach this
        // segment.
        this.landmarks = new ArrayList<Waypoint>(landmarks);
    }
    public WaypathSegment getParentSegment()
    {
        return this.parentSegment;
    }

    /**
     * Uses the floor of the first waypoint, or -1 when there are no waypoints.
     */
    public int getFloor()
    {
        return this.waypoints != null && !this.waypoints.isEmpty() ? this.waypoints.get(0).getFloorNumber() : -1;
    }
    public String getFloorId()
    {
        return this.waypoints != null && !this.waypoints.isEmpty() ? this.waypoints.get(0).getFloor() : "";
    }
}
