/*
 * Draws a walking route on a vector map: start and end markers, floor-change markers rendered from
 * an inflated view into bitmaps, and each walking segment as a line, an arrow and an arrow outline
 * in a GeoJSON source named "waypath". setWaypathAndDirections clears the previous route and
 * rebuilds it. togglePathForFloors limits what is shown to the given floors by adding and removing
 * markers and by setting floor_id and path_type filters on the style layers. onSegmentSelected
 * draws the chosen segment into a second source, "active_waypath", adds that segment's landmarks
 * and can turn the camera. Web map interfaces draw the route themselves, so the vector work is
 * skipped for them. On a native map the sources and layers are created once and afterwards only
 * their data is replaced; setWaypathAndDirections must run before the first onSegmentSelected so
 * the active layers can be stacked above the base ones.
 */
package com.fenterio.vmms.android.ui.wayfinding;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenterio.vmms.android.R;
import com.fenterio.vmms.android.annotations.FloorChangePointAnnotation;
import com.fenterio.vmms.android.annotations.LandmarkAnnotation;
import com.fenterio.vmms.android.annotations.PointAnnotation;
import com.fenterio.vmms.android.annotations.Polyline;
import com.fenterio.vmms.android.internal.ui.rendering.NativeInterface;
import com.fenterio.vmms.android.internal.ui.rendering.WebMapInterface;
import com.fenterio.vmms.android.internal.util.MapboxUtil;
import com.fenterio.vmms.android.internal.util.VectorWalkingPathOverlayUtil;
import com.fenterio.vmms.android.model.Styling.VMVenueStyleConstants;
import com.fenterio.vmms.android.model.Styling.VenueWayfindingStyle;
import com.fenterio.vmms.android.ui.MapView;
import com.fenterio.vmms.util.MapUtil;
import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.vmd.model.MapBuildingFloor;
import com.fenterio.vmms.vmd.model.MapOutdoorBuildingFloor;
import com.fenterio.vmms.wayfinding.model.MapDirectionStep;
import com.fenterio.vmms.wayfinding.model.MapDirectionStepList;
import com.fenterio.vmms.wayfinding.model.Waypath;
import com.fenterio.vmms.wayfinding.model.WaypathFloorChangeSegment;
import com.fenterio.vmms.wayfinding.model.WaypathSegment;
import com.fenterio.vmms.wayfinding.model.Waypoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.maplibre.android.annotations.IconFactory;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.Point;

public class VectorWalkingPathOverlay extends BaseWalkingPathOverlay {

    /**
     * Label on the marker placed where a walking segment ends and a floor change begins; the
     * bitmap shows it above the name of the floor being reached.
     */
    protected static final String DEFAULT_CONTINUE_TO_NEXT_FLOOR_TEXT = "Continue to:";
    /**
     * Label on the marker placed where a floor change arrives; the bitmap shows it above the name
     * of the floor the floor change started from.
     */
    protected static final String DEFAULT_GO_TO_PREVIOUS_FLOOR_TEXT = "Previously:";

    /**
     * The view supplies the style, the delegate that may provide custom marker images, and the map
     * interface.
     */
    private MapView map;

    // Vector map rendering components.
    private GeoJsonSource waypathSource;
    /**
     * Source for the highlighted segment; it stays null until the first onSegmentSelected call on
     * a native map creates it.
     */
    private GeoJsonSource activeWaypathSource;
    /**
     * The base route layers are set together when the "waypath" source is first created, so code
     * that checks only waypathBaseStyleLayer for null then uses the arrow layers as well.
     */
    private LineLayer waypathBaseStyleLayer;
    private FillLayer waypathArrowStyleLayer;
    private LineLayer waypathArrowOutlinesStyleLayer;
    /**
     * The highlighted-segment layers are set together when "active_waypath" is created, and
     * reorderLayersUnder keeps them directly above the base route layers.
     */
    private LineLayer activeWaypathBaseStyleLayer;
    private FillLayer activeWaypathArrowStyleLayer;
    private LineLayer activeWaypathArrowOutlinesStyleLayer;

    /**
     * Returns the live list rather than a copy, so callers that add or remove items change what
     * togglePathForFloors shows and what removeMarkersAndPaths clears.
     */
    public List<PointAnnotation> getCurrentMarkers() {
        return currentMarkers;
    }

    /**
     * Polylines shown or hidden per floor in togglePathForFloors; any entry without a floor id is
     * removed from the map.
     */
    private List<Polyline> currentPaths;
    /**
     * Holds the start, end and floor-change markers; landmark markers are tracked separately in
     * getCurrentStepLandmarks.
     */
    private List<PointAnnotation> currentMarkers;

    /**
     * Set only for native maps; it stays null otherwise.
     */
    private IconFactory iconFactory;


    /**
     * An icon factory is only created when the map uses a NativeInterface. The venue is taken from
     * the map view, so the view should be set up first.
     */
    public VectorWalkingPathOverlay(MapView map) {
        this.map = map;
        mapInterface = map.getMapInterface();
        setMap(map.getMap());
        // Both lists start empty so that removeMarkersAndPaths and the toggle methods can run
        // before any route is set.
        currentMarkers = new ArrayList<>();
        currentPaths = new ArrayList<>();
        if(this.mapInterface instanceof NativeInterface) {
            this.iconFactory = ((NativeInterface)this.mapInterface).createIconFactory();
        }
    }

    @Override
    public void loadPathData() {

        // Rebuilds the whole overlay from the waypath and directions already stored in this
        // overlay, wrapping the steps so they pass through the same entry point as new data.
        setWaypathAndDirections(getWaypath(),
                new MapDirectionStepList(getDirections()));

    }

