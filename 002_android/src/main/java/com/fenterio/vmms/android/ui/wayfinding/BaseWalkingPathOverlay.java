package com.fenterio.vmms.android.ui.wayfinding;

import androidx.annotation.NonNull;

import com.fenterio.vmms.android.annotations.DebugPolyline;
import com.fenterio.vmms.android.annotations.LandmarkAnnotation;
import com.fenterio.vmms.android.annotations.Polyline;
import com.fenterio.vmms.android.annotations.WaypointAnnotation;
import com.fenterio.vmms.android.interfaces.WalkingPathOverlayDelegate;
import com.fenterio.vmms.android.internal.ui.rendering.MapRenderInterface;
import com.fenterio.vmms.util.WalkingPathOverlayUtil;
import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.vmd.model.BaseMapBuildingFloor;
import com.fenterio.vmms.vmd.model.Map;
import com.fenterio.vmms.vmd.model.MapBuildingFloor;
import com.fenterio.vmms.vmd.model.MapOutdoorBuildingFloor;
import com.fenterio.vmms.vmd.model.MapUnit;
import com.fenterio.vmms.wayfinding.model.LatLng;
import com.fenterio.vmms.wayfinding.model.LatLngBounds;
import com.fenterio.vmms.wayfinding.model.MapDirectionStep;
import com.fenterio.vmms.wayfinding.model.MapDirectionStepList;
import com.fenterio.vmms.wayfinding.model.Waypath;
import com.fenterio.vmms.wayfinding.model.WaypathSegment;
import com.fenterio.vmms.wayfinding.model.Waypoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Base overlay that draws the wayfinding path and handles selecting start and end waypoints.
 */
public abstract class BaseWalkingPathOverlay {

    // Debugging overlay ids
    protected static final String MAPBOX_POINTS_LAYER = "com.mapbox.annotations.points";

    /**
     * Must be set before any camera or debug-drawing method runs; they use it without a null
     * check.
     */
    protected MapRenderInterface mapInterface;

    //  Starting point
    private Waypoint startingWaypoint = null;

    // Ending point
    private Waypoint endingWaypoint = null;

    // Should we display all waypoints or just the ones on the path
    private Boolean displayAllWaypoints = false;

    // Whether or not the user is able to select a starting point for wayfinding
    private Boolean isSelectingPoints = false;

    // Whether the selected step should be highlighted
    private Boolean highlightSelectedStep = false;

    //  The entire map
    private Map map;

    //  The current floor that we want to display/draw the step to
    private MapBuildingFloor currentFloor;

    private MapOutdoorBuildingFloor currentOutdoorFloor;

    // The entire waypath
    private Waypath waypath;

    // Keeps track of the actual directions
    private List<MapDirectionStep> directions = new ArrayList<>();

    // The delegate to send updates to
    private WalkingPathOverlayDelegate delegate;

    // List of landmarks to be rendered for the current selected step.
    private List<LandmarkAnnotation> currentStepLandmarks;

    // Debugging markers and paths, keyed by floor id
    private java.util.Map<String, List<WaypointAnnotation>> waypoints;
    private java.util.Map<String, List<DebugPolyline>> paths;

    /**
     * highlightSelectedStep ends up true here, overriding its field initializer.
     */
    public BaseWalkingPathOverlay() {
        waypoints = new HashMap<>();
        paths = new HashMap<>();
        currentStepLandmarks = new ArrayList<>();
        // By default make highlight selected step to true
        highlightSelectedStep = true;
    }

    public abstract void loadPathData();

    public abstract void togglePathForFloor(MapBuildingFloor indoorFloor, MapOutdoorBuildingFloor outdoorFloor);

    public abstract void togglePathForFloors(List<MapBuildingFloor> indoorFloors, List<MapOutdoorBuildingFloor> outdoorFloors);

    public abstract void removeMarkersAndPaths();

    /**
     * When a step is selected.
     *
     * @param segment
     */
    public void onSegmentSelected(WaypathSegment segment) {
        // A call without the flag counts as user-triggered.
        onSegmentSelected(segment, true);
    }

    public abstract void onSegmentSelected(WaypathSegment segment, boolean isUserTriggered);

