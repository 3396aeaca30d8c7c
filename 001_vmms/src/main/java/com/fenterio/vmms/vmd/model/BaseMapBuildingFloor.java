/*
 * Models one floor as a routing graph: waypoints are kept in a list and in an id-keyed map, map
 * units are keyed by id, and edges are split into elevator, stair, exit and general collections.
 * Edges are added by waypoint id, so addWaypoint must run for both ends before addEdge, or the
 * edge is dropped with a warning. Edge costs come from MapUtil.distanceBetweenPoints when an edge
 * is added, and recalculateWaypathWeights refreshes them after locations change.
 * findClosestWaypoint uses the map units' polygons to choose a destination waypoint for a
 * location. The class is abstract with protected constructors, so instances come only from
 * subclasses.
 */
package com.fenterio.vmms.vmd.model;

import com.fenterio.vmms.wayfinding.graph.EdgeCollection;
import com.fenterio.vmms.routing.WayfindingEdge;
import com.fenterio.vmms.util.MapUtil;
import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.wayfinding.model.LatLng;
import com.fenterio.vmms.wayfinding.model.Waypoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class represents a map floor in our application.
 */
public abstract class BaseMapBuildingFloor {

    //Properties
    private String id;
    private String legacyId;

    private String name;
    /**
     * Parsed from the id's last underscore-separated part, defaulting to 1.
     */
    private int floorNumber;
    /**
     * The sort position of the floor; it equals floorNumber unless a parsable ordinal string is
     * supplied.
     */
    private int ordinal;

    private List<List<LatLng>> coordinates;

    private JSONArray geojsonCoordinates;

    /**
     * Kept alongside waypointsMap by addWaypoint; setWaypoints and setWaypointsMap each replace
     * only one of the two, so callers must keep them in step.
     */
    private List<Waypoint> waypoints;
    private java.util.Map<String, Waypoint> waypointsMap;

    private java.util.Map<String, MapUnit> mapUnitsMap;


    /**
     * General edges, i.e. those that touch no elevator, stair or exit waypoint.
     */
    private EdgeCollection edgeCollection;
    private EdgeCollection stairEdgeCollection;
    private EdgeCollection elevatorEdgeCollection;
    private EdgeCollection exitEdgeCollection;

    private BaseMapBuilding mapBuilding;

    private String placeId;
    private String cateogry;

    private String geometryType;

    //Constructors
    //region Constructor
    protected BaseMapBuildingFloor(String id) {
        // The name defaults to an empty string.
        this(id, "");
    }

    protected BaseMapBuildingFloor(String id, String name) {

        this.id = id;

        this.name = name;
        // The id must not be null, because parseFloorNumber splits it directly.
        this.floorNumber = parseFloorNumber(id);
        this.ordinal = this.floorNumber;

        // All collections start empty and are never null after construction.
        this.waypoints = new ArrayList<>();
        this.edgeCollection = new EdgeCollection();
        this.stairEdgeCollection = new EdgeCollection();
        this.exitEdgeCollection = new EdgeCollection();
        this.elevatorEdgeCollection = new EdgeCollection();

        this.mapUnitsMap = new HashMap<>();
        this.waypointsMap = new HashMap<>();
    }

    protected BaseMapBuildingFloor(String id, String name, String ordinalString) {

        // ordinalString must not be null; its length is checked without a null test.
        this(id, name);

        //Set the floor's ordinal
        if (ordinalString.length() > 0) {
            try {
                //Use the ordinal value if it's available
                this.ordinal = Integer.parseInt(ordinalString);
                // Returning here keeps the parsed ordinal; any other path falls through to the
                // fallback below.
                return;
            }
            catch (Exception e) {
                // A value like "B1" is not an integer, so the ordinal stays equal to floorNumber.
                BaseLogger.logWarn(String.format("Could not parse floor ordinal value: '%s'", ordinalString));
            }
        }

        this.ordinal = this.floorNumber;
    }
    //endregion