    /**
     * Remove the path, marker, and landmark annotations from the map view.
     */
    @Override
    public void removeMarkersAndPaths() {

        // Remove any path segments that are currently drawn on the map.
        togglePathForFloor(null, null);

        // Clear the current annotations.

        this.currentMarkers.clear();
        // The native sources and layers are kept and only emptied below, so the stored layer
        // references and their filters stay valid for the next route.
        this.currentPaths.clear();

        if(this.mapInterface instanceof WebMapInterface) {
            ((WebMapInterface)this.mapInterface).removeWayfindingMarkersAndPaths();
        } else {
            // Reset the vector path sources.
            if(waypathSource != null) {
                // Replacing the data with an empty collection hides the route without removing the
                // source, which lets the next setWaypathAndDirections take its update branch.
                waypathSource.setGeoJson(FeatureCollection.fromFeatures(new ArrayList<Feature>()));
            }
            if(activeWaypathSource != null) {
                activeWaypathSource.setGeoJson(FeatureCollection.fromFeatures(new ArrayList<Feature>()));
            }
        }
    }

    /**
     * Set the overlay data source. This will cause the map to add annotations
     * representing the starting waypoint, ending waypoint, and floor changes
     * along the path.
     * @param waypath the Waypath object to render
     * @param stepList a wrapper around the directional description of the waypath
     */
    @Override
    public void setWaypathAndDirections(Waypath waypath, MapDirectionStepList stepList) {
        // Clearing first means that even when the early returns below are taken, nothing from the
        // previous route stays on the map.
        removeMarkersAndPaths();

        // The new waypath and steps are stored before the checks, so a later loadPathData call
        // works on this data.
        this.setWaypath(waypath);
        this.setDirections(stepList.getSteps());

        // A null waypath or an empty step list leaves the map cleared with no markers.
        if(getWaypath() == null) {
            BaseLogger.logInfo("Nothing to do - no waypath to draw");
            return;
        } else if(getDirections() == null || getDirections().isEmpty()) {
            BaseLogger.logInfo("Nothing to do - no directions for waypath");
            return;
        }

        // The interface receives the steps before any markers are added for them.
        mapInterface.setWayfindingDirections(getDirections());
        // Add start and end markers.
        PointAnnotation startMarker = createMarkerForWaypoint(this.getStartingWaypoint(), true);
        // createMarkerForWaypoint also appends each marker to currentMarkers, so start and end
        // markers are shown and hidden per floor along with the floor-change markers.
        mapInterface.addMarkerForWaypoint(startMarker, this.getStartingWaypoint(), true);
        PointAnnotation endMarker = createMarkerForWaypoint(this.getEndingWaypoint(), false);
        mapInterface.addMarkerForWaypoint(endMarker, this.getEndingWaypoint(), false);

        // Web maps draw the path themselves.
        if(this.mapInterface instanceof WebMapInterface) {
            // On a web map only the directions and the start and end markers are handed over; no
            // features or floor-change markers are built here.
            return;
        }
        List<MapDirectionStep> directions = this.getDirections();

        List<Feature> waypathFeatures = new ArrayList<>();
        // The style may be absent; every style value used below then falls back to a
        // VMVenueStyleConstants default.
        VenueWayfindingStyle wfStyle = null;
        if(this.map.getStyle() != null) {
            wfStyle = this.map.getStyle().getWayfindingStyle();
        }

        // Each step yields either one arrival marker, if it is a floor change, or three route
        // features plus an optional departure marker, if it is a walking segment. Steps with no
        // segment add nothing.
        for(int i = 0; i < directions.size(); i++) {

            MapDirectionStep step = directions.get(i);
            WaypathSegment segment = step.getSegment();
            if(segment != null) {

                // Branch for the arrival side of a floor change: the marker sits at the floor
                // change's last waypoint, where the walker comes out.
                if(segment instanceof WaypathFloorChangeSegment) {
                    // Determine if this is an elevator.
                    WaypathFloorChangeSegment floorChangeSegment = (WaypathFloorChangeSegment)segment;

                    FloorChangePointAnnotation nextFloorElevatorMarker = new FloorChangePointAnnotation();
                    // The marker's waypoint is the floor change's last waypoint; its id and
                    // position both come from this waypoint.
                    nextFloorElevatorMarker.setWaypoint(segment.getLastWaypoint());

                    // Use the previous segment, if there is one.
                    WaypathSegment previousSegment = segment;
                    // At the first step there is no previous step, so the marker keeps the
                    // floor-change segment itself.
                    if(i > 0) {
                        previousSegment = directions.get(i - 1).getSegment();
                    }

                    boolean isElevator = floorChangeSegment.getLastWaypoint().isElevator();
                    // The prefix is "start" when the segment's floor equals its starting floor,
                    // otherwise "end". For example, a waypoint with id "E2" gives "end_E2" when
                    // the floors differ.
                    int floorOrdinal =
                        segment.getFloor() ==
                                ((WaypathFloorChangeSegment) segment).getStartingFloor() ? 0 : 1;
                    String elevatorId = floorOrdinal == 0 ? "start" : "end";
                    elevatorId += "_" + nextFloorElevatorMarker.getWaypoint().getId();
                    nextFloorElevatorMarker.setId(elevatorId);

                    nextFloorElevatorMarker.setSegment(previousSegment);
                    nextFloorElevatorMarker.setFloorNumber(segment.getFloor());
                    nextFloorElevatorMarker.setFloorId(segment.getFloorId());
                    nextFloorElevatorMarker.setPosition(segment.getLastWaypoint().getLocation());
                    // Stores the index of the step before this one; for a floor change at step 3
                    // that is 2, and at step 0 it is -1.
                    nextFloorElevatorMarker.setUserData(i - 1);

                    // Check to see if the client has provided a custom image for this floor change.
                    Bitmap markerImage = map.getDelegate().imageForFloorChangeAnnotation(nextFloorElevatorMarker);
                    if(markerImage == null) {
                        // With no delegate image, the default bitmap reads "Previously:" and the
                        // name of the floor of the segment's first waypoint, which is the floor
                        // being left.
                        markerImage = getFloorChangeBitmap(DEFAULT_GO_TO_PREVIOUS_FLOOR_TEXT, segment.getWaypoints().get(0).getMapFloor().getName(), isElevator);
                    }
                    nextFloorElevatorMarker.setBitmapIcon(markerImage);

                    // Added only to the list; the marker reaches the map when togglePathForFloors
                    // is called with its floor.
                    currentMarkers.add(nextFloorElevatorMarker);
                }
                else {
                    // Construct the waypath for this segment.
                    List<Point> waypathPoints = new ArrayList<>();
                    // GeoJSON positions take longitude first, so each location is swapped from its
                    // latitude/longitude order.
                    for(Waypoint w : segment.getWaypoints()) {
                        waypathPoints.add(Point.fromLngLat(w.getLocation().longitude, w.getLocation().latitude));
                    }
                    // Each non-floor-change segment contributes three features: the path line, an
                    // arrow and the arrow's outline.
                    Feature waypathLine = Feature.fromGeometry(LineString.fromLngLats(waypathPoints));

                    // Set the floor id and the path type. This allows the UI to render the current segment of the
                    // path differently.
                    waypathLine.addStringProperty("floor_id", segment.getFloorId());
                    // The layer filters match the exact strings "waypath-base", "waypath-arrow"
                    // and "waypath-arrow-outline" together with floor_id. The features placed in
                    // the source have to carry these properties to be drawn.
                    waypathLine.addStringProperty("path_type", "waypath-base");

                    // Add the line feature for the waypath to the list.
                    waypathFeatures.add(waypathLine);

                    // Create an arrow shape along the same line and add it to the list.
                    Feature arrow = VectorWalkingPathOverlayUtil.createArrowForSegment(segment, wfStyle != null ? wfStyle.getPathArrowSize() : null);
                    // The arrow size comes from the style when one is present; otherwise null is
                    // passed to the util.
                    waypathFeatures.add(arrow);

                    // Create a feature for the outlines of the arrows.
                    Feature arrowOutline = VectorWalkingPathOverlayUtil.createOutlineForArrow(arrow);
                    // The outline is built from the arrow feature, so it always follows the
                    // arrow's shape.
                    waypathFeatures.add(arrowOutline);

                    // Check for a floor transition following this segment.
                    if(i < directions.size() - 1 && directions.get(i + 1).getSegment() instanceof WaypathFloorChangeSegment) {
                        // Determine requirements for this segment.
                        FloorChangePointAnnotation nextFloorElevatorMarker = new FloorChangePointAnnotation();
                        // The departure marker is anchored to this walking segment's last
                        // waypoint, not to a waypoint of the floor change.
                        nextFloorElevatorMarker.setWaypoint(segment.getLastWaypoint());

                        // Set the next floor.
                        WaypathSegment nextSegment =
                                directions.get(i + 1).getSegment();

                        // The elevator or stair icon is decided by the floor change's last
                        // waypoint.
                        boolean isElevator = nextSegment.getLastWaypoint().isElevator();
                        // This compares the walking segment's floor with the floor change's
                        // starting floor. When they match, which is the usual departure case, the
                        // id becomes "start_" followed by the waypoint id.
                        int floorOrdinal =
                            segment.getFloor() == ((WaypathFloorChangeSegment)directions.get(i + 1).getSegment()).getStartingFloor() ? 0 : 1;
                        String elevatorId = floorOrdinal == 0 ? "start" : "end";
                        elevatorId += "_" + nextFloorElevatorMarker.getWaypoint().getId();
                        nextFloorElevatorMarker.setId(elevatorId);

                        // Unlike the arrival marker, this marker points at the upcoming
                        // floor-change segment, while its floor, floor id and position stay those
                        // of the current walking segment.
                        nextFloorElevatorMarker.setSegment(nextSegment);
                        nextFloorElevatorMarker.setFloorNumber(segment.getFloor());
                        nextFloorElevatorMarker.setFloorId(segment.getFloorId());
                        nextFloorElevatorMarker.setPosition(segment.getLastWaypoint().getLocation());
                        // Stores the index of the step after the floor change; for a walking step
                        // at 4 followed by a floor change at 5, the value is 6.
                        nextFloorElevatorMarker.setUserData(i + 2);

                        // Check to see if the client has provided a custom image for this floor change.
                        Bitmap markerImage = map.getDelegate().imageForFloorChangeAnnotation(nextFloorElevatorMarker);
                        if(markerImage == null) {
                            // The default bitmap reads "Continue to:" and the name of the floor
                            // where the floor change ends.
                            markerImage = getFloorChangeBitmap(DEFAULT_CONTINUE_TO_NEXT_FLOOR_TEXT, nextSegment.getLastWaypoint().getMapFloor().getName(), isElevator);
                        }
                        nextFloorElevatorMarker.setBitmapIcon(markerImage);

                        currentMarkers.add(nextFloorElevatorMarker);
                    }

                }
            }
        }

        // Add the waypath data to the map.
        String wpSourceId = "waypath";

        // Only native maps get vector layers; any other non-web interface just logs a warning.
        if(this.mapInterface instanceof NativeInterface) {
            MapLibreMap mapboxMap = ((NativeInterface)this.mapInterface).getMapboxMap();
            // If the source already exists in the style, it was created by an earlier call on this
            // overlay, and waypathSource was stored then. Only the data is replaced, and the
            // existing layers and filters stay in place.
            Source existingWaypathSource = mapboxMap.getStyle().getSource(wpSourceId);
            if(existingWaypathSource != null) {
                // It looks like another path is already being drawn on the map. Just update the data for the existing path sources.
                waypathSource.setGeoJson(FeatureCollection.fromFeatures(waypathFeatures));
            } else {
                // This is the first path ever being drawn. Initialize the waypath sources and layers.
                BaseLogger.logInfo(String.format(Locale.ENGLISH, "Creating waypath source with %d features", waypathFeatures.size()));

                // Layer ids are derived from this base id inside the util.
                String baseLayerId = "waypath_base";

                float defaultPathAlpha                = VMVenueStyleConstants.kDefaultStyleWayfindingPathAlpha;
                float defaultPathMinStrokeWidth       = VMVenueStyleConstants.kDefaultStyleWayfindingPathMinStrokeWidth;
                float defaultPathMaxStrokeWidth       = VMVenueStyleConstants.kDefaultStyleWayfindingPathMaxStrokeWidth;
                float defaultArrowOutlineMinStrokeWidth = VMVenueStyleConstants.kDefaultStyleWayfindingPathArrowOutlineMinStrokeWidth;
                float defaultArrowOutlineMaxStrokeWidth = VMVenueStyleConstants.kDefaultStyleWayfindingPathArrowOutlineMaxStrokeWidth;
                int defaultPathStrokeColor             = VMVenueStyleConstants.kDefaultStyleWayfindingPathStrokeColor;
                int defaultPathArrowColor              = VMVenueStyleConstants.kDefaultStyleWayfindingPathArrowFillColor;
                int defaultPathArrowOutlineColor       = VMVenueStyleConstants.kDefaultStyleWayfindingPathArrowOutlineColor;

                // Each style value takes precedence when both the style and that value are
                // non-null. The arrow alpha argument reuses the path stroke alpha, and the arrow
                // outline widths always come from the defaults.
                List<Layer> waypathLayers = VectorWalkingPathOverlayUtil.createWaypathLayerWithShapes(
                        (NativeInterface)mapInterface,
                        waypathFeatures,
                        wpSourceId,
                        baseLayerId,
                        wfStyle != null && wfStyle.getPathStrokeColor() != null ? wfStyle.getPathStrokeColor() : defaultPathStrokeColor,
                        wfStyle != null && wfStyle.getPathStrokeAlpha() != null ? wfStyle.getPathStrokeAlpha() : defaultPathAlpha,
                        wfStyle != null && wfStyle.getPathStrokeMinWidth() != null ? wfStyle.getPathStrokeMinWidth() : defaultPathMinStrokeWidth,
                        wfStyle != null && wfStyle.getPathStrokeMaxWidth() != null ? wfStyle.getPathStrokeMaxWidth() : defaultPathMaxStrokeWidth,
                        wfStyle != null && wfStyle.getPathArrowFillColor() != null ? wfStyle.getPathArrowFillColor() : defaultPathArrowColor,
                        wfStyle != null && wfStyle.getPathArrowStrokeColor() != null ? wfStyle.getPathArrowStrokeColor() : defaultPathArrowOutlineColor,
                        wfStyle != null && wfStyle.getPathStrokeAlpha() != null ? wfStyle.getPathStrokeAlpha() : defaultPathAlpha,
                        defaultArrowOutlineMinStrokeWidth,
                        defaultArrowOutlineMaxStrokeWidth
                );
                // The util adds the source to the style, so the source is read back to keep a
                // reference for later data updates.
                waypathSource = (GeoJsonSource)mapboxMap.getStyle().getSource(wpSourceId);
                // The casts rely on the util returning the layers in this order: base line, arrow
                // fill, arrow outline.
                waypathBaseStyleLayer = (LineLayer)waypathLayers.get(0);
                waypathArrowStyleLayer = (FillLayer)waypathLayers.get(1);
                waypathArrowOutlinesStyleLayer = (LineLayer)waypathLayers.get(2);
            }
        } else {
            BaseLogger.logWarn("Wayfinding path drawing is currently unsupported.");
        }
    }

