/*
 * Holds the tunable angles, distances and text fragments used to build turn-by-turn directions,
 * each with a default in its field initializer and a plain getter and setter. DirectionIndicator
 * reads the straight-path and slight-turn angles and the slight-turn suffix to classify a turn and
 * word it. WaypathFloorChangeSegment reads the elevator and stairs descriptions. No setter checks
 * its argument, so callers must keep the values consistent, for example the straight-path angle
 * below the slight-turn angle. Readers keep the same instance, so a setter call is seen by every
 * later read through it.
 */
package com.fenterio.vmms.wayfinding.model;

/**
 * Class that contains all of the options used when creating turn-by-turn directions, including
 * the angle and distance thresholds and the text fragments of the directions.
 * 
 */
public class TurnByTurnDirectionOptions {

  // The maximum angle for which a turn is still considered slight
  private double slightTurnMaxAngle = 60.0;

  // The increment for combining directional queues into rounded up chunks
  private double directionDistanceIncrement = 5.0;

  // For any direction queue with an angle up to this value, it will be
  // consided a "Keep Straight" direction
  private double straightPathMaxAngle = 10.0;

  // The smallest distance a turn direction can be and still be displayed
  private double minDistanceForImportantTurns = 10.0;

  // Distance for a path to be considered a leg of an indirect route
  private double maxDistanceForLeg = 100.0;

  private double towardsOrPastWaypointThreshold = 50.0;

  private double towardsLandmarkAngle = 93.0;

  // The distance threshold for another waypoint to be included in a
  // "You will pass" string
  private double nearbyWaypointThreshold = 75.0;

  // The field of view a waypoint needs to be able to be included in a "you
  // will pass" string after meeting the distance threshold
  private double nearbyWaypointFieldOfView = 25.0;

  // The start and stop angles for which a point can be considered behind the
  // user
  private double pastNeighborStartAngle = 45.0;
  private double pastNeighborStopAngle = 135.0;

  private String roomEntrancePrefix = "the entrance to the";
  private String towardsLandmarkPrefix = "towards";
  private String throughRoomPrefix = "through";
  private String pastLandmarkPrefix = "past";
  private String keepStraightDirectionPrefix = "Keep";
  private String repeatDirectionSuffix = "again";
  private String multiDirectionPrefix = "then";
  /**
   * DirectionIndicator.toString appends this after one space, so under the defaults a 30 degree
   * turn with a positive direction reads "left slightly".
   */
  private String slightTurnSuffix = "slightly";
  private String turnDirectionPrefix = "Turn";
  /**
   * WaypathFloorChangeSegment fills "%s to %s." with this text and the end floor's name, so an
   * elevator segment ending on a floor named "Level 2" gives "Take the elevator to Level 2." The
   * text itself therefore needs no trailing period.
   */
  private String takeElevatorDescription = "Take the elevator";
  /**
   * Used the same way for stair segments, which are chosen when both waypoints have type STAIRS.
   */
  private String takeStairsDescription = "Take the stairs";
  private String landmarkListDirectionPrefix = "You will pass";
  private String destinationStraightAheadDirection = "Your destination is straight ahead.";
  private String destinationLeftOrRightDirection = "Your destination is on the";
  private String enterPrefix = "Enter";
  /**
   * Field initializers run in declaration order, so enterPrefix is already set and this becomes
   * "Enter the building". It is composed only once, when the object is built. A later
   * setEnterPrefix call leaves this text unchanged, so change both when rewording.
   */
  private String enterBuildingDescription = enterPrefix + " the building";
  private String exitPrefix = "Exit";
  /**
   * Composed the same way as the enter text, giving "Exit the building". Likewise, setExitPrefix
   * does not update it.
   */
  private String exitBuildingDescription = exitPrefix + " the building";
  private String startingDirectionsPrefix = "Starting at";
  private String walkingDescription = "walk about";
  
  // Used to determine whether it is necessary to display debug information in labels
  private boolean showDebugInLabels = false;
  
  public double getDirectionDistanceIncrement() {
    return directionDistanceIncrement;
	}

	public void setDirectionDistanceIncrement(double directionDistanceIncrement) {
    this.directionDistanceIncrement = directionDistanceIncrement;
	}

