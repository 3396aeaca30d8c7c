package com.fenterio.vmms.routing;

import com.fenterio.vmms.wayfinding.enums.WaypointType;
import com.fenterio.vmms.wayfinding.model.Waypoint;

/**
 * A specialized edge object used in the graph to help generate paths.
 */
public final class WayfindingEdge {

  /**
   * The source id for the edge
   */
  private final String fromId;

  /**
   * The destination id for the edge
   */
  private final String toId;

  /**
   * The source point's type.
   */
  private WaypointType fromType;

  /**
   * The dest point's type.
   */
  private WaypointType toType;

  /**
   * Cost includes the 500 penalty when either end is a room, amenity or fixture.
   */
  private double cost;

  /**
   * Edges built from waypoints always start from a base cost of 100, whatever cost is passed in.
   */
  public WayfindingEdge(Waypoint sourcePoint, Waypoint destPoint, double cost) {
    this(sourcePoint.getId(), destPoint.getId(), 100, sourcePoint.getType(), destPoint.getType());
  }

  private WayfindingEdge(String sourceId, String destId, double edgeCost) {
    fromId = sourceId;
    toId = destId;

    // The types are still null here, so setCost returns without storing a cost. The public
    // constructor calls it again once the types are set.
    setCost(edgeCost);
  }

  public WayfindingEdge(String sourceId, String destId, double edgeCost, WaypointType sourceType,
      WaypointType destType) {
    this(sourceId, destId, edgeCost);

    fromType = sourceType;
    toType = destType;

    setCost(edgeCost);
  }

  @Override
  public final String toString() {
    return fromId + " " + toId;
  }

  public final String getToId() {
    return toId;
  }

  public final String getFromId() {
    return fromId;
  }

  public final double getCost() {
    return cost;
  }

  public final void setCost(double newCost) {
    // return if both point types are uninitialized
    if (fromType == null && toType == null) {
      return;
    }

    // any points marked as rooms, amenities or fixtures get a cost penalty
    if (fromType.equals(WaypointType.ROOM) || toType.equals(WaypointType.ROOM)
        || fromType.equals(WaypointType.AMENITY) || toType.equals(WaypointType.AMENITY)
        || fromType.equals(WaypointType.FIXTURE) || toType.equals(WaypointType.FIXTURE)) {
      newCost += 500;
    }

    cost = newCost;
  }

  public final WaypointType getFromType() {
    return fromType;
  }

  public final WaypointType getToType() {
    return toType;
  }
}
