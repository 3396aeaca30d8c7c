/*
 * Turns a waypath's ordered waypoints into turn-by-turn direction steps in three passes. First it
 * walks each pair of neighbouring waypoints from the end toward the start. For each pair it
 * fetches or creates path metadata in the custom map info, clears its old label, and offers it to
 * the labeling strategies until one accepts. Then it groups the interior waypoints into segments,
 * starting a new one at floor changes, exits, elevators, stairs and sharp turns. Short segments
 * are merged or dropped, and each remaining segment is asked for a step. The steps list is a field
 * that is cleared on every call and returned itself, so a caller's list changes on the next call.
 */
package com.fenterio.vmms.wayfinding;

import com.fenterio.vmms.Constants;
import com.fenterio.vmms.wayfinding.graph.BuildingTransitionSegment;
import com.fenterio.vmms.wayfinding.labeling.AbstractLabelStrategy;
import com.fenterio.vmms.wayfinding.labeling.PastLandmarkLabeler;
import com.fenterio.vmms.wayfinding.labeling.PastNeighborLabeler;
import com.fenterio.vmms.wayfinding.labeling.RoomExitLabeler;
import com.fenterio.vmms.wayfinding.labeling.TowardsLandmarkLabeler;
import com.fenterio.vmms.wayfinding.labeling.DirectLandmarkLabeler;
import com.fenterio.vmms.wayfinding.labeling.NearbyWaypointLabeler;
import com.fenterio.vmms.util.MapUtil;
import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.vmd.model.CustomMapInfo;
import com.fenterio.vmms.vmd.model.Map;
import com.fenterio.vmms.wayfinding.enums.WaypointType;
import com.fenterio.vmms.wayfinding.model.DirectionIndicator;
import com.fenterio.vmms.wayfinding.model.MapDirectionStep;
import com.fenterio.vmms.wayfinding.model.PathMetadata;
import com.fenterio.vmms.wayfinding.model.TurnByTurnDirectionOptions;
import com.fenterio.vmms.wayfinding.model.Waypath;
import com.fenterio.vmms.wayfinding.model.WaypathFloorChangeSegment;
import com.fenterio.vmms.wayfinding.model.WaypathSegment;
import com.fenterio.vmms.wayfinding.model.Waypoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class WayfindingAlgorithm {
    /**
     * Strategies are tried in list order for each pair, and the first whose label call returns
     * true stops the search, so their order sets priority.
     */
    private List<? extends AbstractLabelStrategy> labelingRules;
    private Map map;
    /**
     * Reused across calls: cleared at the start of each build and handed back as-is rather than
     * copied.
     */
    private List<MapDirectionStep> directionSteps;

    public WayfindingAlgorithm(Map map) {
        this.map = map;
        this.directionSteps = new ArrayList<>();

        // The fixed order of these strategies is the priority order used when labeling each pair.
        this.labelingRules = Arrays.asList(
                new DirectLandmarkLabeler(),
                new RoomExitLabeler(),
                new PastLandmarkLabeler(),
                new PastNeighborLabeler(),
                new TowardsLandmarkLabeler(),
                new NearbyWaypointLabeler()
        );
    }

    public List<MapDirectionStep> buildTurnByTurnDirectionsWithWaypath(Waypath waypath, CustomMapInfo customMapInfo,
                                                                       TurnByTurnDirectionOptions options) {
        // Needed because the same list object is returned each time; any list a caller kept from
        // an earlier call is emptied here too.
        this.directionSteps.clear();

        // Starts empty apart from options; the first interior waypoints fill it until it holds
        // two.
        WaypathSegment currentSegment = new WaypathSegment(options);
        List<WaypathSegment> waypathSegments = new ArrayList<>();

        List<Waypoint> importantWaypointsForRoute = waypath.getWaypoints();

        // label all paths if possible
        BaseLogger.logInfo(String.format("Analyzing directions, there are %d waypoints for path: %s",
                importantWaypointsForRoute.size(), importantWaypointsForRoute));
        Date startTime = new Date();
        ArrayList<Waypoint> pointsOfFocus = new ArrayList<>();
        // Runs from the last pair down to the first, stopping at i = 1 so each pair (i-1, i) is
        // seen once; with fewer than two waypoints no pair is visited. pointsOfFocus is shared
        // across iterations, so a labeler sees what was gathered for later pairs.
        for (int i = importantWaypointsForRoute.size() - 1; i > 0; i--) {
            Waypoint previousWaypoint = importantWaypointsForRoute.get(i - 1);
            Waypoint nextWaypoint = importantWaypointsForRoute.get(i);
            // Metadata is looked up by the two waypoint ids; when absent, a new one is stored in
            // customMapInfo so later lookups find it.
            PathMetadata metaData = customMapInfo.metadataForSegment(previousWaypoint.getId(), nextWaypoint.getId());
            if (metaData == null) {
                metaData = new PathMetadata(previousWaypoint, nextWaypoint);
                customMapInfo.addPathMetaData(metaData); // add it to customMapInfo
            }
            // Clearing first means a pair that no strategy accepts ends with no label instead of
            // keeping one from an earlier run.
            metaData.setPointOfFocus(null);
            metaData.setLabeledBy(null);
            BaseLogger.logDebug(String.format("Analyzing path %s --> %s", previousWaypoint.getName(),
                    nextWaypoint.getName()));
            if (metaData.isCanBeAutolabeled()) {
                for (AbstractLabelStrategy labeler : labelingRules) {
                    // Options are pushed before every call because the same labeler instances
                    // serve every pair and every call.
                    labeler.setOptions(options);
                    if (labeler.label(previousWaypoint, nextWaypoint, metaData, pointsOfFocus,
                            importantWaypointsForRoute, this.map)) {
                        BaseLogger.logDebug(String.format("Labeled metadata '%s', with landmark: '%s'",
                                metaData, metaData.getPointOfFocus()));
                        break;
                    }
                }
                // A null labeledBy after the loop means no strategy accepted this pair.
                if (metaData.getLabeledBy() == null) {
                    BaseLogger.logDebug(String.format("Unable to label metadata '%s' by current labeling rules.",
                            metaData));
                }
            } else {
                BaseLogger.logDebug(String.format("Ingoring %s because it cannot be autolabeled.",
                        metaData));
            }
        }
        Date endTime = new Date();
        // Elapsed milliseconds become seconds, e.g. 1500 ms logs as 1.50s.
        BaseLogger.logInfo(String.format("Took %.2fs to describe directions",
                ((float) (endTime.getTime() - startTime.getTime()) / 1000)));

        // after a floor change, the first long enough segment takes over the direction of the turn
        Boolean setElevatorInstruction = false;

        // Covers indexes 1 to size-2 only, so the first and last waypoints are never added here;
        // with 5 waypoints, i takes 1, 2 and 3.
        for (int i = 1; i < importantWaypointsForRoute.size() - 1; i++) {
            Waypoint currentPoint = importantWaypointsForRoute.get(i);
            // An angle needs two earlier points, so while the segment holds fewer than two, the
            // point is added with no turn check.
            if (currentSegment.getWaypointCount() < 2) {
                currentSegment.addWaypoint(currentPoint);
                continue;
            }

            Waypoint lastPoint = currentSegment.getLastWaypoint();
            Waypoint secondToLastPoint = currentSegment.getSecondToLastWaypoint();
            // We ALWAYS calculate, even if angle is 0, because it lets us know
            // our indicator direction, which is needed when we set it for other indicators
            java.util.Map angleAndDirection =
                    MapUtil.angleAndDirectionBetweenLocations(secondToLastPoint.getLocation(), lastPoint.getLocation(),
                            currentPoint.getLocation());
            DirectionIndicator indicator = new DirectionIndicator(angleAndDirection, options);

            // Compared with intValue so boxed floor numbers are compared by value. The
            // floor-change segment spans lastPoint to currentPoint, and currentPoint is not added
            // to the segment being closed.
            if (currentPoint.getFloorNumber().intValue() != lastPoint.getFloorNumber().intValue()) {
                waypathSegments.add(currentSegment);
                BaseLogger.logDebug("Starting new chain... due to floor change");
                currentSegment = new WaypathFloorChangeSegment(lastPoint, currentPoint, options);
                continue;
            }

            // Last point is an exit
            if (lastPoint.getType() == WaypointType.EXIT) {
                waypathSegments.add(currentSegment);
                // The segment after an exit runs from the exit to the current point and carries
                // this turn's indicator.
                currentSegment = new BuildingTransitionSegment(lastPoint, currentPoint, indicator, options);
                continue;
            }

            // Start a new chain at elevators and stairs, or at a turn that has to be described
            if (lastPoint.getType() == WaypointType.ELEVATOR || lastPoint.getType() == WaypointType.STAIRS ||
                    (!(lastPoint.isDoNotDescribe() && lastPoint.getType() != WaypointType.EXIT &&
                            lastPoint.getType() != WaypointType.ROOM && currentPoint.getType() != WaypointType.ELEVATOR
                            && currentPoint.getType() != WaypointType.STAIRS) && indicator.getAngle() > options.getStraightPathMaxAngle())) {
                waypathSegments.add(currentSegment);
                BaseLogger.logDebug("Starting new chain...");
                // Leaving a floor change, the new segment's direction is blanked and the flag set,
                // so a later point further along supplies it.
                if (currentSegment instanceof WaypathFloorChangeSegment) {
                    setElevatorInstruction = true;
                    indicator.setDirection("");
                }
                // The new segment begins at the turn point, so lastPoint belongs to both the
                // closed segment and this one.
                currentSegment = new WaypathSegment(lastPoint, indicator, options);
                currentSegment.addWaypoint(currentPoint);
            } else if (i == importantWaypointsForRoute.size() - 2) {
                // last point will have no indicator
                waypathSegments.add(currentSegment);
                currentSegment = new WaypathSegment(currentPoint, indicator, options);
            } else {
                currentSegment.addWaypoint(currentPoint);

                if (setElevatorInstruction) {
                    // Length is multiplied by FEET_PER_METER to match the feet threshold. Only a
                    // still-blank first indicator is overwritten, with this point's direction and
                    // angle.
                    if (currentSegment.getSegmentLength() * Constants.FEET_PER_METER >= currentSegment.getOptions().getMinDistanceForImportantTurns()) {
                        setElevatorInstruction = false;
                        DirectionIndicator currentSegmentIndicator = currentSegment.getDirections().get(0);
                        if (currentSegmentIndicator.getDirection().length() == 0) {
                            currentSegmentIndicator.setDirection(indicator.getDirection());
                            currentSegmentIndicator.setAngle(indicator.getAngle());
                        }
                    }
                }

            }
        }

        // The open segment is kept only if it holds any waypoints.
        if (currentSegment.getWaypointCount() > 0) {
            waypathSegments.add(currentSegment);
        }

        BaseLogger.logDebug("Reached end of waypoints, adding existing chain to important waypoints");
        BaseLogger.logInfo(String.format("Waypath segments are as follows: %s", waypathSegments));

        // Try combining segments if they're less than approved distance between turns
        List<WaypathSegment> segmentsToBeRemoved = new ArrayList<>();
        // Floor-change segments are never merged. A segment is also left alone when it, or its
        // parent, is longer than the threshold.
        for (int i = 0; i < waypathSegments.size(); i++) {
            WaypathSegment waypathSegment = waypathSegments.get(i);

            if (waypathSegment instanceof WaypathFloorChangeSegment) {
                continue;
            }

            // The feet threshold is divided by FEET_PER_METER to compare in the segment-length
            // unit used above.
            if (waypathSegment.getSegmentLength() > (options.getMinDistanceForImportantTurns() / Constants.FEET_PER_METER)) {
                continue;
            }

            if (waypathSegment.getParentSegment() != null &&
                    waypathSegment.getParentSegment().getSegmentLength() > (options.getMinDistanceForImportantTurns() / Constants.FEET_PER_METER)) {
                continue;
            }

            // A short segment followed by a floor change is dropped, and one followed by a
            // building transition is left as is. Otherwise it absorbs the next segment, which is
            // marked for removal. Since removal is deferred, that absorbed segment is still
            // visited at i+1.
            if (i < waypathSegments.size() - 1) {
                WaypathSegment otherSegment = waypathSegments.get(i + 1);
                if (otherSegment instanceof WaypathFloorChangeSegment) {
                    // can't combine segments when we're on a floor-change!
                    segmentsToBeRemoved.add(waypathSegment);
                    continue;
                }

                if (otherSegment instanceof BuildingTransitionSegment) {
                    // Let the current segment handle creating a directions step if needs be.
                    continue;
                }

                BaseLogger.logInfo("Combining segments");
                waypathSegment.addSegment(otherSegment);
                segmentsToBeRemoved.add(otherSegment);
                BaseLogger.logInfo(String.format("New segment length is %.2fft",
                        waypathSegment.getSegmentLength() * Constants.FEET_PER_METER));


            } else {
                // a single segment has no previous one to be combined with
                if (segmentsToBeRemoved.contains(waypathSegment) || i == 0) {
                    continue;
                }

                // After this, the previous segment holds the final short segment's waypoints, and
                // the final segment is marked for removal.
                waypathSegments.get(i - 1).addSegment(waypathSegment);
                segmentsToBeRemoved.add(waypathSegment);
            }
        }

        // actually remove the segments that we marked earlier
        for (WaypathSegment segmentToRemove: segmentsToBeRemoved) {
            BaseLogger.logInfo(String.format("Removing segment %s", segmentToRemove));
            if (!waypathSegments.remove(segmentToRemove)) {
                BaseLogger.logWarn(String.format("Could not remove segment %s", segmentToRemove));
            }
        }

        BaseLogger.logInfo(String.format("Combined waypath segments are as follows: %s", waypathSegments));

        // The flags are set after merging, so first and last mark the segments that really
        // survive.
        if (!waypathSegments.isEmpty()) {
            waypathSegments.get(0).setFirst(true);
            waypathSegments.get(waypathSegments.size() - 1).setLast(true);
        }

        // lastly, get create directions for each segment
        WaypathSegment lastSegment = null;
        // lastSegment advances only when a step is produced, so a segment yielding no step is not
        // used as context for the next one.
        for (WaypathSegment waypathSegment: waypathSegments) {
            MapDirectionStep step = waypathSegment.createStepUsingLastSegment(lastSegment, customMapInfo);
            if (step != null) {
                BaseLogger.logDebug(String.format("Adding step: %s", step));
                directionSteps.add(step);
                lastSegment = waypathSegment;
            }
        }

        BaseLogger.logDebug(String.format("Final directions are %s", directionSteps));
        return this.directionSteps;
    }
}
