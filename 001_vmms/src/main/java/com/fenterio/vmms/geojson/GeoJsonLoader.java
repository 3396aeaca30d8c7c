/*
 * Reads a GeoJSON feature collection from a VMD file and fills a Map with the venue outline,
 * buildings, outdoor areas, floors, map units, waypoints, hotspots and label or icon locations.
 * load walks the features array in order and routes each feature by its class property: structural
 * classes create or update buildings and floors, and every other class is attached to a floor
 * resolved from BUILDING_ID and FLOOR_ID. Lookups go through the Map, so a building or floor
 * feature must come before the features placed on it. Otherwise those features are skipped or land
 * on whichever floor is still current. The fields currentBuilding and currentFloor carry that
 * state from one feature to the next. parseCoordinates and parseLatLng turn the GeoJSON coordinate
 * arrays into LatLng lists.
 */
package com.fenterio.vmms.geojson;

import com.fenterio.vmms.geometry.GeometryType;
import com.fenterio.vmms.geometry.points.Toggle;
import com.fenterio.vmms.util.JSONFileLoader;
import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.vmd.interfaces.VMDFile;
import com.fenterio.vmms.vmd.model.BaseMapBuildingFloor;
import com.fenterio.vmms.vmd.model.Map;
import com.fenterio.vmms.vmd.model.MapBuilding;
import com.fenterio.vmms.vmd.model.MapBuildingFloor;
import com.fenterio.vmms.vmd.model.MapOutdoorBuilding;
import com.fenterio.vmms.vmd.model.MapOutdoorBuildingFloor;
import com.fenterio.vmms.vmd.model.MapUnit;
import com.fenterio.vmms.wayfinding.enums.MapUnitType;
import com.fenterio.vmms.wayfinding.enums.WaypointType;
import com.fenterio.vmms.wayfinding.model.LatLng;
import com.fenterio.vmms.wayfinding.model.Waypoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads a geojson file into a Map object.
 */
public final class GeoJsonLoader {
    /**
     * Source of the GeoJSON text, read once per load call.
     */
    private VMDFile vmdFile;
    /**
     * Model that load mutates in place; buildings, floors and units found here are reused rather
     * than recreated.
     */
    private Map map;
    /**
     * Building resolved for the current feature; reassigned on every feature, possibly to null.
     */
    private MapBuilding currentBuilding = null;
    /**
     * Floor resolved for the current feature; it is only reassigned when a building is found, so
     * it can keep the floor of an earlier feature.
     */
    private MapBuildingFloor currentFloor = null;
    /**
     * When its enabled flag is true, node features are not turned into waypoints.
     */
    private Toggle options;

    /**
     * Creates a new GeoJsonLoader object.
     *
     * @param map The Map object that will be updated by loading the geojson file.
     * @param vmdFile The vmd file to be laoded in to the map.
     */
    public GeoJsonLoader(Map map, VMDFile vmdFile, Toggle options) {
        // No arguments are checked here; load returns false if the map or file is null.
        this.map = map;
        this.vmdFile = vmdFile;
        this.options = options;
    }

