/*
 * Produces the map geometry and style layers that draw a wayfinding path: a triangular arrow for a
 * path segment, a line traced around an arrow, and three filtered layers over one GeoJSON source.
 * Features are told apart by their path_type property and carry a floor_id. createOutlineForArrow
 * takes an arrow made by createArrowForSegment, and createWaypathLayerWithShapes receives the
 * finished features. Arrow placement walks the segment's waypoints, moves the start to a turn and
 * then adjusts the end so the arrow points along the first leg after the start.
 */
package com.fenterio.vmms.android.internal.util;

import androidx.annotation.Nullable;

import com.fenterio.vmms.Constants;
import com.fenterio.vmms.android.internal.ui.rendering.NativeInterface;
import com.fenterio.vmms.android.model.Styling.VMVenueStyleConstants;
import com.fenterio.vmms.util.MapUtil;
import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.wayfinding.model.DirectionIndicator;
import com.fenterio.vmms.wayfinding.model.LatLng;
import com.fenterio.vmms.wayfinding.model.WaypathSegment;
import com.fenterio.vmms.wayfinding.model.Waypoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.Property;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.PropertyValue;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.Point;
import org.maplibre.geojson.Polygon;

import static org.maplibre.android.style.expressions.Expression.eq;
import static org.maplibre.android.style.expressions.Expression.get;

public class VectorWalkingPathOverlayUtil {
    /**
     * These keys and values are shared by the features built here and the layer filters below; a
     * feature's path_type decides which of the three layers draws it.
     */
    public static final String PATH_TYPE_KEY = "path_type";
    public static final String PATH_TYPE_BASE = "waypath-base";
    public static final String PATH_TYPE_ARROW = "waypath-arrow";
    public static final String PATH_TYPE_ARROW_OUTLINE = "waypath-arrow-outline";

    public static final String FLOOR_ID_KEY = "floor_id";

    /**
     * Arrow features store under this key the heading they were drawn with.
     */
    public static final String ARROW_HEADING_KEY = "arrow_heading";


    /**
     * Copies every vertex of every ring into a LineString. The arrow geometry must be a Polygon or
     * the cast throws. Copying floor_id keeps the outline on the same floor as its arrow.
     */
    public static Feature createOutlineForArrow(Feature arrow) {
        List<List<Point>> featureCoords = ((Polygon) arrow.geometry()).coordinates();
        List<Point> coords = new ArrayList<>();
        for (List<Point> l : featureCoords) {
            for(Point p : l) {
                coords.add(p);
            }
        }
        // An arrow ring from createArrowForSegment repeats its tip at the end, so the line closes
        // on itself.
        Feature arrowOutline = Feature.fromGeometry(LineString.fromLngLats(coords));
        arrowOutline.addStringProperty(FLOOR_ID_KEY, arrow.getStringProperty(FLOOR_ID_KEY));
        arrowOutline.addStringProperty(PATH_TYPE_KEY, PATH_TYPE_ARROW_OUTLINE);
        return arrowOutline;
    }