  /**
   * DirectionIndicator compares the absolute queue angle against this with <=. Under the default
   * of 10, an angle of 10 reads "straight", while 10.5 becomes a turn with the slight suffix.
   */
  public double getStraightPathMaxAngle() {
    return straightPathMaxAngle;
  }

  /**
   * No range check. Because the compared angle is never negative, a negative value here lets a
   * queue read "straight" only when its direction is 0.
   */
  public void setStraightPathMaxAngle(double straightPathMaxAngle) {
    this.straightPathMaxAngle = straightPathMaxAngle;
  }

  /**
   * Slight turns are those above the straight-path maximum and at most this value. If this is set
   * at or below the straight-path maximum, the range is empty and no direction ever gets the
   * slight suffix.
   */
  public double getSlightTurnMaxAngle() {
    return slightTurnMaxAngle;
  }

  public void setSlightTurnMaxAngle(double slightTurnMaxAngle) {
    this.slightTurnMaxAngle = slightTurnMaxAngle;
  }

  public double getMinDistanceForImportantTurns() {
    return minDistanceForImportantTurns;
  }

  public void setMinDistanceForImportantTurns(double minDistanceForImportantTurns) {
    this.minDistanceForImportantTurns = minDistanceForImportantTurns;
  }

  public double getMaxDistanceForLeg() {
    return maxDistanceForLeg;
  }

  public void setMaxDistanceForLeg(double maxDistanceForLeg) {
    this.maxDistanceForLeg = maxDistanceForLeg;
  }

  public double getTowardsOrPastWaypointThreshold() {
    return towardsOrPastWaypointThreshold;
  }

  public void setTowardsOrPastWaypointThreshold(double towardsOrPastWaypointThreshold) {
    this.towardsOrPastWaypointThreshold = towardsOrPastWaypointThreshold;
  }

  public double getNearbyWaypointThreshold() {
    return nearbyWaypointThreshold;
  }

  public void setNearbyWaypointThreshold(double nearbyWaypointThreshold) {
    this.nearbyWaypointThreshold = nearbyWaypointThreshold;
  }

  public double getNearbyWaypointFieldOfView() {
    return nearbyWaypointFieldOfView;
  }

  public void setNearbyWaypointFieldOfView(double nearbyWaypointFieldOfView) {
    this.nearbyWaypointFieldOfView = nearbyWaypointFieldOfView;
  }
  
  public boolean showDebugInLabels() {
    return showDebugInLabels;
  }
  
  public void setShowDebugInLabels(boolean showDebugInLabels) {
    this.showDebugInLabels = showDebugInLabels;
  }

  public double getPastNeighborStartAngle() {
    return pastNeighborStartAngle;
  }

  /**
   * Nothing here keeps the start angle below the stop angle. That order is left to the callers
   * that read the pair.
   */
  public void setPastNeighborStartAngle(double pastNeighborStartAngle) {
    this.pastNeighborStartAngle = pastNeighborStartAngle;
  }

  public double getPastNeighborStopAngle() {
    return pastNeighborStopAngle;
  }

  public void setPastNeighborStopAngle(double pastNeighborStopAngle) {
    this.pastNeighborStopAngle = pastNeighborStopAngle;
  }

  public String getRoomEntrancePrefix() {
    return roomEntrancePrefix;
  }

  public void setRoomEntrancePrefix(String roomEntrancePrefix) {
    this.roomEntrancePrefix = roomEntrancePrefix;
  }

  public String getTowardsLandmarkPrefix() {
    return towardsLandmarkPrefix;
  }

  public void setTowardsLandmarkPrefix(String towardsLandmarkPrefix) {
    this.towardsLandmarkPrefix = towardsLandmarkPrefix;
  }

  public String getThroughRoomPrefix() {
    return throughRoomPrefix;
  }

  public void setThroughRoomPrefix(String throughRoomPrefix) {
    this.throughRoomPrefix = throughRoomPrefix;
  }

  public String getPastLandmarkPrefix() {
    return pastLandmarkPrefix;
  }

  public void setPastLandmarkPrefix(String pastLandmarkPrefix) {
    this.pastLandmarkPrefix = pastLandmarkPrefix;
  }

  public double getTowardsLandmarkAngle() {
    return towardsLandmarkAngle;
  }

  public void setTowardsLandmarkAngle(double towardsLandmarkAngle) {
    this.towardsLandmarkAngle = towardsLandmarkAngle;
  }

