package com.fenterio.vmms.routing;

import com.fenterio.vmms.wayfinding.graph.EdgeCollection;
import com.fenterio.vmms.util.MapUtil;
import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.vmd.model.BaseMapBuildingFloor;
import com.fenterio.vmms.vmd.model.MapBuilding;
import com.fenterio.vmms.vmd.model.MapBuildingFloor;
import com.fenterio.vmms.vmd.model.MapOutdoorBuilding;
import com.fenterio.vmms.vmd.model.MapOutdoorBuildingFloor;
import com.fenterio.vmms.wayfinding.enums.WaypointPosition;
import com.fenterio.vmms.wayfinding.enums.WaypointType;
import com.fenterio.vmms.wayfinding.model.WayfindingOptions;
import com.fenterio.vmms.wayfinding.model.Waypoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A simple weighted graph used for connectivity and path creation for map edges. This class
 * collects the edges of all floors, and connects sequences of points for Stairwells and
 * Elevators. The graph contains all the edges which can also be obtained from any respective map
 * floor, as well as the list of all the waypoint ids and the waypoints by id.
 */
public class WayfindingGraph {

  /**
   * The main graph edges.
   */
  private final EdgeCollection edges;

  private EdgeCollection stairConnections;
  private EdgeCollection elevatorConnections;
  private EdgeCollection stairEdges;
  private EdgeCollection elevatorEdges;
  private EdgeCollection exitEdges;

  /**
   * Waypoints from every floor, indoor and outdoor, keyed by id. A later floor overwrites an
   * earlier waypoint with the same id.
   */
  private Map<String, Waypoint> waypointsById = new HashMap<String, Waypoint>();
  private final List<String> waypointIds = new ArrayList<String>();

  public final Map<String, Waypoint> getWaypointsById() {
    return waypointsById;
  }