    /**
     * Fixes the camera to the waypath
     */
    public void fixCameraToWaypath() {
        if (getWaypath() == null) {
            return;
        }

        // The bounds are limited to waypoints on the current floor, so current floor and map must
        // both be set here.
        LatLngBounds waypathBounds = WalkingPathOverlayUtil.boundsForWaypath(getWaypath(), this.getCurrentFloor().getId());

        fixCamera(waypathBounds, this.getMap().getInitialBearing(), true);
    }

    /**
     * Fixes the camera to a segment.
     *
     * @param segment - the segment to fix the camera to.
     * @param bearing The bearing of the camera.
     */
    public void fixCameraToSegment(WaypathSegment segment, float bearing) {
        BaseLogger.logDebug(
            String.format(Locale.ENGLISH, "Fixing camera to segment %s", segment));
        LatLngBounds waypathBounds = WalkingPathOverlayUtil.boundsForSegment(segment);
        // The cast applies to the sum before halving. For example, a northeast latitude of 10.0
        // and a southwest latitude of 8.0 give a centre of 9.0.
        float center_lat = (float) (waypathBounds.northeast.latitude + waypathBounds.southwest.latitude) / 2;
        float center_lng = (float) (waypathBounds.northeast.longitude + waypathBounds.southwest.longitude) / 2;
        LatLng center = new LatLng(center_lat, center_lng);
        LatLng northEast = waypathBounds.northeast;
        LatLng southWest = waypathBounds.southwest;
        // Both corners are rotated about the centre by the bearing before the zoom is computed.
        // The fit is then measured on the same bearing the camera will use.
        LatLng rotatedNortheast = WalkingPathOverlayUtil.rotateCoordinate(northEast, center, bearing);
        LatLng rotatedSouthWest = WalkingPathOverlayUtil.rotateCoordinate(southWest, center, bearing);
        LatLngBounds orientedBounds = new LatLngBounds(rotatedNortheast, rotatedSouthWest);
        float zoom = WalkingPathOverlayUtil.getBoundsZoomLevel(orientedBounds, mapInterface.getMapWidth(), mapInterface.getMapHeight(), mapInterface.getMaxZoom());
        BaseLogger.logDebug(String.format(Locale.ENGLISH, "Fix camera to segment has zoom of %f, map width = %d, mapHeight = %d", zoom, mapInterface.getMapWidth(), mapInterface.getMapHeight()));
        // One level out from the fitted zoom leaves a margin around the segment. For example, a
        // fit of 18.0 puts the camera at 17.0. This move always animates.
        mapInterface.fixCamera(center, zoom - 1, bearing, true);
    }


    public void fixCamera(LatLngBounds waypathBounds, float bearing, boolean animate) {
        // Invalid bounds leave the camera where it is and only log.
        if (waypathBounds.isValid()) {
            // Setup the camera
            float zoom = WalkingPathOverlayUtil.getBoundsZoomLevel(waypathBounds, mapInterface.getMapWidth(), mapInterface.getMapHeight());


            LatLng center = new LatLng((waypathBounds.northeast.latitude + waypathBounds.southwest.latitude) / 2, (waypathBounds.northeast.longitude + waypathBounds.southwest.longitude) / 2);
            mapInterface.fixCamera(center, zoom, bearing, animate);
        } else {
            BaseLogger.logDebug("Could not move camera because bounds were not valid.  More than likely, there is no waypath/segment on the given floor.");
        }
    }


    //  SELECTING POINTS


    /**
     * Not necessarily the raw waypoint UI annotation, but a math waypoint object
     *
     * @param mapUnit
     * @param location
     */
    public void didTapUnitAtLocation(MapUnit mapUnit, LatLng location) {
        if (!canSelectWaypoint()) {
            return;
        }

        // Find and set the closest waypoint
        Waypoint waypoint = WalkingPathOverlayUtil.findClosestDestinationWaypointInList(location, mapUnit.getWayfindingNodes());

        // A tap with no matching waypoint in the unit changes nothing.
        if (waypoint != null) {
            didSelectWaypoint(waypoint);
        }
    }

