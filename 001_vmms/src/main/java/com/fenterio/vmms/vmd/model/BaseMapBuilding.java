/*
 * Holds a building's identity, outline and floors, with the floors kept in a map keyed by floor
 * id. When no building number is given, it is taken from the last underscore-separated part of the
 * id. setCoordinates also works out the center point and the bounds, so those stay in step with
 * the outline only when it is used. addFloor links each floor back to this building, and
 * toJSONObject writes out only the id.
 */
package com.fenterio.vmms.vmd.model;

import com.fenterio.vmms.util.MapUtil;
import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.wayfinding.model.LatLng;
import com.fenterio.vmms.wayfinding.model.LatLngBounds;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a map building in our application.
 */
public class BaseMapBuilding {

    //Properties
    private String id;
    private String name;
    private int buildingNumber;

    /**
     * Worked out by setCoordinates as the average of the outline points; null until then.
     */
    private LatLng centerLocation;

    private List<List<LatLng>> coordinates;
    private JSONArray geojsonCoordinates;
    private String geometryType;
    /**
     * Set by setCoordinates from the same points, but setBuildingBounds can later replace it on
     * its own.
     */
    private LatLngBounds buildingBounds;

    private String placeId;
    private String cateogry;

    /**
     * Final and created empty by the three-argument constructor, which every other constructor
     * delegates to, so it is never null.
     */
    private final java.util.Map<String, BaseMapBuildingFloor> floors;

    //Constructors
    /**
     * Default constructor
     *
     * @param id - The id of the building
     */
    public BaseMapBuilding (String id) {
        // The name defaults to the id, and the number is parsed from the id, e.g. "north_3" gives
        // 3.
        this(id, id, parseBuildingNumber(id));
        this.id = id;
        this.buildingNumber = parseBuildingNumber(id);
    }

    /**
     * Default constructor
     *
     * @param id - The id of the building
     * @param name - The name of the building
     */
    public BaseMapBuilding(String id, String name) {
        // An id with no numeric last part, such as "annex", gives building number 1.
        this(id, name, parseBuildingNumber(id));
    }

    /**
     * Default constructor
     *
     * @param id - The id of the building
     * @param name - The name of the building
     * @param buildingNumber - The number ID to be used for the building
     */
    public BaseMapBuilding(String id, String name, int buildingNumber) {
        this.id = id;
        this.name = name;
        this.buildingNumber = buildingNumber;

        this.floors = new HashMap<>();
    }

    //Public Interface
    public void addFloor(BaseMapBuildingFloor floor) {
        // The back-reference is set before insertion so that the floor can reach this building
        // through getMapBuilding.
        floor.setMapBuilding(this);

        // A floor whose id is already present replaces the earlier entry, but the replaced floor
        // still points to this building.
        this.floors.put(floor.getId(), floor);
    }

    public BaseMapBuildingFloor getFloorWithId(String id) {
        // An unknown id gives null rather than an exception.
        if (this.floors.containsKey(id)) {
            return this.floors.get(id);
        }
        else {
            return null;
        }
    }

    // Getters/Setters
    //region Getters/Setters
    public java.util.Map<String, BaseMapBuildingFloor> getFloors() {
        // Returns the live map, so floors that callers put in directly skip addFloor's back-link.
        return floors;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getBuildingNumber() {
        return buildingNumber;
    }

    public List<List<LatLng>> getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(List<List<LatLng>> coordinates) {
        this.coordinates = coordinates;

        // The center and bounds are recalculated on every call, so they match the latest outline
        // passed here.
        this.centerLocation = MapUtil.averageOfCoordinates(this.coordinates);

        this.buildingBounds = new LatLngBounds(coordinates);
    }

    public LatLng getCenterLocation() {
        return centerLocation;
    }

    /**
     * Parses the last underscore-separated part, e.g. "bldg_07" gives 7; a null id, an id with no
     * underscore, or a non-numeric last part such as "bldg_a" gives 1.
     */
    private static Integer parseBuildingNumber (String id) {
        int number = 1;

        if (id != null) {
            // String.split drops trailing empty parts, so "bldg_2_" splits into two parts and
            // gives 2.
            String[] components = id.split("_");

            int count = components.length;

            if (count > 1) {
                try {
                    String idComponent = components[count - 1];
                    return Integer.parseInt(idComponent);
                }
                catch (Exception e) {
                    //Fall back to the default number
                }
            }
        }

        return number;
    }

    public LatLngBounds getBuildingBounds() {
        return buildingBounds;
    }

    public void setBuildingBounds(LatLngBounds buildingBounds) {
        this.buildingBounds = buildingBounds;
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
     * Return the building object as a JSON object
     *
     * @return
     */
    public JSONObject toJSONObject() {

        // Only the id is written; the name, number, coordinates and floors are left out.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("id", this.id);
        }
        catch (JSONException e) {
            // When this fails, the error is logged and the object is returned anyway, possibly
            // without the id.
            BaseLogger.logError(String.format("Error creating json object for BaseMapBuilding with id: '%s', error: '%s'", this.id, e.getMessage()));
        }

        return jsonObject;
    }
}
