package com.fenterio.vmms.wayfinding.model;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * A class representing a bounding box around a set of points.
 * 
 */
public class LatLngBounds {
  public final LatLng northeast;
  public final LatLng southwest;

  /**
   * The order of the two points does not matter, because each corner takes the min or max per
   * axis.
   */
  public LatLngBounds(LatLng startLocation, LatLng endLocation) {
    this(Arrays.asList(Arrays.asList(startLocation, endLocation)));
  }

  /**
   * Each sentinel starts one degree outside the valid range. With null or empty segments,
   * northeast stays at (-91, -181) and southwest at (91, 181), so isValid returns false. Segments
   * and their points must be non-null.
   */
  public LatLngBounds(List<List<LatLng>> segments) {
    // Lat + lng range is inclusive but the min and max values have to be
    // strictly beyond +/- 90 and +/- 180
    double minimumLatitude = 90.0 + 1.0;
    double maximumLatitude = -90.0 - 1.0;
    double minimumLongitude = 180.0 + 1.0;
    double maximumLongitude = -180.0 - 1.0;

    if (segments != null) {
      for (List<LatLng> segment : segments) {
        for (LatLng point : segment) {

          // Check if this point's latitude is the new highest or lowest
          if (point.latitude < minimumLatitude)
            minimumLatitude = point.latitude;
          if (point.latitude > maximumLatitude)
            maximumLatitude = point.latitude;

          // Check if this point's longitude is the new highest or lowest
          if (point.longitude < minimumLongitude)
            minimumLongitude = point.longitude;
          if (point.longitude > maximumLongitude)
            maximumLongitude = point.longitude;

        }
      }
    }

    LatLng normalizedNorthEast = new LatLng(maximumLatitude, maximumLongitude);
    LatLng normalizedSouthWest = new LatLng(minimumLatitude, minimumLongitude);

    northeast = normalizedNorthEast;
    southwest = normalizedSouthWest;
  }

  /**
   * False when no points were given, or when a point lay outside the valid ranges.
   */
  public boolean isValid() {
    return (northeast.latitude >= -90 && northeast.latitude <= 90)
        && (northeast.longitude >= -180 && northeast.longitude <= 180)
        && (southwest.latitude >= -90 && southwest.latitude <= 90)
        && (southwest.longitude >= -180 && southwest.longitude <= 180);
  }

  /**
   * @param point The point to be tested.
   * @return whether the given point is strictly within the bounds.
   */
  public boolean containsLocation(LatLng point) {
    // Edges are excluded, so a point that set a corner, such as the start location, is never
    // contained.
    return point.latitude > southwest.latitude && point.latitude < northeast.latitude
        && point.longitude > southwest.longitude && point.longitude < northeast.longitude;
  }

  public String toJSONString() {
    return toJSONObject().toString();
  }

  public JSONObject toJSONObject() {
    JSONObject jsonObject = new JSONObject();

    jsonObject.put("sw", southwest.toJSONObject());
    jsonObject.put("ne", northeast.toJSONObject());

    return jsonObject;
  }
}
