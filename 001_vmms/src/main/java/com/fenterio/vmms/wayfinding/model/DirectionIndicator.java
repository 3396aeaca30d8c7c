package com.fenterio.vmms.wayfinding.model;

import java.util.Map;

/**
 * A class used to indicate that a user should go in a given direction, built from a directional
 * queue holding an angle and a direction.
 * 
 */
public class DirectionIndicator {
  private String direction;
  private double angle;
  private TurnByTurnDirectionOptions options;

  /**
   * Uses default options, so angles up to 10 degrees are straight and up to 60 are slight turns.
   */
  public DirectionIndicator(Map<String, Number> queue) {
    this(queue, new TurnByTurnDirectionOptions());
  }

  public DirectionIndicator(Map<String, Number> queue, TurnByTurnDirectionOptions options) {
    this.options = options;

    if (queue != null) {
      // Only the magnitude is kept and the side comes from the sign of "direction". Both keys must
      // be present. A null queue leaves direction null and angle 0.
      angle = Math.abs(queue.get("angle").doubleValue());
      
      double queueDirection;
      // A positive direction means left and a negative one right. Zero, or an angle within the
      // straight tolerance (inclusive), is straight.
      if ((queueDirection = queue.get("direction").doubleValue()) == 0
          || angle <= options.getStraightPathMaxAngle())
        direction = "straight";
      else
        direction = (queueDirection > 0) ? "left" : "right";
    }
  }

  @Override
  public String toString() {
    // With the defaults, 30 degrees gives "left slightly", 60 is still slight, and 61 gives plain
    // "left".
    // A null direction, from a null queue, reads as no text.
    StringBuilder stringBuilder = new StringBuilder(direction != null ? direction : "");

    // If the angle is past the straight-path tolerance but within the slight-turn maximum, add
    // the slight-turn suffix to specify the relative angle
    if (angle > options.getStraightPathMaxAngle() && angle <= options.getSlightTurnMaxAngle())
      stringBuilder.append(String.format(" %s", options.getSlightTurnSuffix()));
    
    return stringBuilder.toString();
  }

  public String getDirection() {
    return direction;
  }

  public void setDirection(String direction) {
    this.direction = direction;
  }

  public double getAngle() {
    return angle;
  }

  public void setAngle(double angle) {
    this.angle = angle;
  }
  
  
}