    @Override
    public void togglePathForFloors(List<MapBuildingFloor> indoorFloors,
                                    List<MapOutdoorBuildingFloor> outdoorFloors) {

        // Return immediately if we are displaying a web map.
        if(this.mapInterface instanceof WebMapInterface) { return; }

        // Indoor and outdoor floor ids are merged into one list; a null list adds no ids, and with
        // both null nothing stays visible.
        List<String> floorIds = new ArrayList<>();

        if(indoorFloors != null) {
            for(MapBuildingFloor indoorFloor : indoorFloors) {
                floorIds.add(indoorFloor.getId());
            }
        }
        if(outdoorFloors != null) {
            for(MapOutdoorBuildingFloor outdoorFloor : outdoorFloors) {
                floorIds.add(outdoorFloor.getId());
            }
        }

        BaseLogger.logInfo(String.format(Locale.ENGLISH, "Toggling waypath for floors %s", TextUtils.join(",", floorIds)));
        // Each polyline is added when its floor is in the list and removed otherwise; entries with
        // an empty floor id are removed and skipped.
        for(Polyline path : currentPaths) {
            if(TextUtils.isEmpty(path.getFloorId())) {
                BaseLogger.logWarn("VMPolyline path is missing floorId.");
                mapInterface.removePolyline(path);
                continue;
            }
            if(floorIds.contains(path.getFloorId())) {
                mapInterface.addPolyline(path);
            } else {
                mapInterface.removePolyline(path);
            }
        }

        // Markers follow the same rule as polylines.
        for(PointAnnotation marker : getCurrentMarkers()) {
            if(TextUtils.isEmpty(marker.getFloorId())) {
                BaseLogger.logWarn(String.format(Locale.ENGLISH, "VMPointAnnotation with title %s is missing floorId.", marker.getId()));
                mapInterface.removeMarker(marker);
                continue;
            }
            if(floorIds.contains(marker.getFloorId())) {
                // The symbol a marker already has goes first, so it is drawn once.
                mapInterface.removeMarker(marker);
                mapInterface.addMarker(marker);
            } else {
                mapInterface.removeMarker(marker);
            }
        }

        // Landmarks of the selected step are always removed when floors change, whichever floor
        // they are on; they return only through another onSegmentSelected call.
        for(LandmarkAnnotation landmarkOverlay : getCurrentStepLandmarks()) {
            mapInterface.removeMarker(landmarkOverlay);
        }
        getCurrentStepLandmarks().clear();


        // MapboxUtil.in takes an array, so the list is converted once and shared by all six
        // filters.
        String[] filterIdsArray = floorIds.toArray(new String[floorIds.size()]);

        // Set the filters for each of the waypath layers.
        if(this.waypathBaseStyleLayer != null) {
            BaseLogger.logDebug(String.format(Locale.ENGLISH, "Setting waypathBaseStyleLayer filter: %s = %s AND %s IN %s", "path_type", "waypath-base", "floor_id", TextUtils.join(",", floorIds)));
            // Each filter requires both the exact path_type of its layer and a floor_id in the
            // list. An empty list therefore hides the layer entirely.
            this.waypathBaseStyleLayer.setFilter(Expression.all(
                    Expression.eq(Expression.get("path_type"), Expression.literal("waypath-base")),
                    MapboxUtil.in("floor_id", filterIdsArray)
            ));
            this.waypathArrowStyleLayer.setFilter(Expression.all(
                    Expression.eq(Expression.get("path_type"), Expression.literal("waypath-arrow")),
                    MapboxUtil.in("floor_id", filterIdsArray)
            ));

            this.waypathArrowOutlinesStyleLayer.setFilter(Expression.all(
                    Expression.eq(Expression.get("path_type"), Expression.literal("waypath-arrow-outline")),
                    MapboxUtil.in("floor_id", filterIdsArray)
            ));
        }
        // The active layers get the same filters, so a highlighted segment on a hidden floor
        // disappears too.
        if(this.activeWaypathBaseStyleLayer != null) {
            BaseLogger.logDebug(String.format(Locale.ENGLISH, "Setting activeWaypathBaseStyleLayer filter: %s = %s AND %s IN %s", "path_type", "waypath-base", "floor_id", TextUtils.join(",", floorIds)));

            this.activeWaypathBaseStyleLayer.setFilter(Expression.all(
                    Expression.eq(Expression.get("path_type"), Expression.literal("waypath-base")),
                    MapboxUtil.in("floor_id", filterIdsArray)
            ));
            this.activeWaypathArrowStyleLayer.setFilter(Expression.all(
                    Expression.eq(Expression.get("path_type"), Expression.literal("waypath-arrow")),
                    MapboxUtil.in("floor_id", filterIdsArray)
            ));

            this.activeWaypathArrowOutlinesStyleLayer.setFilter(Expression.all(
                    Expression.eq(Expression.get("path_type"), Expression.literal("waypath-arrow-outline")),
                    MapboxUtil.in("floor_id", filterIdsArray)
            ));
        }

        // Filter changes do not move layers; reordering places both routes under the lowest symbol
        // layer.
        if(this.mapInterface instanceof NativeInterface) {
            // Fix the z-ordering of both waypaths to ensure they appear below all labels.
            // Get the lowest symbol layer in the hierarchy.
            Layer symbolLayer = ((NativeInterface)this.mapInterface).findLowestSymbolLayer();
            BaseLogger.logInfo(String.format(Locale.ENGLISH, "Reording by id: %s", symbolLayer.getId()));
            reorderLayersUnder(symbolLayer.getId());
        }

    }