    /**
     * Returns a triangular Polygon on the segment's floor whose tip points along the walking
     * direction. styledArrowSize is the distance from the arrow center to each corner and defaults
     * to 1.5 when null. The segment needs at least one waypoint, or get(0) throws.
     */
    public static Feature createArrowForSegment(WaypathSegment seg, @Nullable Float styledArrowSize) {
        Waypoint wpEnd = seg.getLastWaypoint();
        Waypoint wpStart = seg.getWaypoints().get(0);

        // Ensure that there are no duplicates in the waypath segment
        List<Waypoint> waypoints = new ArrayList<>(seg.getWaypoints());
        // Walking backwards means removing index i leaves the indices still to visit unchanged.
        // Only adjacent repeats of one id are dropped, so A,B,B,C becomes A,B,C.
        for (int i=waypoints.size()-1; i>0; i--) {
            Waypoint a = waypoints.get(i);
            Waypoint b = waypoints.get(i-1);

            if (a.getId().equals(b.getId())) {
                BaseLogger.logDebug(String.format(Locale.ENGLISH, "Found duplicate waypoint %s in highlighted segment.", a.getId()));
                waypoints.remove(i);
            }
        }

        // Move the arrow start to the turns found in the segment
        if (waypoints.size() > 3) {
            // Each triple A,B,C tests the turn at B, and every non-straight turn moves the start
            // to B, so the last such turn reached wins. The loop stops at the first C marked
            // doNotDescribe, which also becomes the end. With three or fewer waypoints, the start
            // and end stay the segment's first and last.
            for (int i = 0; i < waypoints.size() - 2; i++) {
                Waypoint A = waypoints.get(i);
                Waypoint B = waypoints.get(i + 1);
                Waypoint C = waypoints.get(i + 2);

                BaseLogger.logVerbose(String.format(Locale.ENGLISH, "Testing turn from %s -> %s -> %s", A, B, C));
                Map<String, Number> turnTest = MapUtil.angleAndDirectionBetweenLocations(A.getLocation(), B.getLocation(), C.getLocation());
                DirectionIndicator directionIndicator = new DirectionIndicator(turnTest, seg.getOptions());
                if (!directionIndicator.getDirection().equals("straight")) {
                    wpStart = B;
                }
                if (C.isDoNotDescribe()) {
                    wpEnd = C;
                    break;
                }
            }
        }

        float heading = MapUtil.headingBetweenPoints(wpStart.getLocation(), wpEnd.getLocation());

        // Check if the endpoint we've chosen might bring the arrow to a different heading
        float errorMargin = 1.0F;

        // Only the first leg leaving wpStart is checked: the loop skips until the ids match, then
        // breaks after that one leg. If the overall heading differs from that leg by more than
        // errorMargin, the end moves forward while each later waypoint stays within the margin of
        // the leg's heading.
        for (int i=0; i<waypoints.size()-1; i++) {
            Waypoint start = waypoints.get(i);
            Waypoint end = waypoints.get(i + 1);

            if (!start.getId().equals(wpStart.getId())) {
                continue;
            }

            float headingCheck = MapUtil.headingBetweenPoints(start.getLocation(), end.getLocation());
            if (Math.abs(heading - headingCheck) > errorMargin) {
                BaseLogger.logDebug(String.format(Locale.ENGLISH, "Possible invalid arrow pointing %f degrees, when it should be pointing %f degrees.", heading, headingCheck));

                // The first candidate is the leg's own end, so it is always accepted. For example,
                // with an overall heading of 90 and a leg of 45, waypoints at 45 and 45.5 are
                // accepted and one at 60 stops the search, leaving the arrow at 45.5.
                for (int j=i+1; j<waypoints.size(); j++) {
                    Waypoint possibleEnd = waypoints.get(j);

                    float headingCheck2 = MapUtil.headingBetweenPoints(start.getLocation(), possibleEnd.getLocation());
                    BaseLogger.logDebug(String.format(Locale.ENGLISH, "Checking new possible endpoint %s, which has a heading of %f degrees.", possibleEnd.getId(), headingCheck2));

                    if (Math.abs(headingCheck - headingCheck2) <= errorMargin) {
                        BaseLogger.logDebug(String.format(Locale.ENGLISH, "Changing endpoint from %s to %s.", wpEnd.getId(), possibleEnd.getId()));
                        wpEnd = possibleEnd;
                        heading = headingCheck2;
                    } else {
                        break;
                    }
                }
            }
            break;
        }

        // The distance is scaled by FEET_PER_METER before it is compared with the options
        // threshold. The chosen offset is then divided by the same factor back to the distance's
        // own unit. A short span d gives an offset of d/2, putting the arrow midway; otherwise the
        // offset comes out as exactly 1 unit past the start.
        double distance = MapUtil.distanceBetweenPoints(wpStart.getLocation(), wpEnd.getLocation()) * Constants.FEET_PER_METER;
        double offset = 0;
        if (distance < seg.getOptions().getMinDistanceForImportantTurns()) {
            offset = distance / 2;
        } else {
            offset = Constants.FEET_PER_METER;
        }
        offset = offset / Constants.FEET_PER_METER;

        // The center sits offset along the heading from the start. The tip and the two side
        // corners lie arrowSideLength from the center, straight ahead and at plus and minus 90
        // degrees, so the back edge of the triangle passes through the center.
        LatLng arrowCenter = MapUtil.locationWithOffset(wpStart.getLocation(), heading, offset);
        float arrowSideLength = (styledArrowSize != null) ? styledArrowSize : 1.5F;
        LatLng arrowTip = MapUtil.locationWithOffset(arrowCenter, heading, arrowSideLength);
        LatLng arrowRightTip = MapUtil.locationWithOffset(arrowCenter, heading + 90, arrowSideLength);
        LatLng arrowLeftTip = MapUtil.locationWithOffset(arrowCenter, heading - 90, arrowSideLength);
        // A single ring is closed by repeating the tip last, as GeoJSON polygons require.
        List<List<Point>> coords = Arrays.asList(
                Arrays.asList(
                        Point.fromLngLat(arrowTip.longitude, arrowTip.latitude),
                        Point.fromLngLat(arrowRightTip.longitude, arrowRightTip.latitude),
                        Point.fromLngLat(arrowLeftTip.longitude, arrowLeftTip.latitude),
                        Point.fromLngLat(arrowTip.longitude, arrowTip.latitude)
                )
        );

        Feature arrow = Feature.fromGeometry(Polygon.fromLngLats(coords));
        arrow.addStringProperty(FLOOR_ID_KEY, seg.getFloorId());
        arrow.addStringProperty(PATH_TYPE_KEY, PATH_TYPE_ARROW);
        arrow.addNumberProperty(ARROW_HEADING_KEY, heading);
        return arrow;
    }