    //Public Interface
    //region Public Interface
    public void addWaypoint(Waypoint waypoint) {

        BaseLogger.logDebug(String.format("Adding waypoint %s", waypoint));
        // Each waypoint is tagged with this floor's id and linked to this floor object, so a route
        // can find its floor from any waypoint.
        waypoint.setFloor(this.id);
        waypoint.setMapFloor(this);
        this.waypoints.add(waypoint);
        // If an id repeats, the list holds both waypoints while the map keeps only the last one,
        // so edge lookups resolve to the later waypoint.
        this.waypointsMap.put(waypoint.getId(), waypoint);
    }

    public void addEdge(String fromId, String toId) {

        // Both ends are looked up in waypointsMap, so only waypoints added earlier can be
        // connected.
        Waypoint fromWaypoint = getWaypointWithId(fromId);
        Waypoint toWaypoint = getWaypointWithId(toId);

        BaseLogger.logVerbose(String.format("Adding edge (%s -- %s)", fromId, toId));

        if ((fromWaypoint != null) && (toWaypoint != null)) {

            // The cost stays 0.0 when either end has no location; recalculateWaypathWeights can
            // set it later.
            double cost = 0.0;

            if (fromWaypoint.getLocation() != null && toWaypoint.getLocation() != null) {
                cost = MapUtil.distanceBetweenPoints(fromWaypoint.getLocation(), toWaypoint.getLocation());
            }

            // Elevators are checked first, then stairs, then exits, so an edge from a stair to an
            // elevator goes into the elevator collection.
            if (fromWaypoint.isElevator() || toWaypoint.isElevator()) {
                this.elevatorEdgeCollection.addEdge(new WayfindingEdge(fromWaypoint.getId(), toWaypoint.getId(), cost, fromWaypoint.getType(), toWaypoint.getType()));
            } else if (fromWaypoint.isStair() || toWaypoint.isStair()) {
                this.stairEdgeCollection.addEdge(new WayfindingEdge(fromWaypoint.getId(), toWaypoint.getId(), cost, fromWaypoint.getType(), toWaypoint.getType()));
            } else if (fromWaypoint.isExit() || toWaypoint.isExit()) {
                this.exitEdgeCollection.addEdge(new WayfindingEdge(fromWaypoint.getId(), toWaypoint.getId(), cost, fromWaypoint.getType(), toWaypoint.getType()));
            } else {
                this.edgeCollection.addEdge(new WayfindingEdge(fromWaypoint.getId(), toWaypoint.getId(), cost, fromWaypoint.getType(), toWaypoint.getType()));
            }
        }
        else {
            // The edge is dropped, not queued, when either waypoint is missing.
            BaseLogger.logWarn(String.format("Could not add edge (%s -- %s)", fromId, toId));
        }
    }

    public Waypoint getWaypointWithId (String waypointId) {

        // Returns null for an unknown id.
        if (this.waypointsMap.containsKey(waypointId)) {
            return this.waypointsMap.get(waypointId);
        }
        else {
            return null;
        }
    }

    public void addMapUnit(MapUnit mapUnit) {
        // A map unit with an id already present replaces the earlier one.
        this.mapUnitsMap.put(mapUnit.getId(), mapUnit);
    }

    public MapUnit getMapUnit(String mapUnitId) {
        if (this.mapUnitsMap.containsKey(mapUnitId)) {
            return this.mapUnitsMap.get(mapUnitId);
        }
        else {
            return null;
        }
    }