    @Override
    public void togglePathForFloor(MapBuildingFloor indoorFloor, MapOutdoorBuildingFloor outdoorFloor) {
        List<MapBuildingFloor> indoorFloors;
        // Arrays.asList gives a one-element list; a null floor becomes a null list, and
        // togglePathForFloors reads that as no ids.
        if(indoorFloor != null) { indoorFloors = Arrays.asList(indoorFloor); } else { indoorFloors = null; }
        List<MapOutdoorBuildingFloor> outdoorFloors;
        if(outdoorFloor != null) { outdoorFloors = Arrays.asList(outdoorFloor); } else { outdoorFloors = null; }
        togglePathForFloors(indoorFloors, outdoorFloors);
    }

    @Override
    public void onSegmentSelected(WaypathSegment segment, boolean adjustsCamera) {

        // Return immediately if the selected step should not be highlighted.
        if(!getHighlightSelectedStep()) { return; }

        // Remove the landmarks of the previously selected segment from the map.
        for(LandmarkAnnotation landmarkOverlay : getCurrentStepLandmarks()) {
            mapInterface.removeMarker(landmarkOverlay);
        }
        // Old landmarks are removed before the floor-change check, so selecting a floor change
        // removes them and leaves the previous highlight in the "active_waypath" source.
        getCurrentStepLandmarks().clear();

        // Return after removing the previous overlays if this is a floor change.
        if(segment instanceof WaypathFloorChangeSegment) { return; }

        // Add the new landmarks to the map that belong to this segment.
        for(Waypoint waypoint : segment.getLandmarks()) {
            // The landmark marker is built from the first namesake waypoint: its position, id,
            // floor and the delegate's image lookup all use that waypoint.
            Waypoint firstNamesake = waypoint.getFirstNamesake();

            // Check to see if the client has provided a custom image for the landmark.
           Bitmap customLandmarkImage = getDelegate().imageForLandmark(firstNamesake);

           // Only landmarks with a client-supplied image get a marker.
           if(customLandmarkImage != null) {
               // Landmarks are added straight to the map, unlike the route markers, which wait for
               // a floor toggle.
               LandmarkAnnotation marker = new LandmarkAnnotation();

               marker.setPosition(firstNamesake.getLocation());
               marker.setId(firstNamesake.getId());
               marker.setWaypoint(firstNamesake);
               marker.setFloorId(firstNamesake.getMapFloor().getId());
               marker.setBitmapIcon(customLandmarkImage);
               getCurrentStepLandmarks().add(marker);
               mapInterface.addMarker(marker);
           }
        }

        VenueWayfindingStyle wfStyle = null;
        // Here the style is read from the map interface, while setWaypathAndDirections reads it
        // from the map view.
        if(mapInterface.getStyle() != null) {
            wfStyle = mapInterface.getStyle().getWayfindingStyle();
        }
        // Highlight the path for the selected segment.
        BaseLogger.logDebug(String.format(Locale.ENGLISH, "Number of turns for active segment: %d", segment.getDirections().size()));

        List<Feature> waypathFeatures = new ArrayList<>();

        // Create a path for this segment.
        List<Point> waypathPoints = new ArrayList<>(segment.getWaypointCount());
        for (Waypoint w : segment.getWaypoints()) {
            waypathPoints.add(
                    Point.fromLngLat(
                            w.getLocation().longitude,
                            w.getLocation().latitude
                    ));
        }

        // Create the waypath line for the new segment.
        Feature waypathLine = Feature.fromGeometry(LineString.fromLngLats(waypathPoints));
        // Same properties as the base route, so the same floor and type filters apply to the
        // highlighted features.
        waypathLine.addStringProperty("floor_id", segment.getFloorId());
        waypathLine.addStringProperty("path_type", "waypath-base");
        waypathFeatures.add(waypathLine);

        // The highlighted arrow size is read from its own style field, independent of the base
        // route arrow size.
        Feature arrow = VectorWalkingPathOverlayUtil.createArrowForSegment(segment, wfStyle != null ? wfStyle.getHighlightedPathArrowSize() : null);
        waypathFeatures.add(arrow);

        // Rotate the camera to align with the current map layout.
        Number heading = arrow.getNumberProperty("arrow_heading");
        // The camera turns only when the caller asks for it and the arrow carries a heading.
        if(heading != null && adjustsCamera) {
            BaseLogger.logDebug(String.format(Locale.ENGLISH, "Adjusting map to arrow heading of %f", heading.floatValue()));
            float camHeading = heading.floatValue();
            // On the first segment the heading is recomputed from the first two waypoints, so such
            // a segment needs at least two waypoints here.
            if(segment.isFirst()) {
                camHeading = MapUtil.headingBetweenPoints(
                        segment.getWaypoints().get(0).getLocation(),
                        segment.getWaypoints().get(1).getLocation()
                );
            }
            // The base class receives the segment together with the chosen heading.
            super.fixCameraToSegment(segment, camHeading);
        }

        // Create a feature for the outlines of the arrows.
        Feature arrowOutline = VectorWalkingPathOverlayUtil.createOutlineForArrow(arrow);
        waypathFeatures.add(arrowOutline);

        // A second source keeps the highlight separate, so selecting a segment never rewrites the
        // whole route.
        String wpSourceId = "active_waypath";
        if (this.mapInterface instanceof NativeInterface) {
            MapLibreMap mapboxMap = ((NativeInterface)mapInterface).getMapboxMap();
            Source existingWaypathSource = mapboxMap.getStyle().getSource(wpSourceId);
            // After the first selection only the data changes; activeWaypathSource was stored when
            // the source was created.
            if(existingWaypathSource != null) {
                // It looks like another path is already being drawn on the map. Just update the data for the existing path sources.
                activeWaypathSource.setGeoJson(FeatureCollection.fromFeatures(waypathFeatures));
            } else {
                // This is the first path ever being drawn. Initialize the waypath sources and layers.

                float defaultHighlightedPathAlpha                = VMVenueStyleConstants.kDefaultStyleWayfindingHighlightedPathAlpha;
                // These highlighted defaults apply whenever the style or a given field is null, as
                // in setWaypathAndDirections.
                float defaultHighlightedPathMinStrokeWidth       = VMVenueStyleConstants.kDefaultStyleWayfindingHighlightedPathMinStrokeWidth;
                float defaultHighlightedPathMaxStrokeWidth       = VMVenueStyleConstants.kDefaultStyleWayfindingHighlightedPathMaxStrokeWidth;
                float defaultHighlightedArrowOutlineMinStrokeWidth = VMVenueStyleConstants.kDefaultStyleWayfindingHighlightedPathArrowOutlineMinStrokeWidth;
                float defaultHighlightedArrowOutlineMaxStrokeWidth = VMVenueStyleConstants.kDefaultStyleWayfindingHighlightedPathArrowOutlineMaxStrokeWidth;
                int defaultHighlightedPathStrokeColor             = VMVenueStyleConstants.kDefaultStyleWayfindingHighlightedPathStrokeColor;
                int defaultHighlightedPathArrowColor              = VMVenueStyleConstants.kDefaultStyleWayfindingHighlightedPathArrowFillColor;
                int defaultHighlightedPathArrowOutlineColor       = VMVenueStyleConstants.kDefaultStyleWayfindingHighlightedPathArrowOutlineColor;

                // Add the new sources and waypath layers.
                String baseLayerId = "active_waypath";
                // Arguments follow the same order as for the base route, with the highlighted
                // style fields and defaults.
                List<Layer> waypathLayers = VectorWalkingPathOverlayUtil.createWaypathLayerWithShapes(
                        (NativeInterface)mapInterface,
                        waypathFeatures,
                        wpSourceId,
                        baseLayerId,
                        wfStyle != null && wfStyle.getHighlightedPathStrokeColor() != null ? wfStyle.getHighlightedPathStrokeColor() : defaultHighlightedPathStrokeColor,
                        wfStyle != null && wfStyle.getHighlightedPathStrokeAlpha() != null ? wfStyle.getHighlightedPathStrokeAlpha() : defaultHighlightedPathAlpha,
                        wfStyle != null && wfStyle.getHighlightedPathStrokeMinWidth() != null ? wfStyle.getHighlightedPathStrokeMinWidth() : defaultHighlightedPathMinStrokeWidth,
                        wfStyle != null && wfStyle.getHighlightedPathStrokeMaxWidth() != null ? wfStyle.getHighlightedPathStrokeMaxWidth() : defaultHighlightedPathMaxStrokeWidth,
                        wfStyle != null && wfStyle.getHighlightedPathArrowFillColor() != null ? wfStyle.getHighlightedPathArrowFillColor() : defaultHighlightedPathArrowColor,
                        wfStyle != null && wfStyle.getHighlightedPathArrowStrokeColor() != null ? wfStyle.getHighlightedPathArrowStrokeColor() : defaultHighlightedPathArrowOutlineColor,
                        wfStyle != null && wfStyle.getHighlightedPathStrokeAlpha() != null ? wfStyle.getHighlightedPathStrokeAlpha() : defaultHighlightedPathAlpha,
                        defaultHighlightedArrowOutlineMinStrokeWidth,
                        defaultHighlightedArrowOutlineMaxStrokeWidth
                );
                // The source is read back from the style, and the layers are cast assuming the
                // order base line, arrow fill, arrow outline.
                activeWaypathSource = (GeoJsonSource)mapboxMap.getStyle().getSource(wpSourceId);
                activeWaypathBaseStyleLayer = (LineLayer)waypathLayers.get(0);
                activeWaypathArrowStyleLayer = (FillLayer)waypathLayers.get(1);
                activeWaypathArrowOutlinesStyleLayer = (LineLayer)waypathLayers.get(2);

                // Reorder the new waypath layers.
                if(waypathArrowOutlinesStyleLayer != null) {
                    reorderLayersUnder(((NativeInterface)mapInterface).findLowestSymbolLayer().getId());
                } else {
                    BaseLogger.logWarn("Could not set active waypath style layer. This typically indicates you forgot to call setWaypathAndDirections() BEFORE calling onSegmentSelected()");
                }
            }
        }
    }