  public WayfindingGraph(Map<String, MapBuilding> buildings,
      Map<String, MapOutdoorBuilding> outdoorBuildings) {

    final List<Waypoint> allWayfindingPoints = new ArrayList<Waypoint>();
    final EdgeCollection interiorEdges = new EdgeCollection();
    stairEdges = new EdgeCollection();
    elevatorEdges = new EdgeCollection();
    exitEdges = new EdgeCollection();
    // These point lists live outside the building loop, so they accumulate points across all
    // buildings already visited.
    final List<Waypoint> elevatorPoints = new ArrayList<Waypoint>();
    final List<Waypoint> stairWayfindingPoints = new ArrayList<Waypoint>();
    final List<Waypoint> exitWayfindingPoints = new ArrayList<Waypoint>();
    final EdgeCollection stairConnectionEdges = new EdgeCollection();
    final EdgeCollection elevatorConnectionEdges = new EdgeCollection();

    //
    // first add all the points and edges for all the floors
    //
    for (Map.Entry<String, MapBuilding> nextMapBuildingEntry : buildings.entrySet()) {
      MapBuilding nextMapBuilding = nextMapBuildingEntry.getValue();

      for (Map.Entry<String, BaseMapBuildingFloor> nextMapFloorEntry : nextMapBuilding.getFloors()
          .entrySet()) {
        BaseMapBuildingFloor nextMapFloor = nextMapFloorEntry.getValue();

        allWayfindingPoints.addAll(nextMapFloor.getWaypoints());
        waypointsById.putAll(nextMapFloor.getWaypointsMap());
        interiorEdges.addAllEdges(nextMapFloor.getEdgeCollection());
        elevatorEdges.addAllEdges(nextMapFloor.getElevatorEdgeCollection());
        stairEdges.addAllEdges(nextMapFloor.getStairEdgeCollection());
        exitEdges.addAllEdges(nextMapFloor.getExitEdgeCollection());

        // Get all the waypoints for the elevator, stair and exit connectors
        for (Waypoint currWaypoint : nextMapFloor.getWaypoints()) {

          if (currWaypoint.getType().equals(WaypointType.ELEVATOR)) {
            elevatorPoints.add(currWaypoint);
          } else if (currWaypoint.getType().equals(WaypointType.STAIRS)) {
            stairWayfindingPoints.add(currWaypoint);
          } else if (currWaypoint.getType().equals(WaypointType.EXIT)) {
            exitWayfindingPoints.add(currWaypoint);
          }
        }
      }

      // Stair and elevator connections are kept apart from the main edges. Only applyOptions adds
      // them.
      elevatorConnectionEdges.addEdges(buildSequenceEdges(elevatorPoints));
      stairConnectionEdges.addEdges(buildSequenceEdges(stairWayfindingPoints));

    }

    for (Map.Entry<String, MapOutdoorBuilding> nextOutdoorBuildingEntry : outdoorBuildings
        .entrySet()) {
      MapOutdoorBuilding nextMapOutdoorBuilding = nextOutdoorBuildingEntry.getValue();

      for (Map.Entry<String, BaseMapBuildingFloor> nextOutdoorFloorEntry : nextMapOutdoorBuilding
          .getFloors().entrySet()) {
        BaseMapBuildingFloor nextOutdoorFloor = nextOutdoorFloorEntry.getValue();

        allWayfindingPoints.addAll(nextOutdoorFloor.getWaypoints());
        waypointsById.putAll(nextOutdoorFloor.getWaypointsMap());
        interiorEdges.addAllEdges(nextOutdoorFloor.getEdgeCollection());
        exitEdges.addAllEdges(nextOutdoorFloor.getExitEdgeCollection());

        // Get all the waypoints for the exit connectors
        for (Waypoint currWaypoint : nextOutdoorFloor.getWaypoints()) {

          if (currWaypoint.getType().equals(WaypointType.EXIT)) {
            exitWayfindingPoints.add(currWaypoint);
          }
        }
      }
    }

    // Waypoint ids in visiting order. Exit points culled by mergeEdge are removed below.
    for (Waypoint currPoint : allWayfindingPoints) {

      waypointIds.add(currPoint.getId());
    }

    edges = interiorEdges;
    elevatorConnections = elevatorConnectionEdges;
    stairConnections = stairConnectionEdges;

    // Look for exit waypoints which are likely to be external portals
    List<Waypoint> currentFloorPortals = exitWayfindingPoints;
    final double maxPortalCombineRadius = 0.01;

    for (int i = 0; i < currentFloorPortals.size(); i++) {

      Waypoint sourcePoint = currentFloorPortals.get(i);
      String sourceID = sourcePoint.getId();
      for (int j = i; j < currentFloorPortals.size(); j++) {

        Waypoint currPoint = currentFloorPortals.get(j);
        String currPointID = currPoint.getId();

        if (!sourcePoint.equals(currPoint)
            && !sourcePoint.getMapFloor().getMapBuilding().getId()
                .equals(currPoint.getMapFloor().getMapBuilding().getId())
            && sourcePoint.getMapFloor().getOrdinal() == currPoint.getMapFloor().getOrdinal()) {

          // Only combine an outdoor point with a point of unknown position.
          if ((sourcePoint.getWaypointPosition() == WaypointPosition.OUTDOOR
              && currPoint.getWaypointPosition() == WaypointPosition.UNKNOWN)
              || (currPoint.getWaypointPosition() == WaypointPosition.OUTDOOR
                  && sourcePoint.getWaypointPosition() == WaypointPosition.UNKNOWN)) {

            // Do the points intersect?
            final double spaceBetween =
                MapUtil.distanceBetweenPoints(sourcePoint.getLocation(), currPoint.getLocation());

            if (spaceBetween > maxPortalCombineRadius) {
              continue;
            }


            if (currPoint.getWaypointPosition() == WaypointPosition.OUTDOOR) {
              // Link the source point to the exit (current point)
              List<WayfindingEdge> allConnectedEdges =
                  findEdgesForWaypoint(currPoint, exitEdges.getAllEdges());

              for (WayfindingEdge nextEdge : allConnectedEdges) {
                // Replace the outdoor point with the source point.
                mergeEdge(nextEdge, sourceID, currPointID, sourcePoint.getType());
              }
            } else {
              // Merge the outdoor source point into this point.
              List<WayfindingEdge> allConnectedEdges =
                  findEdgesForWaypoint(sourcePoint, exitEdges.getAllEdges());

              for (WayfindingEdge nextEdge : allConnectedEdges) {
                mergeEdge(nextEdge, currPointID, sourceID, currPoint.getType());
              }
            }
          }
        }
      }
    }

    // Now add the external edges to the final graph.
    edges.addAllEdges(exitEdges);
  }