    /**
     * Returns a destination-type waypoint for the location, or null when the location lies in no
     * map unit or no suitable waypoint is found.
     */
    public Waypoint findClosestWaypoint(LatLng location) {

        Waypoint closestWaypoint = null;
        double closestWaypointDistance = Double.MAX_VALUE;

        // Units come from a HashMap, so when unit polygons overlap, the unit checked first is not
        // set by insertion order.
        for (MapUnit currentUnit : this.getMapUnits()) {
            if (MapUtil.pointIsInMultiPolygon(currentUnit.getCoordinates(), location)) {
                //Variables
                List<Waypoint> waypointsInMapUnit = new ArrayList<>();

                for (Waypoint currentWaypoint : this.getWaypoints()) {
                    //Check to see if the waypoint is in this map unit
                    if (currentWaypoint.isDestinationType()) {
                        if (MapUtil.pointIsInMultiPolygon(currentUnit.getCoordinates(), currentWaypoint.getLocation())) {
                            waypointsInMapUnit.add(currentWaypoint);
                        }

                        //Get the waypoint's distance
                        if (waypointsInMapUnit.size() == 0) {
                            //Check to see if it's close enough
                            double distance = MapUtil.distanceBetweenPoints(location, currentWaypoint.getLocation());

                            // The fallback accepts only waypoints nearer than 25.0 as measured by
                            // MapUtil.distanceBetweenPoints, and this check runs only while no
                            // waypoint inside the unit has been found yet.
                            if (distance < 25.0) {
                                if (distance < closestWaypointDistance) {
                                    closestWaypoint = currentWaypoint;
                                    closestWaypointDistance = distance;
                                }
                            }
                        }
                    }
                }

                //Check to see if there were no waypoints in this unit
                if (waypointsInMapUnit.size() == 0) {
                    // The fallback candidate is kept across units, so when this unit yields none
                    // the loop moves on to the next containing unit.
                    if (closestWaypoint != null) {
                        return closestWaypoint;
                    }
                }
                else if (waypointsInMapUnit.size() > 0) {
                    //If it's only one, then we can just use it
                    if (waypointsInMapUnit.size() == 1) {
                        // A single waypoint inside the unit is returned without comparing
                        // distances.
                        return waypointsInMapUnit.get(0);
                    }
                    else {

                        // The fallback candidate is discarded, so a waypoint inside the unit
                        // always wins over one that is merely nearby.
                        closestWaypointDistance = Double.MAX_VALUE;
                        closestWaypoint = null;

                        //Find the closest waypoint to this location
                        for (Waypoint currentWaypoint : waypointsInMapUnit) {

                            double distance = MapUtil.distanceBetweenPoints(location, currentWaypoint.getLocation());

                            // On a tie in distance, the first waypoint in list order is kept.
                            if (distance < closestWaypointDistance) {
                                closestWaypoint = currentWaypoint;
                                closestWaypointDistance = distance;
                            }
                        }

                        return closestWaypoint;
                    }
                }
            }
        }

        return null;
    }
    //endregion

    //Private methods
    //region Private Methods
    private static Integer parseFloorNumber (String id) {

        // Defaults to 1, e.g. "lobby" gives 1, "L_2" gives 2, and "L_x" gives 1.
        int floorNumber= 1;

        String[] components = id.split("_");
        int count = components.length;

        if (count > 1) {
            try {
                floorNumber = Integer.parseInt(components[count - 1]);
            }
            catch (Exception e) {
                //Ignore
            }
        }

        return floorNumber;
    }
    //endregion

    // Getters/Setters
    //region Getters/Setters
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Waypoint> getWaypoints() {
        // Returns the live list; adding to it directly skips waypointsMap and the floor tagging
        // done by addWaypoint.
        return waypoints;
    }
    public void setWaypoints(List<Waypoint> waypoints) {
        this.waypoints = waypoints;
    }

    public EdgeCollection getEdgeCollection() {
        return edgeCollection;
    }
    public EdgeCollection getStairEdgeCollection() {
        return stairEdgeCollection;
    }
    public EdgeCollection getExitEdgeCollection() {
        return exitEdgeCollection;
    }
    public EdgeCollection getElevatorEdgeCollection() { return elevatorEdgeCollection; }

    public List<WayfindingEdge> getEdges() {
        return this.edgeCollection.getAllEdges();
    }
    public List<WayfindingEdge> getStairEdges() { return this.stairEdgeCollection.getAllEdges(); }
    public List<WayfindingEdge> getExitEdges() { return this.exitEdgeCollection.getAllEdges(); }
    public List<WayfindingEdge> getElevatorEdges() { return this.elevatorEdgeCollection.getAllEdges(); }