    @Override
    public void setStartingWaypoint(Waypoint startingWaypoint) {
        // After the base class stores the value, a marker is added for the new start; a null
        // waypoint adds nothing.
        super.setStartingWaypoint(startingWaypoint);
        if(this.getStartingWaypoint() != null) {
            PointAnnotation startMarker = createMarkerForWaypoint(this.getStartingWaypoint(), true);
            // The marker also goes into currentMarkers through createMarkerForWaypoint.
            mapInterface.addMarkerForWaypoint(startMarker, startingWaypoint, true);
        }
    }

    @Override
    public void setEndingWaypoint(Waypoint endingWaypoint) {
        // Same as the starting side, with the end image and the false flag.
        super.setEndingWaypoint(endingWaypoint);
        if(this.getEndingWaypoint() != null) {
            PointAnnotation endMarker = createMarkerForWaypoint(this.getEndingWaypoint(), false);
            mapInterface.addMarkerForWaypoint(endMarker, endingWaypoint, false);
        }
    }

    protected IconFactory createIconFactory() {
        // The factory is obtained from the map interface's context.
        return IconFactory.getInstance(mapInterface.getContext());
    }

    private void reorderLayersUnder(String layerId) {
        // Layers must be removed before they can be added again at a new position in the style.
        MapLibreMap mapboxMap = ((NativeInterface)this.mapInterface).getMapboxMap();
        LineLayer baseWaypathLayer = this.waypathBaseStyleLayer;
        // Returns before touching any layer when the base route has not been created yet.
        if(mapboxMap == null || baseWaypathLayer == null) {
            return;
        }
        mapboxMap.getStyle().removeLayer(baseWaypathLayer);
        mapboxMap.getStyle().removeLayer(waypathArrowStyleLayer);
        mapboxMap.getStyle().removeLayer(waypathArrowOutlinesStyleLayer);

        // The given layer is tried first and "com.mapbox.annotations.points" second; the first one
        // present in the style becomes the anchor.
        List<String> layerChoices = Arrays.asList(layerId, "com.mapbox.annotations.points");
        boolean placed = false;
        for(String id : layerChoices) {
            Layer layer = mapboxMap.getStyle().getLayer(id);
            if(layer != null) {
                mapboxMap.getStyle().addLayerBelow(baseWaypathLayer, layer.getId());
                placed = true;
                break;
            }
        }
        // With neither anchor present, the base line goes on top of every layer.
        if(!placed) {
            BaseLogger.logWarn(String.format(Locale.ENGLISH, "Could not find any of layers [%s] to insert path below. Adding layer to top of map instead.", TextUtils.join(",", layerChoices)));
            mapboxMap.getStyle().addLayer(baseWaypathLayer);
        }
        // Arrows sit above the base line and outlines above the arrows, so an outline is never
        // covered by its fill.
        mapboxMap.getStyle().addLayerAbove(waypathArrowStyleLayer, baseWaypathLayer.getId());
        mapboxMap.getStyle().addLayerAbove(waypathArrowOutlinesStyleLayer, waypathArrowStyleLayer.getId());

        // Reorder the active waypath layers as well (if they have been created).
        if(activeWaypathBaseStyleLayer != null) {
            mapboxMap.getStyle().removeLayer(activeWaypathBaseStyleLayer);
            mapboxMap.getStyle().removeLayer(activeWaypathArrowStyleLayer);
            mapboxMap.getStyle().removeLayer(activeWaypathArrowOutlinesStyleLayer);
            mapboxMap.getStyle().addLayerAbove(activeWaypathBaseStyleLayer, waypathArrowOutlinesStyleLayer.getId());
            mapboxMap.getStyle().addLayerAbove(activeWaypathArrowStyleLayer, activeWaypathBaseStyleLayer.getId());
            mapboxMap.getStyle().addLayerAbove(activeWaypathArrowOutlinesStyleLayer, activeWaypathArrowStyleLayer.getId());
        }
    }