  /**
   * Configure the default graph options which include stairs and elevators.
   * 
   * @param options Wayfinding options to apply to the base graph.
   */
  public final void applyOptions(WayfindingOptions options) {

    // A null argument falls back to new WayfindingOptions(true, false).
    if (options == null) {
      options = new WayfindingOptions(true, false);
    }

    // The connection and floor edges of elevators and stairs are removed first, so only those
    // the options enable stay.
    edges.removeAllEdges(elevatorConnections);
    edges.removeAllEdges(stairConnections);
    edges.removeAllEdges(elevatorEdges);
    edges.removeAllEdges(stairEdges);

    if (options.elevatorsEnabled()) {
      edges.addAllEdges(elevatorConnections);
      edges.addAllEdges(elevatorEdges);

    }
    if (options.stairsEnabled()) {
      edges.addAllEdges(stairConnections);
      edges.addAllEdges(stairEdges);
    }
  }

  /**
   * Build a collection of edges between waypoints of the same building and sequence.
   * 
   * @param inputPoints The waypoints to test for connections.
   * @return The corresponding list of edges connecting each waypoint.
   */
  private static List<WayfindingEdge> buildSequenceEdges(List<Waypoint> inputPoints) {

    // For every pair in the same building with the same sequence, one edge runs from the earlier
    // list index to the later one. Each such edge starts at base cost 100 and is penalised only
    // for room, amenity or fixture ends.
    final List<WayfindingEdge> sequenceEdges = new ArrayList<WayfindingEdge>();

    for (int i = 0; i < inputPoints.size(); i++) {
      Waypoint sourcePoint = inputPoints.get(i);

      for (int j = i; j < inputPoints.size(); j++) {
        Waypoint nextPoint = inputPoints.get(j);

        if (!sourcePoint.equals(nextPoint) && sourcePoint.getBuilding().equals(nextPoint.getBuilding())
             && sourcePoint.getSequence().equals(nextPoint.getSequence())) {

          sequenceEdges.add(new WayfindingEdge(sourcePoint, nextPoint, 100));
        }
      }

    }

    return sequenceEdges;
  }

  /**
   * Replaces an exit edge with a new one that uses the kept point id in place of the culled one.
   * 
   * @param edgeToAdd The edge to merge
   * @param sourcePointIdToKeep The source ID to keep (changing the ID for the merged edge)
   * @param sourcePointIdToCull The point ID to remove
   * @param mergedTypeObj The type of the kept point
   */
  private void mergeEdge(WayfindingEdge edgeToAdd, String sourcePointIdToKeep,
      String sourcePointIdToCull, WaypointType mergedTypeObj) {

    WayfindingEdge newEdge = null;

    if (edgeToAdd.getFromId().equals(sourcePointIdToCull)) {
      newEdge = new WayfindingEdge(sourcePointIdToKeep, edgeToAdd.getToId(), edgeToAdd.getCost(),
          mergedTypeObj, edgeToAdd.getToType());
    } else if (edgeToAdd.getToId().equals(sourcePointIdToCull)) {
      newEdge = new WayfindingEdge(edgeToAdd.getFromId(), sourcePointIdToKeep, edgeToAdd.getCost(),
          edgeToAdd.getFromType(), mergedTypeObj);
    }

    if (newEdge != null) {
      exitEdges.addEdge(newEdge);
      exitEdges.removeEdge(edgeToAdd);
      // List.remove(Object) drops only the first occurrence of the culled id.
      waypointIds.remove(sourcePointIdToCull);
      BaseLogger.logDebug(String.format("Merged edge: %s -> %s.  Removed %s", newEdge.getFromId(),
          newEdge.getToId(), sourcePointIdToCull));
    } else {
      BaseLogger.logDebug("edgeToAdd was null");
    }
  }

  /**
   * Get all edges in the collection that are connected to the supplied point.
   * 
   * @param inputPoint The reference point used to match
   * @param inputEdges The full edge collection to filter.
   * @return The list of edges matching the source point.
   */
  private static List<WayfindingEdge> findEdgesForWaypoint(Waypoint inputPoint,
      List<WayfindingEdge> inputEdges) {

    List<WayfindingEdge> relatedEdges = new ArrayList<WayfindingEdge>();

    // An edge whose two ends both match the point is added twice.
    for (WayfindingEdge nextEdge : inputEdges) {

      if (nextEdge.getToId().equals(inputPoint.getId())) {
        relatedEdges.add(nextEdge);
      }
      if (nextEdge.getFromId().equals(inputPoint.getId())) {
        relatedEdges.add(nextEdge);
      }
    }
    return relatedEdges;
  }

  /**
   * This returns the live internal list, not a copy.
   */
  public final List<String> getWaypointIds() {
    return waypointIds;
  }

  public final EdgeCollection getEdges() {
    return edges;
  }
}