    public int getFloorNumber() {
        return floorNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Collection<MapUnit> getMapUnits() {
        // Returns a live view of the map's values, so iteration order follows HashMap ordering.
        return this.mapUnitsMap.values();
    }

    public java.util.Map<String, MapUnit> getMapUnitsMap() {
        return this.mapUnitsMap;
    }

    public List<List<LatLng>> getCoordinates() {
        return this.coordinates;
    }

    public void setCoordinates(List<List<LatLng>> coordinates) {
        this.coordinates = coordinates;
    }

    public java.util.Map<String, Waypoint> getWaypointsMap() {
        return waypointsMap;
    }

    public void setWaypointsMap(java.util.Map<String, Waypoint> waypointsMap) {
        // Replacing the map changes which waypoints addEdge and recalculateWaypathWeights can
        // resolve.
        this.waypointsMap = waypointsMap;
    }

    public BaseMapBuilding getMapBuilding() {
        return mapBuilding;
    }

    public void setMapBuilding(BaseMapBuilding mapBuilding) {
        this.mapBuilding = mapBuilding;
    }

    public String getLegacyId() {
        return legacyId;
    }

    public void setLegacyId(String legacyId) {
        this.legacyId = legacyId;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public JSONArray getGeojsonCoordinates() {
        return geojsonCoordinates;
    }

    public void setGeojsonCoordinates(JSONArray geojsonCoordinates) {
        this.geojsonCoordinates = geojsonCoordinates;
    }

    public String getGeometryType() {
        return geometryType;
    }

    public void setGeometryType(String geometryType) {
        this.geometryType = geometryType;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public String getCateogry() {
        return cateogry;
    }

    public void setCateogry(String cateogry) {
        this.cateogry = cateogry;
    }
    //endregion

    /**
     * Render a string representation of this floor for debugging purposes
     *
     * @return
     */
    @Override
    public String toString() {
        return String.format("%s (%s)", getName(), getId());
    }

    /**
     * Recalculate weights for all of the edges
     *
     */
    protected void recalculateWaypathWeights () {

        // Every edge in all four collections is updated; the order of the collections does not
        // affect the result.
        for( EdgeCollection edgeCollection : new EdgeCollection[] { this.elevatorEdgeCollection, this.stairEdgeCollection, this.exitEdgeCollection, this.edgeCollection }) {
            for (WayfindingEdge edge : edgeCollection.getAllEdges()) {
                //Recalculate the weight
                Waypoint fromWaypoint = this.waypointsMap.get(edge.getFromId());
                Waypoint toWaypoint = this.waypointsMap.get(edge.getToId());

                if ((fromWaypoint != null) && (toWaypoint != null)) {

                    if (fromWaypoint.getLocation() != null && toWaypoint.getLocation() != null) {
                        double distance = MapUtil.distanceBetweenPoints(fromWaypoint.getLocation(), toWaypoint.getLocation());
                        // The cost is recalculated from the waypoints' current locations, so call
                        // this after those locations are set or moved.
                        edge.setCost(distance);
                    }
                    else {
                        // An edge with a missing location keeps its previous cost.
                        BaseLogger.logWarn(String.format("Skipping edge weight recalculation for (%s -- %s): missing location", edge.getFromId(), edge.getToId()));
                    }
                }
                else {
                    BaseLogger.logWarn(String.format("Skipping edge weight recalculation for (%s -- %s): missing waypoint", edge.getFromId(), edge.getToId()));
                }
            }
        }
    }

    /**
     * Return the floor object as a JSON object
     *
     * @return
     */
    public JSONObject toJSONObject() {

        JSONObject jsonObject = new JSONObject();

        // Only the identity and numbering fields are written; waypoints, edges and map units are
        // left out.
        jsonObject.put("id", this.id);
        jsonObject.put("name", this.name);
        jsonObject.put("ordinal", this.ordinal);
        jsonObject.put("floorNumber", this.floorNumber);

        return jsonObject;
    }
}
