/*
 * Pairs one segment's instruction text with its length and an optional icon, and offers a display
 * string and a JSON form. The length is read from the segment once, at construction, and kept both
 * as an int and as feet text. WaypathFloorChangeSegment builds these with an elevator or stairs
 * icon. toJSONObject nests the segment's own JSON.
 */
package com.fenterio.vmms.wayfinding.model;

import com.fenterio.vmms.wayfinding.enums.MapDirectionsIcon;

import org.json.JSONObject;

/**
 * Class used to represent the directions for a single WaypathSegment.
 */
public class MapDirectionStep {
  private String instructions;
  private String distance;
  // The segment length rounded to an int
  private int roundedSegmentLength;
  private WaypathSegment segment;
  // Either null or an enum to be used to decide which icon should be displayed
  private MapDirectionsIcon directionIcon;

  public MapDirectionStep(String turnByTurnDirection, WaypathSegment segment) {
    instructions = turnByTurnDirection;
    this.segment = segment;
    // The segment is read at once, so a null segment throws NullPointerException here rather than
    // later in toJSONObject.
    roundedSegmentLength = segment.getRoundedSegmentLength();
    // For a rounded length of 42 this gives "42ft". setDistance later replaces only this text, so
    // getDistanceRaw still returns 42.
    distance = String.format("%dft", roundedSegmentLength);
  }

  public MapDirectionStep(String turnByTurnDirection, WaypathSegment segment,
      MapDirectionsIcon directionIcon) {
    this(turnByTurnDirection, segment);
    this.directionIcon = directionIcon;
  }


  public String toJSONString() {
    return toJSONObject().toString();
  }

  public JSONObject toJSONObject() {
    JSONObject jsonObject = new JSONObject();

    jsonObject.put("instructions", getInstructions());
    jsonObject.put("distance", getDistance());
    // With no icon the value is null, and org.json's put removes the key for a null value, so the
    // JSON then has no directionIcon entry at all.
    jsonObject.put("directionIcon", getDirectionIcon());
    jsonObject.put("segment", getSegment().toJSONObject());

    return jsonObject;
  }

  @Override
  public String toString() {
    return String.format("%s %s", instructions, distance);
  }

  public String getInstructions() {
    return instructions;
  }

  public void setInstructions(String instructions) {
    this.instructions = instructions;
  }

  public String getDistance() {
    return distance;
  }

  public void setDistance(String distance) {
    this.distance = distance;
  }

  public double getDistanceRaw() {
    return roundedSegmentLength;
  }

  public WaypathSegment getSegment() {
    return segment;
  }

  public void setSegment(WaypathSegment segment) {
    this.segment = segment;
  }


  public MapDirectionsIcon getDirectionIcon() {
    return directionIcon;
  }


  public void setDirectionIcon(MapDirectionsIcon directionIcon) {
    this.directionIcon = directionIcon;
  }
}
