/*
 * Finds the nearest destination waypoint to a location, builds latitude/longitude bounds for
 * waypoints, paths, segments, floors and buildings, picks the zoom level that fits such bounds
 * into a viewport, and rotates a coordinate about an origin. Waypoint bounds count only waypoints
 * on one floor, and the nearness check reuses MapUtil's distance in metres. The zoom step measures
 * the box's height in Mercator units and its width in degrees as fractions of the world, converts
 * each to a zoom through 256-pixel tiles, and keeps the smaller, capped at a maximum.
 */
package com.fenterio.vmms.util;

import com.fenterio.vmms.Constants;
import com.fenterio.vmms.vmd.model.BaseMapBuilding;
import com.fenterio.vmms.vmd.model.BaseMapBuildingFloor;
import com.fenterio.vmms.vmd.model.Map;
import com.fenterio.vmms.wayfinding.model.LatLng;
import com.fenterio.vmms.wayfinding.model.LatLngBounds;
import com.fenterio.vmms.wayfinding.model.Waypath;
import com.fenterio.vmms.wayfinding.model.WaypathSegment;
import com.fenterio.vmms.wayfinding.model.Waypoint;

import java.util.List;

public class WalkingPathOverlayUtil {
    /**
     * Both sizes are 256, so which one pairs with width or height does not change the zoom.
     */
    private static final Integer tileWidth = 256;
    private static final Integer tileHeight = 256;
    private static final Integer defaultMaxZoom = 21;

    /**
     * Returns null when the map has no floor with that id or no destination waypoint lies within
     * range.
     */
    public static Waypoint findClosestWaypointAtLocation(LatLng location, String floorId, Map map) {
        Waypoint closestWaypoint = null;
        BaseMapBuildingFloor floor = map.findFloorWithId(floorId);
        if (floor != null) {
            closestWaypoint = WalkingPathOverlayUtil.findClosestDestinationWaypointInList(location, floor.getWaypoints());
        }

        return closestWaypoint;
    }

    public static Waypoint findClosestDestinationWaypointInList(LatLng location, List<Waypoint> waypoints) {
        // Only destination waypoints closer than 25 metres qualify and the nearest wins; the
        // strict comparison keeps the earlier one on a tie, and a null location reads as distance
        // 0, so the first such waypoint is taken.
        final double RADIUS_OF_LOCATIONS_TO_COMPARE = 25.0;
        double currentClosestWaypointDistance = Double.MAX_VALUE;
        Waypoint waypointToReturn = null;
        for (Waypoint currentWaypoint : waypoints) {
            if (currentWaypoint.isDestinationType()) {
                double distance = MapUtil.distanceBetweenPoints(location, currentWaypoint.getLocation());
                boolean inLocationRadius = distance < RADIUS_OF_LOCATIONS_TO_COMPARE;
                if (inLocationRadius && (distance < currentClosestWaypointDistance)) {
                    currentClosestWaypointDistance = distance;
                    waypointToReturn = currentWaypoint;
                }
            }
        }

        return waypointToReturn;
    }

    public static LatLngBounds boundsForWaypoints(List<Waypoint> waypoints, String floorId) {
        // Start values lie outside valid ranges so the first match replaces all four; with no
        // waypoint on the floor, northeast stays at (-91, -181) and southwest at (91, 181).
        double minLatitude = 91.0;
        double minLongitude = 181.0;
        double maxLatitude = -91.0;
        double maxLongitude = -181.0;

        for (Waypoint waypoint : waypoints) {
            // Only include the waypoints on the given floor in the bounds calculation
            if (waypoint.getMapFloor().getId().equals(floorId)) {
                if (waypoint.getLocation().latitude < minLatitude) {
                    minLatitude = waypoint.getLocation().latitude;
                }
                if (waypoint.getLocation().latitude > maxLatitude) {
                    maxLatitude = waypoint.getLocation().latitude;
                }
                if (waypoint.getLocation().longitude < minLongitude) {
                    minLongitude = waypoint.getLocation().longitude;
                }
                if (waypoint.getLocation().longitude > maxLongitude) {
                    maxLongitude = waypoint.getLocation().longitude;
                }
            }
        }

        LatLng northeast = new LatLng(maxLatitude, maxLongitude);
        LatLng southwest = new LatLng(minLatitude, minLongitude);
        return new LatLngBounds(northeast, southwest);
    }

    public static LatLngBounds boundsForWaypath(Waypath waypath, String floorId) {
        return boundsForWaypoints(waypath.getWaypoints(), floorId);
    }