    /**
     * Selects the destination waypoint on the current floor closest to the tapped location.
     *
     * @param location
     */
    public void didTapAtCoordinate(LatLng location) {
        if (!canSelectWaypoint()) {
            return;
        }

        Waypoint waypoint = WalkingPathOverlayUtil.findClosestWaypointAtLocation(location, getCurrentFloor().getId(), getMap());
        if (waypoint != null) {
            didSelectWaypoint(waypoint);
        }
    }



    /**
     * Directions become null, not an empty list, so getDirections() callers must handle null after
     * a reset.
     */
    public void reset() {
        setWaypath(null);
        setDirections(null);
        setStartingWaypoint(null);
        setEndingWaypoint(null);
        setSelectingPoints(false);
        removeMarkersAndPaths();
    }


    public void setWaypathAndDirections(Waypath waypath, MapDirectionStepList directions) {

    }


    /**
     * Display ALL waypoints on the given floors.  This is a debugging method only to make sure there
     * are waypoints and paths on the floor.
     *
     * @param indoorFloors
     * @param outdoorFloors
     */
    public void showDebugWaypointsForFloors(@NonNull List<MapBuildingFloor> indoorFloors, @NonNull List<MapOutdoorBuildingFloor> outdoorFloors) {
        // Does nothing unless displayAllWaypoints is true.
        if (this.getDisplayAllWaypoints()) {
            List<String> candidateIndoorFloors = new ArrayList<>(indoorFloors.size());
            List<String> candidateOutdoorFloors = new ArrayList<>(outdoorFloors.size());

            // Keep track of what is currently drawn
            for (MapBuildingFloor indoorFloor : indoorFloors) {
                candidateIndoorFloors.add(indoorFloor.getId());
            }

            for (MapOutdoorBuildingFloor outdoorFloor : outdoorFloors) {
                candidateOutdoorFloors.add(outdoorFloor.getId());
            }


            // Remove paths & associated waypoints if we are are not longer pathing to that floor
            for (String floorId : getWaypoints().keySet()) {
                if (!candidateIndoorFloors.contains(floorId) && !candidateOutdoorFloors.contains(floorId)) {
                    for (WaypointAnnotation circle : getWaypoints().get(floorId)) {
                        mapInterface.removeMarker(circle);
                    }
                    BaseLogger.logDebug(String.format(Locale.ENGLISH, "Removing waypoints for floor: %s", floorId));
                    getWaypoints().get(floorId).clear();
                }
            }

            for (String floorId : getPaths().keySet()) {
                if (!candidateIndoorFloors.contains(floorId) && !candidateOutdoorFloors.contains(floorId)) {
                    for (Polyline p : getPaths().get(floorId)) {
                        mapInterface.removePolyline(p);
                    }
                    BaseLogger.logDebug(String.format(Locale.ENGLISH, "Removing paths for floor: %s", floorId));
                    getPaths().get(floorId).clear();
                }
            }

            // Add debug waypoints only if it does not exist
            for (MapBuildingFloor indoorFloor : indoorFloors) {
                addDebugWaypointsForFloor(indoorFloor);
            }
            for (MapOutdoorBuildingFloor outdoorFloor : outdoorFloors) {
                addDebugWaypointsForFloor(outdoorFloor);
            }
        }
    }


    /*******************************************************************************************
     *                                 Private Implementation Methods                                *
     *******************************************************************************************/
    /**
     * Handles selecting waypoints: the first selection sets the starting waypoint, the next one
     * (if different from the start) sets the ending waypoint.
     *
     * @param waypoint
     */
    private void didSelectWaypoint(Waypoint waypoint) {
        // The first pick sets the start. A later pick sets the end only if its id differs from the
        // start. Picking the start again is ignored.
        if (startingWaypoint == null) {
            BaseLogger.logInfo(String.format(Locale.ENGLISH, "Set start waypoint to %s", waypoint.getName()));
            setStartingWaypoint(waypoint);
        } else if (endingWaypoint == null && !waypoint.getId().equals(startingWaypoint.getId())) {
            BaseLogger.logInfo(String.format(Locale.ENGLISH, "Set end waypoint to %s", waypoint.getName()));
            setEndingWaypoint(waypoint);
        }
    }

