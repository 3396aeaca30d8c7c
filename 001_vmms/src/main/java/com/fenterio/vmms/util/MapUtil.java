/*
 * Static geographic helpers on latitude/longitude pairs: XYZ tile bounds through inverse Mercator,
 * great-circle distance, initial bearing and destination point on a sphere of radius Constants.R,
 * a turn angle and side test done on ECEF x and y, polygon containment by ray casting, and box
 * centres and unions built through LatLngBounds. Distances are taken and returned in metres, while
 * Constants.R is used in kilometres, as its comment says. The methods share no state.
 */
package com.fenterio.vmms.util;

import com.fenterio.vmms.Constants;
import com.fenterio.vmms.geodesy.GeodeticConverter;
import com.fenterio.vmms.geometry.points.PointD;
import com.fenterio.vmms.wayfinding.model.LatLng;
import com.fenterio.vmms.wayfinding.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MapUtil {

    private MapUtil() {
    }

    /**
     * Row y counts down from the north edge; e.g. z=1, x=1, y=0 gives 180-degree tiles, west
     * longitude 0 and Mercator 180 to 0, so latitude about 85.05 down to 0 and longitude 0 to 180.
     */
    public static LatLngBounds tileBounds(int x, int y, int z) {
        // The shift gives 2^z tiles per axis and stays positive only for z from 0 to 30.
        int numberOfTiles = 1 << z;
        double tileSizeInDegrees = 360.0 / numberOfTiles;
        double westLongitude = -180.0 + x * tileSizeInDegrees;
        // Mercator y is kept in degrees, running from +180 at the top of the world to -180 at the
        // bottom.
        double northMercator = 180.0 - (y / (double) numberOfTiles) * 360.0;
        double southMercator = 180.0 - ((y + 1.0) / numberOfTiles) * 360.0;
        double northLatitude = mercatorToLatitude(northMercator);
        double southLatitude = mercatorToLatitude(southMercator);
        return new LatLngBounds(new LatLng(southLatitude, westLongitude), new LatLng(northLatitude, westLongitude + tileSizeInDegrees));
    }

    public static Map<String, Number> angleAndDirectionBetweenLocations(LatLng firstLatLng, LatLng secondLatLng, LatLng thirdLatLng) {
        GeodeticConverter converter = new GeodeticConverter();

        // Only the x and y of the ECEF points are used below, so the geometry is done in that
        // plane.
        PointD firstPoint = converter.toEcef(firstLatLng, 0.0);
        PointD secondPoint = converter.toEcef(secondLatLng, 0.0);
        PointD thirdPoint = converter.toEcef(thirdLatLng, 0.0);

        // Get the angle line from the points
        double firstLineSlope, secondLineSlope;
        // Equal x gives an infinite slope whose atan is ±π/2, while coincident points give 0/0 =
        // NaN, which carries through to the angle.
        firstLineSlope = (secondPoint.y - firstPoint.y)/(secondPoint.x - firstPoint.x);
        secondLineSlope = (thirdPoint.y - secondPoint.y)/(thirdPoint.x - secondPoint.x);

        // The atan difference lies in [0, π); values above π/2 are shifted down by π, giving
        // (-90°, 90°], e.g. line angles 80° and -80° differ by 160°, reported as -20°.
        double radians = Math.abs(Math.atan(firstLineSlope) - Math.atan(secondLineSlope));
        if (radians > Math.PI / 2) {
            radians = radians - Math.PI;
        }

        double angle = Math.toDegrees(radians);

        // Get the direction of the lines
        double direction;
        // Z part of the cross product of (second - first) and (third - first): positive when the
        // third point lies counter-clockwise of the first line, zero when collinear, and not
        // normalized.
        direction = (secondPoint.x - firstPoint.x)*(thirdPoint.y - firstPoint.y) -  (secondPoint.y - firstPoint.y)*(thirdPoint.x - firstPoint.x);

        return new AngleDirectionMap(angle, direction);
    }

    /**
     * Haversine formula; a null point yields 0.0, so a missing point reads as no distance.
     */
    public static double distanceBetweenPoints(LatLng firstPoint, LatLng secondPoint) {
        if (firstPoint == null || secondPoint == null) {
            return 0.0;
        }
        final Double radius = Constants.R; // Radius of earth in KM
        final Double latDistance = Math.toRadians(secondPoint.latitude - firstPoint.latitude);
        final Double lonDistance = Math.toRadians(secondPoint.longitude - firstPoint.longitude);
        final Double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2) +
                Math.cos(Math.toRadians(firstPoint.latitude)) * Math.cos(Math.toRadians(secondPoint.latitude)) *
                        Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        // c is the central angle in radians; times R in kilometres, then 1000, gives metres.
        final Double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        Double d = radius * c;
        return d * 1000;
    }

    /**
     * Initial great-circle bearing in degrees clockwise from north; a target due west yields -90,
     * which becomes 270 below.
     */
    public static float headingBetweenPoints(LatLng firstPoint, LatLng secondPoint) {
        double heading;
        heading = Math.atan2(
                (Math.sin(Math.toRadians(secondPoint.longitude - firstPoint.longitude)) * Math.cos(Math.toRadians(secondPoint.latitude))),
                (Math.cos(Math.toRadians(firstPoint.latitude)) * Math.sin(Math.toRadians(secondPoint.latitude)) -
                        (Math.sin(Math.toRadians(firstPoint.latitude)) * Math.cos(Math.toRadians(secondPoint.latitude)) *
                                Math.cos(Math.toRadians(secondPoint.longitude - firstPoint.longitude))))
        );
        heading = Math.toDegrees(heading);


        if (heading < 0.0) {
            heading = heading + 360.0;
        }

        return (float) heading;
    }

    public static LatLng locationWithOffset(LatLng location, float heading, double distance) {
        // Only headings of 360 or more are reduced; negative ones pass on, and the sine and cosine
        // below accept them.
        while (heading >= 360.0f) {
            heading -= 360.0f;
        }

        double headingRadians = Math.toRadians(heading);
        // Metres become kilometres to match Constants.R, so distance / R is the angular distance
        // in radians.
        distance = distance / 1000;
        double latitude1 = Math.toRadians(location.latitude);
        double longitude1 = Math.toRadians(location.longitude);
        double latitude2 = Math.asin(Math.sin(latitude1) * Math.cos(distance / Constants.R) +
                Math.cos(latitude1) * Math.sin(distance / Constants.R) * Math.cos(headingRadians));
        // The resulting longitude is not wrapped, so a path across the antimeridian can return
        // values beyond ±180.
        double longitude2 = longitude1 +
                Math.atan2(Math.sin(headingRadians) * Math.sin(distance / Constants.R) * Math.cos(latitude1),
                        Math.cos(distance / Constants.R) - Math.sin(latitude1) * Math.sin(latitude2));

        return new LatLng(Math.toDegrees(latitude2), Math.toDegrees(longitude2));
    }

    /**
     * Returns the midpoint between the northeast and southwest corners of the bounds over all
     * polygons, not a vertex mean, e.g. corners (0,0) and (2,4) give (1,2); null or empty input
     * gives null.
     */
    public static LatLng averageOfCoordinates(List<List<LatLng>> coordinates) {
        LatLng averageCoord = null;
        if (coordinates != null && !coordinates.isEmpty()) {
            LatLngBounds bounds = new LatLngBounds(coordinates);
            double averageLat = (bounds.northeast.latitude + bounds.southwest.latitude) / 2;
            double averageLng = (bounds.northeast.longitude + bounds.southwest.longitude) / 2;
            averageCoord = new LatLng(averageLat, averageLng);
        }

        return averageCoord;
    }

    public static LatLngBounds unionOfCoordinateBounds(List<LatLngBounds> latLngBounds) {
        // Two corners per box are gathered into one list, then wrapped as a single polygon for the
        // list-of-lists LatLngBounds constructor.
        List<LatLng> points = new ArrayList(latLngBounds.size() << 1);
        for (LatLngBounds latLngBound: latLngBounds) {
            points.add(latLngBound.northeast);
            points.add(latLngBound.southwest);
        }
        return new LatLngBounds(Arrays.asList(points));
    }

    /**
     * Determines whether or not point is inside the multi polygon.
     * coordinates is a multi polygon, each of its lists is a polygon
     */
    public static boolean pointIsInMultiPolygon(List<List<LatLng>> coordinates, LatLng point) {
        int j;
        int polySides;
        double xi, xj, yi, yj;
        boolean oddNodes = false;
        // Each polygon is tested alone with the even-odd rule, longitude as x and latitude as y,
        // and the loop stops at the first polygon that contains the point.
        for (int i=0;i<coordinates.size();i++) {
            oddNodes = false;
            polySides = coordinates.get(i).size();
            // j trails k by one vertex and starts at the last one, so the closing edge back to the
            // first vertex is tested too.
            j = polySides-1;
            for (int k = 0; k < polySides; k++) {
                LatLng polyI = coordinates.get(i).get(k);
                LatLng polyJ = coordinates.get(i).get(j);
                xi = polyI.longitude;
                xj = polyJ.longitude;
                yi = polyI.latitude;
                yj = polyJ.latitude;
                // An edge counts only when it straddles the point's longitude, which also keeps xj
                // - xi nonzero, and when the point lies south of the edge there, so the ray points
                // north.
                if (((xi > point.longitude) != (xj > point.longitude)) && (point.latitude < (yj -yi) * (point.longitude-xi)
                        / (xj - xi) + yi)) {
                    oddNodes = !oddNodes;
                }
                j = k;
            }

            if (oddNodes) {
                break;
            }
        }
        // Without a break this is the last polygon's result, false; an empty list also returns
        // false.
        return oddNodes; 
    }

    /**
     * Any coordinate inside the box from (-1,-1) to (1,1) around latitude and longitude zero is
     * judged invalid; everything outside it is valid.
     */
    public static boolean isValidCoordinate(LatLng coord) {
        LatLng southwest = new LatLng(-1, -1);
        LatLng northeast = new LatLng(1, 1);
        LatLngBounds invalidLatLngBounds = new LatLngBounds(southwest, northeast);
        if (!invalidLatLngBounds.containsLocation(coord)) {
            return true;
        }
        return false;
    }

    /**
     * Inverse Mercator with y in degrees: 2·atan(e^y) - 90°, so y = 0 gives 0 and y = 180 gives
     * about 85.05.
     */
    private static double mercatorToLatitude(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.exp(Math.toRadians(mercatorY))) * 2.0) - 90.0;
    }
}
