package com.fenterio.vmms.wayfinding.model;

import com.fenterio.vmms.wayfinding.transport.TransportType;
import com.fenterio.vmms.vmd.model.CustomMapInfo;
import com.fenterio.vmms.wayfinding.enums.MapDirectionsIcon;
import com.fenterio.vmms.wayfinding.enums.WaypointType;

/*
 * A subclass of WaypathSegment used to represent changing floors.
 */
public class WaypathFloorChangeSegment extends WaypathSegment {  
  private int startingFloor;
  private int endingFloor;
  private Waypoint startWaypoint;
  private Waypoint endWaypoint;
  // An enum indicating how the WaypathSegment changes floors (elevator or
  // stairs)
  private TransportType changeMethod;
  
  public WaypathFloorChangeSegment(Waypoint startWaypoint, Waypoint endWaypoint, 
      TurnByTurnDirectionOptions options) {
    super(startWaypoint, null, options);
    addWaypoint(endWaypoint);
    
    // Both waypoints need a map floor. These lookups run before the type check below.
    startingFloor = startWaypoint.getMapFloor().getOrdinal();
    endingFloor = endWaypoint.getMapFloor().getOrdinal();
    this.startWaypoint = startWaypoint;
    this.endWaypoint = endWaypoint;
    
    // Rejects mixed pairs such as ELEVATOR to STAIRS, and any type other than these two.
    if (startWaypoint.getType() != endWaypoint.getType() ||
        (startWaypoint.getType() != WaypointType.STAIRS &&
        startWaypoint.getType() != WaypointType.ELEVATOR))
      throw new IllegalArgumentException("Waypoints in a WaypathFloorChangeSegment " +
          "must be the same type and be either STAIRS or ELEVATOR");
    
    // After the check above, only these two transport types are possible.
    changeMethod = (startWaypoint.getType() == WaypointType.STAIRS) ? 
        TransportType.STAIRS : TransportType.ELEVATOR;
  }

  @Override
  public MapDirectionStep createStepUsingLastSegment(WaypathSegment lastSegment, CustomMapInfo mapInfo) {

    String instructionsText = null;
    MapDirectionsIcon directionIcon = MapDirectionsIcon.ELEVATOR;
    // The instruction names the destination floor, not the starting one.
    String floorName = endWaypoint.getMapFloor().getName();

    switch (changeMethod) {
      case ELEVATOR:
        instructionsText = String.format("%s to %s.", getOptions().getTakeElevatorDescription(), 
            floorName);
        directionIcon = MapDirectionsIcon.ELEVATOR;
        break;
      case STAIRS:
        instructionsText = String.format("%s to %s.", getOptions().getTakeStairsDescription(), 
            floorName);
        directionIcon = MapDirectionsIcon.STAIRS;
        break;
      // Never reached, because the constructor only sets STAIRS or ELEVATOR.
      default:
    }    

    return new MapDirectionStep(instructionsText, this, 
        directionIcon);
  }
  
  @Override
  public String toString() {
    // Uses floor ordinals, not names, e.g. "Elevator from 1st to 3rd".
    if (changeMethod == TransportType.ELEVATOR)
      return String.format("Elevator from %s to %s", formatFloorOrdinal(startingFloor), 
          formatFloorOrdinal(endingFloor));
    else
      return String.format("Stairs from %s to %s", formatFloorOrdinal(startingFloor),
          formatFloorOrdinal(endingFloor));
  }

  public int getStartingFloor() {
    return startingFloor;
  }

  public int getEndingFloor() {
    return endingFloor;
  }
  
  /**
   * The segment reports the floor it arrives on. getFloorId also reads the end waypoint.
   */
  @Override
  public int getFloor() {
    return getEndingFloor();
  }

  public TransportType getChangeMethod() {
    return changeMethod;
  }
  
  @Override
  public String getFloorId() {
    return endWaypoint.getMapFloor().getId();
  }

  /**
   * An additional method for this class only--Since numbers in this class indicate floors, instead
   * of a distance like other WaypathSegments, it makes more sense to tack on an ordinal suffix.
   * @param pos the floor number
   * @return pos as a String with an ordinal suffix (ex: 12 -> 12th, 23 -> 23rd, etc.)
   */
  private static String formatFloorOrdinal(int pos) {
    // Java's % keeps the sign, so -1 gives a lastDigit of -1 and prints "-1th". 0 prints "0th".
    int lastDigit = pos % 10;
    int lastTwoDigits = pos % 100;

    // The default covers last digits 0 and 4 to 9: 112 gives "112th", while 21 gives "21st".
    String ordinalSuffix = "th";

    // Numbers ending in 11, 12 and 13 keep the 'th' suffix
    if (lastDigit == 1 && lastTwoDigits != 11)
      ordinalSuffix = "st";
    else if (lastDigit == 2 && lastTwoDigits != 12)
      ordinalSuffix = "nd";
    else if (lastDigit == 3 && lastTwoDigits != 13)
      ordinalSuffix = "rd";

    return String.format("%d%s", pos, ordinalSuffix);
  }
}