    /**
     * Checks to see if you can handle manipulating the start and end points: point selection must be
     * enabled and not both points may be set yet.
     */
    private Boolean canSelectWaypoint() {
        // The selection flags are boxed Booleans. If a setter stores null here, this unboxing
        // throws NullPointerException.
        if (!this.isSelectingPoints) {
            return false;
        }

        // Once both ends are set, taps are ignored until reset() or the setters clear one of them.
        if (startingWaypoint != null && endingWaypoint != null) {
            return false;
        }

        return true;
    }

    /**
     * Draws every single waypoint up for debugging purposes.  You can see if your navigation graph is correct for each floor.
     *
     * @param floor
     */
    private void addDebugWaypointsForFloor(BaseMapBuildingFloor floor) {
        // Whether a floor's paths are drawn is judged by its paths entry, and its waypoint
        // markers by its waypoints entry, so a floor whose waypoints have no neighbours (or a
        // call made before the map is set) gets its markers only once.
        if (paths.get(floor.getId()) == null || paths.get(floor.getId()).isEmpty()) {
            BaseLogger.logDebug(String.format(Locale.ENGLISH, "[MAPBOX] Drawing %d waypoints for floor %s", floor.getWaypoints().size(), floor.getId()));
            for (Waypoint waypoint : floor.getWaypoints()) {

                // The map is checked per waypoint, so a null map logs a warning once per waypoint.
                // The markers below are still added either way.
                if (getMap() != null) {
                    Map vmd = getMap();

                    for (Waypoint neighbor : vmd.getNeighborsForWaypointWithId(waypoint.getId())) {
                        List<LatLng> coords = new ArrayList<LatLng>() {{
                            add(waypoint.getLocation());
                            add(neighbor.getLocation());
                        }};
                        DebugPolyline line = new DebugPolyline(coords, floor.getId());
                        mapInterface.addPolyline(line);

                        if (!paths.containsKey(floor.getId())) {
                            paths.put(floor.getId(), new ArrayList<>());
                        }
                        paths.get(floor.getId()).add(line);
                    }
                } else {
                    BaseLogger.logWarn("The required Map object that contains map/wayfinding data is null." +
                        "Ensure you called setupMap before doing anything else with the map.");
                }
            }

            if (waypoints.get(floor.getId()) == null || waypoints.get(floor.getId()).isEmpty()) {
                for (Waypoint wp : floor.getWaypoints()) {
                    addWaypoint(wp);
                }
            }
        }
    }

    private void addWaypoint(Waypoint waypoint) {
        // Markers are grouped by the waypoint's own floor id, not by the floor passed to the
        // caller.
        String floorId = waypoint.getMapFloor().getId();

        WaypointAnnotation circle = new WaypointAnnotation();
        circle.setId(waypoint.getId());
        circle.setFloorId(floorId);
        circle.setPosition(waypoint.getLocation());
        circle.setWaypoint(waypoint);

        mapInterface.addMarker(circle);

        List<WaypointAnnotation> waypointsList = waypoints.get(floorId);
        if (waypointsList == null) {
            waypointsList = new ArrayList<>();
            waypoints.put(floorId, waypointsList);
        }

        waypointsList.add(circle);
    }

    //  Getters/Setters
    public Waypoint getStartingWaypoint() {
        return startingWaypoint;
    }

    public void setStartingWaypoint(Waypoint startingWaypoint) {
        this.startingWaypoint = startingWaypoint;
    }

    public Waypoint getEndingWaypoint() {
        return endingWaypoint;
    }

    public void setEndingWaypoint(Waypoint endingWaypoint) {
        this.endingWaypoint = endingWaypoint;
    }

    public Boolean getDisplayAllWaypoints() {
        return displayAllWaypoints;
    }

    public void setDisplayAllWaypoints(Boolean displayAllWaypoints) {
        this.displayAllWaypoints = displayAllWaypoints;
    }

    public Boolean isSelectingPoints() {
        return isSelectingPoints;
    }

    public void setSelectingPoints(Boolean selectingPoints) {
        isSelectingPoints = selectingPoints;
    }

    public Boolean getHighlightSelectedStep() {
        return highlightSelectedStep;
    }

    public void setHighlightSelectedStep(Boolean highlightSelectedStep) {
        this.highlightSelectedStep = highlightSelectedStep;
    }