  public String getTakeElevatorDescription() {
    return takeElevatorDescription;
  }

  public void setTakeElevatorDescription(String takeElevatorDescription) {
    this.takeElevatorDescription = takeElevatorDescription;
  }

  public String getTakeStairsDescription() {
    return takeStairsDescription;
  }

  public void setTakeStairsDescription(String takeStairsDescription) {
    this.takeStairsDescription = takeStairsDescription;
  }

  public String getEnterBuildingDescription() {
    return enterBuildingDescription;
  }

  public void setEnterBuildingDescription(String enterBuildingDescription) {
    this.enterBuildingDescription = enterBuildingDescription;
  }

  public String getExitBuildingDescription() {
    return exitBuildingDescription;
  }

  public void setExitBuildingDescription(String exitBuildingDescription) {
    this.exitBuildingDescription = exitBuildingDescription;
  }

  public String getStartingDirectionsPrefix() {
    return startingDirectionsPrefix;
  }

  public void setStartingDirectionsPrefix(String startingDirectionsPrefix) {
    this.startingDirectionsPrefix = startingDirectionsPrefix;
  }

  public String getWalkingDescription() {
    return walkingDescription;
  }

  public void setWalkingDescription(String walkingDescription) {
    this.walkingDescription = walkingDescription;
  }

  public String getEnterPrefix() {
    return enterPrefix;
  }

  /**
   * Changes only the prefix. enterBuildingDescription was built from the old prefix when the
   * object was created and keeps its text.
   */
  public void setEnterPrefix(String enterPrefix) {
    this.enterPrefix = enterPrefix;
  }

  public String getExitPrefix() {
    return exitPrefix;
  }

  /**
   * As with setEnterPrefix, exitBuildingDescription is not rebuilt.
   */
  public void setExitPrefix(String exitPrefix) {
    this.exitPrefix = exitPrefix;
  }

  public String getTurnDirectionPrefix() {
    return turnDirectionPrefix;
  }

  public void setTurnDirectionPrefix(String turnDirectionPrefix) {
    this.turnDirectionPrefix = turnDirectionPrefix;
  }

  public String getKeepStraightDirectionPrefix() {
    return keepStraightDirectionPrefix;
  }

  public void setKeepStraightDirectionPrefix(String keepStraightDirectionPrefix) {
    this.keepStraightDirectionPrefix = keepStraightDirectionPrefix;
  }

  public String getRepeatDirectionSuffix() {
    return repeatDirectionSuffix;
  }

  public void setRepeatDirectionSuffix(String repeatDirectionSuffix) {
    this.repeatDirectionSuffix = repeatDirectionSuffix;
  }

  public String getMultiDirectionPrefix() {
    return multiDirectionPrefix;
  }

  public void setMultiDirectionPrefix(String multiDirectionPrefix) {
    this.multiDirectionPrefix = multiDirectionPrefix;
  }

  public String getSlightTurnSuffix() {
    return slightTurnSuffix;
  }

  /**
   * DirectionIndicator formats this with " %s", so a null suffix would print as the word "null",
   * giving "left null".
   */
  public void setSlightTurnSuffix(String slightTurnSuffix) {
    this.slightTurnSuffix = slightTurnSuffix;
  }

  public String getLandmarkListDirectionPrefix() {
    return landmarkListDirectionPrefix;
  }

  public void setLandmarkListDirectionPrefix(String landmarkListDirectionPrefix) {
    this.landmarkListDirectionPrefix = landmarkListDirectionPrefix;
  }

  public String getDestinationStraightAheadDirection() {
    return destinationStraightAheadDirection;
  }

  public void setDestinationStraightAheadDirection(String destinationStraightAheadDirection) {
    this.destinationStraightAheadDirection = destinationStraightAheadDirection;
  }

  /**
   * Unlike the straight-ahead text, the default stops at "on the" with no period, so whoever uses
   * it must add the side and the closing punctuation.
   */
  public String getDestinationLeftOrRightDirection() {
    return destinationLeftOrRightDirection;
  }

  public void setDestinationLeftOrRightDirection(String destinationLeftOrRightDirection) {
    this.destinationLeftOrRightDirection = destinationLeftOrRightDirection;
  }
  
  
}