    public static LatLngBounds boundsForSegment(WaypathSegment segment) {
        return boundsForWaypoints(segment.getWaypoints(), segment.getFloorId());
    }

    public static LatLngBounds boundsForFloor(BaseMapBuildingFloor floor) {
        return boundsForCoordinates(floor.getCoordinates());
    }

    public static LatLngBounds boundsForBuilding(BaseMapBuilding building) {
        return boundsForCoordinates(building.getCoordinates());
    }

    public static LatLngBounds boundsForCoordinates(List<List<LatLng>> coordinates) {
        return new LatLngBounds(coordinates);
    }

    public static float getBoundsZoomLevel(LatLngBounds bounds, Integer width, Integer height, float maxZoom) {
        LatLng ne = bounds.northeast;
        LatLng sw = bounds.southwest;
        // Taking max and min over both corners makes the result independent of which corner holds
        // which extreme.
        LatLng topRight = new LatLng(Math.max(ne.latitude, sw.latitude), Math.max(ne.longitude, sw.longitude));
        LatLng bottomLeft = new LatLng(Math.min(ne.latitude, sw.latitude), Math.min(ne.longitude, sw.longitude));
        // Each latitudeToMercator value lies in [-π/2, π/2], so dividing the span by π gives the
        // box's share of the full world height.
        double latFraction = (latitudeToMercator(topRight.latitude) - latitudeToMercator(bottomLeft.latitude)) / Math.PI;
        double lngDiff = topRight.longitude - bottomLeft.longitude;
        double longitudeFraction = ((lngDiff < 0) ? lngDiff + 360 : lngDiff) / 360;
        double latZoom = zoomForScale(height, WalkingPathOverlayUtil.tileWidth, latFraction);
        double lngZoom = zoomForScale(width, WalkingPathOverlayUtil.tileHeight, longitudeFraction);
        // Each zoom is floored at 0, the smaller is used so the box fits both ways, and maxZoom
        // caps it; a single point with sides of 256 or more gives an infinite zoom, so maxZoom.
        return (float) Math.min(Math.min(Math.max(latZoom, 0), Math.max(lngZoom, 0)), maxZoom);
    }

    public static float getBoundsZoomLevel(LatLngBounds bounds, Integer width, Integer height) {
        return WalkingPathOverlayUtil.getBoundsZoomLevel(bounds, width, height, WalkingPathOverlayUtil.defaultMaxZoom.intValue());
    }

    /**
     * Rotates counter-clockwise with longitude offsets scaled by cos(origin latitude); e.g. at
     * latitude 60, 90 degrees turns a point 1 degree east into one 0.5 degrees north. Zero degrees
     * returns the same instance.
     */
    public static LatLng rotateCoordinate(LatLng locationToRotate, LatLng rotationOrigin, double degrees) {
        if (degrees == 0.0) {
            return locationToRotate;
        }

        double radians = Math.toRadians(degrees);
        double deltaLatitude = locationToRotate.latitude - rotationOrigin.latitude;
        double deltaLongitude = locationToRotate.longitude - rotationOrigin.longitude;

        double rotatedLongitude = rotationOrigin.longitude + Math.cos(radians) * deltaLongitude - Math.sin(radians) * deltaLatitude / Math.abs(Math.cos(Math.toRadians(rotationOrigin.latitude)));
        double rotatedLatitude = rotationOrigin.latitude + Math.sin(radians) * deltaLongitude*Math.abs(Math.cos(Math.toRadians(rotationOrigin.latitude))) + Math.cos(radians) * deltaLatitude;

        return new LatLng(rotatedLatitude, rotatedLongitude);
    }

    private static double latitudeToMercator(double latitude) {
        double sin = Math.sin(latitude * Math.PI / Constants.PI_DEGREES);
        // This is the Mercator y; as the sine nears ±1 it grows without bound, and the clamp below
        // limits it to ±π.
        double mercatorYAxis = Math.log((sin + 1.0) / (1.0 - sin)) / 2.0;

        // Clamp to [-PI, PI] before halving
        return Math.max(Math.min(mercatorYAxis, Math.PI), -Math.PI) / 2;
    }

    private static double zoomForScale(Integer size, Integer tileSize, double scale) {
        final double log2 = Math.log(2);
        // size / tileSize is integer division, so 600 pixels count as 2 tiles; e.g. 2 tiles over a
        // quarter of the world gives log2(8) = 3.
        return Math.log((size / tileSize) / scale) / log2;
    }
}