    private PointAnnotation createMarkerForWaypoint(Waypoint targetWaypoint, boolean isStartingWaypoint) {
        // Only the start and end markers are built here; floor-change markers use
        // FloorChangePointAnnotation instead.
        PointAnnotation marker = new PointAnnotation();

        marker.setPosition(targetWaypoint.getLocation());
        marker.setFloorNumber(targetWaypoint.getMapFloor().getOrdinal());
        marker.setFloorId(targetWaypoint.getMapFloor().getId());
        // The marker id is the waypoint's name, not its id.
        marker.setId(targetWaypoint.getName());

        // Only native maps get a bitmap here; for others the marker carries only position, floor
        // and id.
        if(mapInterface instanceof NativeInterface) {
            // Check to see if the client has provided a custom image for end points at this location.
            Bitmap markerImage = map.getDelegate().imageForPointAnnotation(marker);

            // With no delegate image, the start or end drawable is decoded from the resources on
            // every call.
            if(markerImage == null) {
                if(isStartingWaypoint) {
                    markerImage = BitmapFactory.decodeResource(mapInterface.getContext().getResources(),
                            R.drawable.icon_wayfinding_start);
                } else {
                    markerImage = BitmapFactory.decodeResource(mapInterface.getContext().getResources(),
                            R.drawable.icon_wayfinding_end);
                }
            }

            // An empty floor id only logs a warning; the marker is still returned and tracked.
            // togglePathForFloors will later remove it rather than show it.
            if(targetWaypoint.getMapFloor().getId().isEmpty()) {
                BaseLogger.logWarn(String.format(Locale.ENGLISH, "Invalid floor id for waypoint %s", targetWaypoint.getDescription()));
            }
            marker.setBitmapIcon(markerImage);
        }

        // Every call appends the marker to the shared list, including calls from
        // setStartingWaypoint and setEndingWaypoint.
        getCurrentMarkers().add(marker);
        return marker;
    }

