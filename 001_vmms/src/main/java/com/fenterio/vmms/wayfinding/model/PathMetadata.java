/*
 * Describes a directed path between two waypoints: an id built from both waypoint ids, several
 * description texts, an optional point of focus, an autolabel flag and the strategy that labeled
 * it. Heading and distance are computed lazily from the two waypoints' locations through MapUtil
 * on first request and then cached. If a waypoint's location changes after that first call, the
 * cached result is returned unchanged. toString joins the start and end names and adds the
 * directional description.
 */
package com.fenterio.vmms.wayfinding.model;

import com.fenterio.vmms.wayfinding.labeling.LabelStrategy;
import com.fenterio.vmms.util.MapUtil;
import com.fenterio.vmms.util.logging.BaseLogger;

public class PathMetadata {
  private final String className = PathMetadata.class.getSimpleName();
  
  private String pathId;
  private String descriptionOne;
  private String descriptionTwo;
  private String description;
  private String directionalDescription;
  private Waypoint pointOfFocus;
  private Waypoint startWaypoint;
  private Waypoint endWaypoint;
  private double heading;
  private boolean headingComputed;
  private double pathDistance;
  private boolean pathDistanceComputed;
  
  // Whether this path can be autolabeled; true by default
  private boolean canBeAutolabeled;
  
  private LabelStrategy labeledBy;  

  public PathMetadata(Waypoint startWaypoint, Waypoint endWaypoint) {
    this(startWaypoint, endWaypoint, "", "", "");
  }

  public PathMetadata(Waypoint startWaypoint, Waypoint endWaypoint, String description,
      String descriptionOne, String descriptionTwo) {
    
    // Waypoints with ids "A1" and "B2" give "A1_B2", while the reverse path gets "B2_A1", so the
    // id depends on direction. A null waypoint throws NullPointerException here.
    pathId = startWaypoint.getId() + "_" + endWaypoint.getId();
    
    this.description = description;
    this.descriptionOne = descriptionOne;
    this.descriptionTwo = descriptionTwo;
    // Copied once: a later setDescriptionOne call does not change the directional description.
    this.directionalDescription = descriptionOne;
    this.startWaypoint = startWaypoint;
    this.endWaypoint = endWaypoint;
    
    this.canBeAutolabeled = true;
  }

  @Override
  public String toString() {
    StringBuilder stringBuilder = new StringBuilder(String.format("%s --> %s",
        startWaypoint.getName(), endWaypoint.getName()));

    // The two-waypoint constructor passes "", so nothing is appended. Otherwise the text follows
    // with no space, as in "Lobby --> Cafe(north hall)". A null directional description throws
    // NullPointerException here.
    if (!getDirectionalDescription().isEmpty())
      stringBuilder.append(String.format("(%s)", getDirectionalDescription()));

    return stringBuilder.toString();
  }

  public String getPathId() {
    return pathId;
  }
  
  public void setPathId(String pathId) {
    this.pathId = pathId;
  }
  
  public String getDescriptionOne() {
    return descriptionOne;
  }

  public void setDescriptionOne(String descriptionOne) {
    this.descriptionOne = descriptionOne;
  }

  public String getDescriptionTwo() {
    return descriptionTwo;
  }

  public void setDescriptionTwo(String descriptionTwo) {
    this.descriptionTwo = descriptionTwo;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getDirectionalDescription() {
    return directionalDescription;
  }

  public void setDirectionalDescription(String directionalDescription) {
    this.directionalDescription = directionalDescription;
  }
  
  public Waypoint getPointOfFocus() {
    return pointOfFocus;
  }

  public void setPointOfFocus(Waypoint pointOfFocus) {
    // Logs before assigning, and prints "(null)" when the focus is being cleared.
    BaseLogger.logDebug(String.format("Setting point of focus for %s to %s", getPathId(), 
        (pointOfFocus != null) ? pointOfFocus : "(null)"));
    
    this.pointOfFocus = pointOfFocus;
  }

  public double getHeading() {
    // The flag, not the value, marks the cache, so a computed result of 0.0 is not recomputed on
    // each call.
    if (!headingComputed) {
      heading = MapUtil.headingBetweenPoints(startWaypoint.getLocation(), 
          endWaypoint.getLocation());
      headingComputed = true;
    }
    
    return heading;
  }
  
  public double getPathDistance() {
    if (!pathDistanceComputed) {
      pathDistance = MapUtil.distanceBetweenPoints(startWaypoint.getLocation(), 
          endWaypoint.getLocation());
      pathDistanceComputed = true;
    }
    
    return pathDistance;
  }

  public boolean isCanBeAutolabeled() {
    return canBeAutolabeled;
  }

  public void setCanBeAutolabeled(boolean canBeAutolabeled) {
    this.canBeAutolabeled = canBeAutolabeled;
  }

  /**
   * Null until setLabeledBy is called. No constructor assigns it.
   */
  public LabelStrategy getLabeledBy() {
    return labeledBy;
  }

  public void setLabeledBy(LabelStrategy labeledBy) {
    this.labeledBy = labeledBy;
  }
}