    /**
     * Loads the geojson file into the map.
     */
    public final boolean load() {
        // Without a target map or a source file there is nothing to do, so the load reports
        // failure before any parsing.
        if (this.map == null || this.vmdFile == null) {
            return false;
        }

        try {
                // The whole file is parsed in one step; a JSONException here reaches the outer
                // catch and load returns false.
                JSONObject jsonObject = new JSONObject(JSONFileLoader.loadJSONFromVMDFile(this.vmdFile));

                // Only the top-level "features" key is used; if it is absent the loop ends and
                // load returns true with the map unchanged.
                Iterator<String> keys = jsonObject.keys();

                while (keys.hasNext()) {
                    String key = keys.next();

                    if (key.equals("features")) {
                        JSONArray features = jsonObject.getJSONArray(key);

                        for (int featureIdx = 0; featureIdx < features.length(); featureIdx++) {
                            // This call sits outside the per-feature try, so an entry that is not
                            // an object ends the whole load with false.
                            JSONObject feature = features.getJSONObject(featureIdx);
                            JSONObject geometry;
                            JSONObject properties;

                            // Features without properties or geometry are skipped silently,
                            // without logging.
                            if (!feature.has("properties")) {
                                continue;
                            }

                            if (!feature.has("geometry")){
                                continue;
                            }

                            try {
                                properties = feature.getJSONObject("properties");
                                geometry = feature.getJSONObject("geometry");

                                // Each missing property becomes an empty string, so the
                                // comparisons and isEmpty checks below never see null.
                                String unitId = properties.has("UNIT_ID") ? properties.getString("UNIT_ID") : "";
                                String featureId = properties.has("FEATURE_ID") ? properties.getString("FEATURE_ID") : "";
                                String classValue = properties.has("class") ? properties.getString("class") : "";
                                String name = properties.has("NAME") ? properties.getString("NAME") : "";
                                String buildingId = properties.has("BUILDING_ID") ? properties.getString("BUILDING_ID") : "";
                                String floorId = properties.has("FLOOR_ID") ? properties.getString("FLOOR_ID") : "";
                                String floorOrdinal = properties.has("FLOOR_ORDINAL") ? properties.getString("FLOOR_ORDINAL") : "";
                                String category = properties.has("category") ? properties.getString("category") : "";
                                String placeId = properties.has("placeId") ? properties.getString("placeId") : "";

                                // Outdoor building and floor are looked up up front for every
                                // feature, whatever its class.
                                MapOutdoorBuilding outdoorBuilding = this.map.getOutdoorBuildingWithId(buildingId);
                                BaseMapBuildingFloor outdoorFloor = null;

                                if (outdoorBuilding != null) {
                                    outdoorFloor = outdoorBuilding.getFloorWithId(floorId);
                                }

                                this.currentBuilding = this.map.getBuildingWithId(buildingId);

                                if (this.currentBuilding != null) {
                                    this.currentFloor = this.currentBuilding.getFloorWithId(floorId);
                                }

                                // Outdoor routing depends only on the building id; for example
                                // "Venue-Outdoors" lowercases to contain "outdoors", so its
                                // features go to outdoor floors.
                                boolean isOutdoorGeometry = buildingId.toLowerCase().contains("outdoors");

                                // Unrecognised type names map to OTHER, for which parseCoordinates
                                // returns an empty list.
                                GeometryType geometryType = GeometryType.fromString(geometry.getString("type"));
                                JSONArray coordinates = geometry.getJSONArray("coordinates");

                                // Building and floor cases end with continue and never reach the
                                // handling below; venue and venue-outdoors use break, so those
                                // features still go through the floor check and class handling
                                // after the switch.
                                switch (classValue) {
                                    case "venue":
                                        List<List<LatLng>> mapCoordinates = this.parseCoordinates(coordinates, geometryType);
                                        this.map.setCoordinates(mapCoordinates);
                                        this.map.setVenueId(featureId);
                                        break;
                                    case "building":
                                        // Creates the building on first sight, so a building
                                        // feature works whether or not the Map already holds it.
                                        this.currentBuilding = this.map.getBuildingWithId(buildingId);

                                        if (this.currentBuilding == null) {
                                            this.currentBuilding = new MapBuilding(buildingId);
                                            this.map.addBuilding(this.currentBuilding);
                                        }

                                        this.currentBuilding.setName(name);
                                        this.currentBuilding.setGeometryType(geometry.getString("type"));
                                        this.currentBuilding.setGeojsonCoordinates(coordinates);
                                        this.currentBuilding.setCateogry(category);
                                        this.currentBuilding.setPlaceId(placeId);

                                        mapCoordinates = this.parseCoordinates(coordinates, geometryType);
                                        this.currentBuilding.setCoordinates(mapCoordinates);

                                        continue;
                                    case "venue-outdoors":
                                        // An outdoor area without a NAME is given the name
                                        // "Outdoors".
                                        if (name == null || name.isEmpty()) {
                                            name = "Outdoors";
                                        }

                                        MapOutdoorBuilding mapOutdoorBuilding = this.map.getOutdoorBuildingWithId(buildingId);

                                        if (mapOutdoorBuilding == null) {
                                            mapOutdoorBuilding = new MapOutdoorBuilding(buildingId);
                                            this.map.addOutdoorBuilding(mapOutdoorBuilding);
                                        }

                                        mapOutdoorBuilding.setName(name);
                                        mapOutdoorBuilding.setGeometryType(geometry.getString("type"));
                                        mapOutdoorBuilding.setGeojsonCoordinates(coordinates);
                                        mapOutdoorBuilding.setCateogry(category);
                                        mapOutdoorBuilding.setPlaceId(placeId);

                                        mapCoordinates = this.parseCoordinates(coordinates, geometryType);
                                        mapOutdoorBuilding.setCoordinates(mapCoordinates);
                                        break;
                                    case "floor":
                                        // An indoor floor feature is ignored when its BUILDING_ID
                                        // matched no building, so building features must come
                                        // first.
                                        if (!isOutdoorGeometry) {
                                            if (this.currentBuilding != null) {
                                                this.currentFloor = this.currentBuilding.getFloorWithId(floorId);

                                                if (this.currentFloor == null) {
                                                    // A new floor gets the ordinal as text here, and the
                                                    // parsed integer below when it is not empty.
                                                    this.currentFloor = new MapBuildingFloor(floorId, name, floorOrdinal);
                                                    this.currentBuilding.addFloor(this.currentFloor);
                                                }

                                                this.currentFloor.setName(name);

                                                if (!floorOrdinal.isEmpty()) {
                                                    // Text such as "2" or "-1" parses to 2 or -1;
                                                    // non-numeric text throws NumberFormatException. The
                                                    // inner catch logs it, and the floor stays added and
                                                    // named.
                                                    this.currentFloor.setOrdinal(Integer.parseInt(floorOrdinal));
                                                }

                                                this.currentFloor.setCateogry(category);
                                                this.currentFloor.setPlaceId(placeId);
                                                this.currentFloor.setGeometryType(geometry.getString("type"));
                                                this.currentFloor.setGeojsonCoordinates(coordinates);

                                                mapCoordinates = this.parseCoordinates(coordinates, geometryType);
                                                this.currentFloor.setCoordinates(mapCoordinates);
                                            }
                                        } else {
                                            // When FLOOR_ID matched no outdoor floor, the
                                            // FEATURE_ID is used as the outdoor floor's id
                                            // instead, and the floor is created if absent.
                                            if (outdoorFloor == null && outdoorBuilding != null) {
                                                MapOutdoorBuildingFloor existingFloor = outdoorBuilding.getFloorWithId(featureId);

                                                if (existingFloor == null) {
                                                    existingFloor = new MapOutdoorBuildingFloor(featureId);
                                                    outdoorBuilding.addFloor(existingFloor);
                                                }

                                                outdoorFloor = existingFloor;
                                            }

                                            outdoorFloor.setName(name);

                                            if (!floorOrdinal.isEmpty()) {
                                                outdoorFloor.setOrdinal(Integer.parseInt(floorOrdinal));
                                            }

                                            outdoorFloor.setCateogry(category);
                                            outdoorFloor.setPlaceId(placeId);
                                            outdoorFloor.setGeometryType(geometry.getString("type"));
                                            outdoorFloor.setGeojsonCoordinates(coordinates);

                                            mapCoordinates = this.parseCoordinates(coordinates, geometryType);
                                            outdoorFloor.setCoordinates(mapCoordinates);
                                        }
                                        continue;
                                }

                                // Later classes need a floor. Outdoor features are skipped when
                                // FLOOR_ID matched no outdoor floor, and indoor ones when no floor
                                // can be resolved.
                                if (isOutdoorGeometry) {
                                    if (outdoorFloor == null) {
                                        continue;
                                    }
                                } else if (this.currentFloor == null) {
                                    // The indoor floor is resolved again only when it is unset; a
                                    // floor still set from an earlier feature is used as is.
                                    this.currentBuilding = this.map.getBuildingWithId(buildingId);

                                    if (this.currentBuilding != null) {
                                        this.currentFloor = this.currentBuilding.getFloorWithId(floorId);
                                    }

                                    if (this.currentFloor == null) {
                                        continue;
                                    }
                                }

                                // A roomhotspot point sets the hotspot of the unit named by
                                // UNIT_ID.
                                if (classValue.equals("roomhotspot")) {
                                    LatLng location = parseLatLng(coordinates);

                                    MapUnit mapUnit = null;

                                    if (this.currentFloor != null) {
                                        mapUnit = this.currentFloor.getMapUnit(unitId);
                                    }

                                    // The outdoor floor is searched only for outdoor features,
                                    // after the current floor has no such unit.
                                    if (mapUnit == null && isOutdoorGeometry) {
                                        mapUnit = outdoorFloor.getMapUnit(unitId);
                                    }

                                    // A hotspot with non-point coordinates or an unknown unit is
                                    // dropped without logging.
                                    if (location != null && mapUnit != null) {
                                        mapUnit.setHotSpotLocation(location);
                                    }

                                } else if (classValue.startsWith("node") && !this.options.getEnabled()) {
                                    if (this.currentFloor == null && this.currentBuilding != null) {
                                        this.currentFloor = this.currentBuilding.getFloorWithId(floorId);
                                    }

                                    // Node features whose coordinates are not a two-value point
                                    // create no waypoint.
                                    LatLng location = parseLatLng(coordinates);

                                    if (location != null) {
                                        // Waypoints are keyed by FEATURE_ID, so a repeated id
                                        // moves the same waypoint to the newer location instead of
                                        // adding a second one.
                                        Waypoint waypoint = isOutdoorGeometry ? outdoorFloor.getWaypointWithId(featureId) : this.currentFloor.getWaypointWithId(featureId);

                                        if (waypoint == null) {
                                            waypoint = new Waypoint(featureId, location);
                                            if (isOutdoorGeometry) {
                                                outdoorFloor.addWaypoint(waypoint);
                                            } else {
                                                this.currentFloor.addWaypoint(waypoint);
                                            }
                                        }

                                        // Uses the unit id held by the waypoint, looked up on the
                                        // same floor that holds the waypoint.
                                        MapUnit mapUnit = isOutdoorGeometry ? outdoorFloor.getMapUnit(waypoint.getUnitId()) : this.currentFloor.getMapUnit(waypoint.getUnitId());

                                        // Also runs for existing waypoints, so the latest
                                        // feature's location always wins.
                                        waypoint.setLocation(location);

                                        if (waypoint.getPublicDescription().isEmpty() && mapUnit != null && !mapUnit.getName().isEmpty() && mapUnit.getType() != MapUnitType.WALKWAY) {
                                            // If we have a matching named unit that isn't a walkway and the waypoint is a room, auto-label it based on the unit name.
                                            if (waypoint.getType() == WaypointType.ROOM || waypoint.getType() == WaypointType.NAVIGABLE_ROOM) {
                                                // Auto-labeling needs an empty description, a named
                                                // unit that is not a walkway, and a room or
                                                // navigable room waypoint. The waypoint is then
                                                // marked so it is not auto-labeled again, and is set
                                                // as triaged.
                                                BaseLogger.logDebug(String.format("Auto-labeling '%s' based on it's unit name: '%s'", waypoint.getId(), mapUnit.getName()));

                                                waypoint.setPublicDescription(mapUnit.getName());
                                                waypoint.setCanBeAutolabeled(false);
                                                waypoint.setTriaged(true);
                                            }
                                        }
                                    }
                                } else if (!classValue.endsWith("label") && !classValue.startsWith("icon")) {
                                    // Reached by classes that are not roomhotspot, do not end in
                                    // label and do not start with icon. This includes venue and
                                    // venue-outdoors, and node classes when the toggle is enabled.
                                    // A unit is built only when UNIT_ID equals FEATURE_ID or the
                                    // class is floor-fixture or floor-amenity; any other feature
                                    // here is skipped without logging.
                                    if (unitId.equals(featureId) || classValue.equals("floor-fixture") || classValue.equals("floor-amenity")) {

                                        // Logged before the lookup, so the message also appears
                                        // when an existing unit is only updated.
                                        BaseLogger.logDebug(String.format("Created map unit: %s with name: '%s'", featureId, name));
                                        // Units are keyed by FEATURE_ID here, matching UNIT_ID in
                                        // the usual case, so label and icon features can find them
                                        // later.
                                        MapUnit mapUnit = isOutdoorGeometry ? outdoorFloor.getMapUnit(featureId) : this.currentFloor.getMapUnit(featureId);

                                        if (mapUnit == null) {
                                            mapUnit = new MapUnit(featureId);
                                            if (isOutdoorGeometry) {
                                                outdoorFloor.addMapUnit(mapUnit);
                                            } else {
                                                this.currentFloor.addMapUnit(mapUnit);
                                            }
                                        }

                                        mapUnit.setName(name);
                                        mapUnit.setGeometryType(geometry.getString("type"));
                                        mapUnit.setGeojsonCoordinates(coordinates);
                                        mapUnit.setFloor(isOutdoorGeometry ? outdoorFloor : this.currentFloor);
                                        // The unit type is derived from the raw class string.
                                        mapUnit.setType(MapUnitType.fromString(classValue));
                                        mapUnit.setCategory(category);
                                        mapUnit.setPlaceId(placeId);

                                        // Parsed coordinates are stored beside the raw GeoJSON
                                        // array set above.
                                        List<List<LatLng>> mapCoordinates = this.parseCoordinates(coordinates, geometryType);
                                        mapUnit.setCoordinates(mapCoordinates);

                                        if (isOutdoorGeometry) {
                                            mapUnit.setFloor(outdoorFloor);
                                        } else {
                                            mapUnit.setFloor(this.currentFloor);
                                        }
                                    }
                                } else {
                                    // Remaining classes end in label or start with icon; they
                                    // decorate the unit named by UNIT_ID and create it if it does
                                    // not exist yet.
                                    LatLng location = parseLatLng(coordinates);
                                    MapUnit mapUnit = isOutdoorGeometry ? outdoorFloor.getMapUnit(unitId) : this.currentFloor.getMapUnit(unitId);

                                    if (mapUnit == null) {
                                        mapUnit = new MapUnit(unitId);
                                        if (isOutdoorGeometry) {
                                            outdoorFloor.addMapUnit(mapUnit);
                                        } else {
                                            this.currentFloor.addMapUnit(mapUnit);
                                        }
                                    }

                                    // The unit's name is overwritten with this feature's NAME,
                                    // even when that NAME is empty.
                                    mapUnit.setName(name);

                                    if (location != null) {
                                        // A class ending in label wins over an icon prefix, so
                                        // "icon-label" sets a label location, not an icon
                                        // location. Icon features store their class string as the
                                        // icon name.
                                        if (classValue.endsWith("label")) {
                                            mapUnit.setLabelLocation(location);
                                        } else {
                                            mapUnit.setIconLocation(location);
                                            mapUnit.setIcon(classValue);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // One bad feature is logged and the loop goes on; changes it
                                // already made to the model are kept.
                                BaseLogger.logError(String.format("Problem parsing feature from geojson file: %s", e.getLocalizedMessage()));
                            }
                        }
                    }
                }
        } catch (JSONException e) {
            // Only parse errors outside the per-feature try reach here, and they stop the load for
            // all remaining features.
            BaseLogger.logError(String.format("Error occurred while parsing geojson: %s", e.getLocalizedMessage()));
            return false;
        }

        // Returns true even when individual features failed and were logged.
        return true;
    }

    /**
     * Parses a LatLng from the geojson json file.
     *
     * @param coordinatesArray The JSONArray holding the coordinates of the MapUnit object.
     * @return Returns the LatLng object.
     */
    private static LatLng parseLatLng(JSONArray coordinatesArray) {
        // Only a two-value position is accepted; a position with altitude, such as [lng, lat,
        // alt], yields null.
        if (coordinatesArray.length() == 2) {
            // GeoJSON lists longitude first, so [151.2, -33.9] becomes latitude -33.9 and
            // longitude 151.2.
            double lat = coordinatesArray.getDouble(1);
            double lng = coordinatesArray.getDouble(0);
            return new LatLng(lat, lng);
        }
        return null;
    }

    /**
     * Defines how coordinates are parsed from a geojson file. Different parsers depend on the level type.
     *
     * @param coordinatesArray The JSONArray holding the coordinates for the MapUnit object.
     * @param geometryType The geometry type (polygon, multi-polygon) used to determine the correct parser to use.
     *
     * @return Returns the list of arrays for the coordinates.
     */
    private List<List<LatLng>> parseCoordinates(JSONArray coordinatesArray, GeometryType geometryType) {
        // Each inner list is one ring or point; an empty outer list means nothing usable was
        // found.
        List<List<LatLng>> mapCoordinates = new ArrayList<>();

        // A point yields one single-element list, or an empty result if the position is not two
        // values.
        if (geometryType == GeometryType.POINT) {
            LatLng location = parseLatLng(coordinatesArray);

            if (location != null) {
                mapCoordinates.add(Arrays.asList(location));
            }
        } else if (geometryType == GeometryType.POLYGON || geometryType == GeometryType.MULTI_POLYGON) {
            // For a Polygon this is the outer ring, and holes are not read. For a MultiPolygon it
            // is the first polygon, whose rings are read below, and later polygons are ignored.
            JSONArray coordsArray = coordinatesArray.getJSONArray(0);
            List<LatLng> coords = new ArrayList<>();

            for (int coordinateIdx = 0; coordinateIdx < coordsArray.length(); coordinateIdx++) {
                JSONArray coordinateArray = coordsArray.getJSONArray(coordinateIdx);

                // Polygon positions are gathered into one list, and invalid positions are dropped.
                if (geometryType == GeometryType.POLYGON) {
                    LatLng coordinate = parseLatLng(coordinateArray);
                    if (coordinate != null) {
                        coords.add(coordinate);
                    }
                } else if (geometryType == GeometryType.MULTI_POLYGON) {
                    // Each ring of the first MultiPolygon polygon becomes its own list, added even
                    // if every position in it was invalid.
                    List<LatLng> coordinates = new ArrayList<>();

                    for (int multiPolygonCoordIdx = 0; multiPolygonCoordIdx < coordinateArray.length(); multiPolygonCoordIdx++) {
                        JSONArray multiPolygonCoordArray = coordinateArray.getJSONArray(multiPolygonCoordIdx);
                        LatLng multiPolygonCoord = parseLatLng(multiPolygonCoordArray);

                        if (multiPolygonCoord != null) {
                            coordinates.add(multiPolygonCoord);
                        }
                    }

                    mapCoordinates.add(coordinates);
                }
            }

            // For MultiPolygon the polygon list stays empty, so only the ring lists collected
            // above are returned.
            if (!coords.isEmpty()) {
                mapCoordinates.add(coords);
            }
        } else {
            // LineString and other types are logged and return an empty list.
            BaseLogger.logDebug(String.format("Unsupported geometry type: %s", geometryType));
        }

        // The caller gets a new list on each call.
        return mapCoordinates;
    }
}