    private Bitmap getFloorChangeBitmap (String direction, String destination, boolean isElevator) {
        LayoutInflater inflater =
                (LayoutInflater) mapInterface.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the view is measured and drawn by hand below.
        final View customMarkerView = inflater.inflate(R.layout.view_floor_change, null);
        TextView directionView = customMarkerView.findViewById(R.id.tvFloorChangeDirection);
        TextView destinationView = customMarkerView.findViewById(R.id.tvNextFloor);
        ImageView floorChangeImageView = customMarkerView.findViewById(R.id.floor_change_icon);
        int floorChangeImgSrc = R.drawable.icon_elevator;
        // Elevator icon by default; any other floor change shows the stairwell icon.
        if (!isElevator) floorChangeImgSrc = R.drawable.icon_stairwell;
        floorChangeImageView.setImageDrawable(mapInterface.getContext().getDrawable(floorChangeImgSrc));
        directionView.setText(direction);
        destinationView.setText(destination);
        // Converts 55 dp to pixels for the display; at a density of 2.0 this gives 110 px, which
        // fixes the bitmap height.
        int floorChangeHeightDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, mapInterface.getContext().getResources().getDisplayMetrics());
        // View.MeasureSpec.UNSPECIFIED is 0, so the width is left unconstrained. The pixel height
        // is passed as a raw spec whose mode bits are zero, so it too is read in unspecified mode
        // with that value as its size.
        customMarkerView.measure(View.MeasureSpec.UNSPECIFIED, floorChangeHeightDP);
        // Layout then forces the height to the pixel value while the width follows the measured
        // content.
        customMarkerView.layout(0, 0, customMarkerView.getMeasuredWidth(), floorChangeHeightDP);

        customMarkerView.buildDrawingCache();
        // The bitmap matches the laid-out size, measured width by 55 dp in pixels, and ARGB_8888
        // keeps an alpha channel.
        Bitmap returnedBitmap = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(), floorChangeHeightDP,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        //before drawing, set the background to transparent
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
        // The background drawable is drawn first when the view has one, and the view itself is
        // drawn over it.
        Drawable drawable = customMarkerView.getBackground();
        if (drawable != null)
            drawable.draw(canvas);
        customMarkerView.draw(canvas);
        return returnedBitmap;
    }
}
