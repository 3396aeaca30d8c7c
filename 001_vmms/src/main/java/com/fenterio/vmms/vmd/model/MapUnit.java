/*
 * Holds one map unit's identity, geometry, display points and wayfinding nodes, and serialises
 * part of them to JSON. Coordinates are kept as a list of point lists. The center location is
 * derived once, inside setCoordinates, from the type, hotspot and coordinates current at that
 * moment. Waypoints added to the unit are stamped with its id, and the has* checks report whether
 * label, icon or hotspot data is complete.
 */
package com.fenterio.vmms.vmd.model;

import com.fenterio.vmms.util.MapUtil;
import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.wayfinding.enums.MapUnitType;
import com.fenterio.vmms.wayfinding.model.LatLng;
import com.fenterio.vmms.wayfinding.model.Waypoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapUnit {
    /**
     * An empty string marks a placeholder unit, as isEmpty tests; the no-argument constructor
     * produces one.
     */
    private String id;

    private String placeId;
    private MapUnitType type;
    private String name;

    private LatLng centerLocation;
    private LatLng iconLocation;
    private LatLng labelLocation;
    private LatLng hotSpotLocation;
    private String icon;
    private String category;

    /**
     * The outer list groups inner point lists, and addCoordinate only ever appends to the last
     * inner list.
     */
    private List<List<LatLng>> coordinates;
    private JSONArray geojsonCoordinates;
    private String geometryType;

    private BaseMapBuildingFloor floor;
    private List<Waypoint> wayfindingNodes;

    public MapUnit() {
        this("");
    }

    public MapUnit(String id) {
        this.id = id;
        this.wayfindingNodes = new ArrayList<Waypoint>();
        this.coordinates = new ArrayList<List<LatLng>>();
    }

    public MapUnit(String id, String name) {
        this(id);

        this.name = name;
    }

    public boolean isEmpty() {
        // Calls equals on id, so a null id set through setId makes this throw
        // NullPointerException.
        if (this.id.equals("")) {
            return true;
        }

        return false;
    }

    public boolean hasLabel() {
        // A label needs both non-empty text and a position; either one alone reports false.
        if (this.name != null && !this.name.isEmpty() && this.labelLocation != null) {
            return true;
        }

        return false;
    }

    public boolean hasIcon() {
        if (this.icon != null && !this.icon.isEmpty() && this.iconLocation != null) {
            return true;
        }

        return false;
    }

    public boolean hasHotspot() {
        if (this.hotSpotLocation != null) {
            return true;
        }

        return false;
    }

    public void addWayfindingNode(Waypoint node) {
        // The unit id is copied onto the node at add time, so a later setId does not update nodes
        // already added.
        node.setUnitId(this.getId());
        this.wayfindingNodes.add(node);
    }

    public void addCoordinate(LatLng latLng) {
        // The first point creates the first inner list, and every later point joins the last list,
        // so three calls give [[p1, p2, p3]].
        if (this.coordinates.size() == 0) {
            this.coordinates.add(new ArrayList<LatLng>());
        }
        this.coordinates.get(this.coordinates.size() - 1).add(latLng);
    }

    public JSONObject toJSONObject() {

        // Writes only some fields: icon, iconLocation, geometry data and wayfinding nodes are left
        // out. With org.json, putting a null value removes the key, so a null placeId, name,
        // category or floor omits that key. If a put fails, the error is logged and the object
        // built so far is returned.
        JSONObject object = new JSONObject();

        try {

            object.put("id", this.id);
            object.put("placeId", this.placeId);
            object.put("name", this.name);
            object.put("NAME", this.name);
            object.put("category", this.category);
            object.put("floorId", this.floor != null ? this.floor.getId() : null);
            
            if (this.coordinates != null) {
                object.put("coordinates", coordinatesToJsonArray(this.coordinates));
            }
            
            if (this.centerLocation != null) {
                object.put("centerLocation", this.centerLocation.toJSONObject());
            }

            if (this.getType() != null) {
                object.put("className", this.getType().toString());
            }

            if (this.hotSpotLocation != null) {
                object.put("hotspotLocation", this.hotSpotLocation.toJSONObject());
            }

            if (this.labelLocation != null) {
                object.put("labelLocation", this.labelLocation.toJSONObject());
            }

        } catch (JSONException e) {
            BaseLogger.logError("Error creating json object for MapUnit with id: '" + this.id + "', error: '" + e.getMessage() + "'");
        }

        return object;
    }

    private static JSONArray coordinatesToJsonArray(List<List<LatLng>> coordinates) {
        // Keeps the nested shape: each inner list becomes an inner JSONArray of LatLng objects, in
        // the same order.
        JSONArray array = new JSONArray();
        for (List<LatLng> inner : coordinates) {
            JSONArray innerArray = new JSONArray();
            for(LatLng point : inner) {
                innerArray.put(point.toJSONObject());
            }
            array.put(innerArray);
        }

        return array;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the live list, so a caller's changes affect this unit.
     */
    public List<Waypoint> getWayfindingNodes() {
        return wayfindingNodes;
    }

    public void setWayfindingNodes(List<Waypoint> wayfindingNodes) {
        this.wayfindingNodes = wayfindingNodes;
    }

    public List<List<LatLng>> getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(List<List<LatLng>> coordinates) {
        // The center is computed here and nowhere else, so type and hotspot must be set before
        // coordinates; addCoordinate and later setType or setHotSpotLocation calls leave it stale.
        // A ROOM with points gets their average. A non-room with a hotspot gets the hotspot. A
        // non-room without a hotspot gets the average, or null if the list is empty.
        this.coordinates = coordinates;

        // Rooms, and units without a hotspot, use the average of their coordinates
        // Other units use the hotspot
        // Center vs. hotspot
        LatLng computedCenterLocation = (this.getType() == MapUnitType.ROOM || this.getHotSpotLocation() == null) && this.coordinates.size() > 0 ? MapUtil.averageOfCoordinates(this.getCoordinates()) : this.hotSpotLocation;

        // Set center
        this.centerLocation = computedCenterLocation;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LatLng getLabelLocation() {
        return labelLocation;
    }

    public void setLabelLocation(LatLng labelLocation) {
        this.labelLocation = labelLocation;
    }

    public LatLng getIconLocation() {
        return iconLocation;
    }

    public void setIconLocation(LatLng iconLocation) {
        this.iconLocation = iconLocation;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String image) {
        this.icon = image;
    }

    public LatLng getHotSpotLocation() {
        return hotSpotLocation;
    }

    public void setHotSpotLocation(LatLng hotSpotLocation) {
        this.hotSpotLocation = hotSpotLocation;
    }

    public MapUnitType getType() {
        return type;
    }

    public void setType(MapUnitType type) {
        this.type = type;
    }

    /**
     * There is no setter; only setCoordinates assigns this value.
     */
    public LatLng getCenterLocation() {
        return centerLocation;
    }

    public BaseMapBuildingFloor getFloor() {
        return floor;
    }

    public void setFloor(BaseMapBuildingFloor floor) {
        this.floor = floor;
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

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }
}