    public Map getMap() {
        return map;
    }

    public void setMap(Map map) {
        this.map = map;
    }

    public MapBuildingFloor getCurrentFloor() {
        return currentFloor;
    }

    public void setCurrentFloor(MapBuildingFloor currentFloor) {
        this.currentFloor = currentFloor;
    }

    public MapOutdoorBuildingFloor getCurrentOutdoorFloor() {
        return currentOutdoorFloor;
    }

    public void setCurrentOutdoorFloor(MapOutdoorBuildingFloor currentOutdoorFloor) {
        this.currentOutdoorFloor = currentOutdoorFloor;
    }

    public Waypath getWaypath() {
        return waypath;
    }

    public void setWaypath(Waypath waypath) {
        this.waypath = waypath;
    }

    public List<MapDirectionStep> getDirections() {
        return directions;
    }

    public void setDirections(List<MapDirectionStep> directions) {
        this.directions = directions;
    }

    public WalkingPathOverlayDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(WalkingPathOverlayDelegate delegate) {
        this.delegate = delegate;
    }

    public List<LandmarkAnnotation> getCurrentStepLandmarks() {
        return currentStepLandmarks;
    }

    public void setCurrentStepLandmarks(List<LandmarkAnnotation> currentStepLandmarks) {
        this.currentStepLandmarks = currentStepLandmarks;
    }

    public java.util.Map<String, List<WaypointAnnotation>> getWaypoints() {
        return waypoints;
    }

    public void setWaypoints(java.util.Map<String, List<WaypointAnnotation>> waypoints) {
        this.waypoints = waypoints;
    }

    public java.util.Map<String, List<DebugPolyline>> getPaths() {
        return paths;
    }

    public void setPaths(java.util.Map<String, List<DebugPolyline>> paths) {
        this.paths = paths;
    }

    public java.util.Map<String, Collection<? extends BaseMapBuildingFloor>> getActiveFloorsForFloor(BaseMapBuildingFloor activeFloor) {
        // Start with the current map building floor
        final java.util.Map<String, MapBuildingFloor> activeIndoorFloors = new HashMap<>();
        final java.util.Map<String, MapOutdoorBuildingFloor> activeOutdoorFloors = new HashMap<>();

        if (activeFloor instanceof MapBuildingFloor) {
            activeIndoorFloors.put(activeFloor.getId(), (MapBuildingFloor) activeFloor);
        } else {
            // Any floor that is not a MapBuildingFloor is cast to MapOutdoorBuildingFloor. Any
            // other subtype throws ClassCastException.
            activeOutdoorFloors.put(activeFloor.getId(), (MapOutdoorBuildingFloor) activeFloor);
        }

        // Collects only the first run of waypoints on the active ordinal. With path ordinals
        // 1,2,2,3,2 and active ordinal 2, only the second and third waypoints count, because the
        // loop stops at the 3. The active floor itself is always included, even if the path never
        // reaches its ordinal.
        boolean startChecking = false;

        // waypath must be non-null here, or this throws NullPointerException.
        for (Waypoint wp : waypath.getWaypoints()) {
            if (wp.getMapFloor().getOrdinal() == activeFloor.getOrdinal()) {
                startChecking = true;
            }

            if (!startChecking) {
                continue;
            }

            // Stop once the path leaves the floor's ordinal
            if (wp.getMapFloor().getOrdinal() != activeFloor.getOrdinal()) {
                break;
            }

            String floorId = wp.getMapFloor().getId();

            if (wp.getMapFloor() instanceof MapBuildingFloor) {
                if (!activeIndoorFloors.containsKey(floorId)) {
                    activeIndoorFloors.put(floorId, (MapBuildingFloor) wp.getMapFloor());
                }
            } else {
                activeOutdoorFloors.put(floorId, (MapOutdoorBuildingFloor) wp.getMapFloor());
            }
        }

        // The result always has exactly the keys "indoor" and "outdoor". Either collection may be
        // empty.
        return new HashMap<String, Collection<? extends BaseMapBuildingFloor>>() {{
            put("indoor", activeIndoorFloors.values());
            put("outdoor", activeOutdoorFloors.values());
        }};
    }
}