    /**
     * One GeoJSON source feeds three layers named prefix, prefix_arrows and prefix_arrow_outlines,
     * added to the top of the style in that order.
     */
    public static List<Layer> createWaypathLayerWithShapes(NativeInterface nativeInterface, List<Feature> shapes, String sourceId, String layerPrefix, int pathColor, float pathAlpha, float pathWidthMinStop, float pathWidthMaxStop, int arrowFillColor, int arrowStrokeColor, float arrowAlpha, float arrowStrokeWidthMinStop, float arrowStrokeWidthMaxStop) {
        // The source has to be in the style before the layers that read from it are added.
        GeoJsonSource source = nativeInterface.createGeojsonSource(sourceId, FeatureCollection.fromFeatures(shapes));
        MapLibreMap mapboxMap = nativeInterface.getMapboxMap();
        mapboxMap.getStyle().addSource(source);

        String baseLayerId = layerPrefix;
        String arrowFillLayerId = String.format(Locale.ENGLISH, "%s_arrows", layerPrefix);
        String arrowOutlinesLayerId = String.format(Locale.ENGLISH, "%s_arrow_outlines", layerPrefix);

        LineLayer baseLayer = nativeInterface.createLineLayer(baseLayerId, sourceId);
        baseLayer.setSourceLayer(sourceId);
        baseLayer.setProperties(
                PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                PropertyFactory.lineColor(pathColor),
                PropertyFactory.lineOpacity(pathAlpha)
        );
        // Each filter matches one path_type value, splitting the one source into base lines, arrow
        // polygons and arrow outlines.
        baseLayer.setFilter(eq(get(PATH_TYPE_KEY), PATH_TYPE_BASE));

        FillLayer arrowFillLayer = nativeInterface.createFillLayer(arrowFillLayerId, sourceId);
        arrowFillLayer.setSourceLayer(sourceId);
        arrowFillLayer.setProperties(
                PropertyFactory.fillColor(arrowFillColor),
                PropertyFactory.fillOpacity(arrowAlpha)
        );
        arrowFillLayer.setFilter(eq(get(PATH_TYPE_KEY), PATH_TYPE_ARROW));

        LineLayer arrowOutlinesLayer = nativeInterface.createLineLayer(arrowOutlinesLayerId, sourceId);
        arrowOutlinesLayer.setSourceLayer(sourceId);
        // The outline shares arrowAlpha with the fill, so both parts of an arrow fade together.
        arrowOutlinesLayer.setProperties(
                PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                PropertyFactory.lineColor(arrowStrokeColor),
                PropertyFactory.lineOpacity(arrowAlpha)
        );
        arrowOutlinesLayer.setFilter(eq(get(PATH_TYPE_KEY), PATH_TYPE_ARROW_OUTLINE));

        // The width grows linearly with zoom between the two style stops and holds the nearer
        // stop's value outside them. Halfway between the stops, the width is the average of
        // pathWidthMinStop and pathWidthMaxStop.
        Expression lineWidthExpression = Expression.interpolate(Expression.linear(), Expression.zoom(),
                Expression.stop(VMVenueStyleConstants.kDefaultStyleWayfindingPathMinZoom, pathWidthMinStop),
                Expression.stop(VMVenueStyleConstants.kDefaultStyleWayfindingPathMaxZoom, pathWidthMaxStop));
        baseLayer.setProperties(
                PropertyFactory.lineWidth(lineWidthExpression)
        );

        Expression arrowOutlineWidthExpression = Expression.interpolate(Expression.linear(), Expression.zoom(),
                Expression.stop(VMVenueStyleConstants.kDefaultStyleWayfindingPathArrowOutlineMinZoom, arrowStrokeWidthMinStop),
                Expression.stop(VMVenueStyleConstants.kDefaultStyleWayfindingPathArrowOutlineMaxZoom, arrowStrokeWidthMaxStop));
        arrowOutlinesLayer.setProperties(
                PropertyFactory.lineWidth(arrowOutlineWidthExpression)
        );

        // Each addLayer puts the layer on top, so outlines draw above the arrow fill, which draws
        // above the base path.
        mapboxMap.getStyle().addLayer(baseLayer);
        mapboxMap.getStyle().addLayer(arrowFillLayer);
        mapboxMap.getStyle().addLayer(arrowOutlinesLayer);
        return Arrays.asList(baseLayer, arrowFillLayer, arrowOutlinesLayer);
    }


}
