/*
 * Builds and holds a parsed venue map: indoor and outdoor buildings with their floors, waypoints
 * and units, a table of waypoint neighbors, and a routing graph. The static load methods fill a
 * new instance in one of two ways. They either unzip the collection and hand it to a legacy loader
 * found by reflection, or they parse the XML metadata and the geojson files into it. After
 * parsing, a fixed sequence of post-processing steps recalculates waypath weights, builds the
 * graph, marks straight-through waypoints, loads custom map info, merges unnamed fixtures with
 * amenities, labels waypoints from their neighbors and reports unclaimed destinations, and load
 * then decides whether the venue is geolocated. Path search, turn-by-turn directions and the
 * lookups work on that filled state, and further accessors reread the raw files from disk with
 * empty fallbacks.
 */
package com.fenterio.vmms.vmd.model;

import com.fenterio.vmms.Constants;
import com.fenterio.vmms.geojson.GeoJsonLoader;
import com.fenterio.vmms.geojson.VenueMapParser;
import com.fenterio.vmms.routing.ShortestPathSearch;
import com.fenterio.vmms.routing.WayfindingGraph;
import com.fenterio.vmms.geometry.points.Toggle;
import com.fenterio.vmms.util.MapUtil;
import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.vmd.MapDelegate;
import com.fenterio.vmms.vmd.VMXMLMetadataParser;
import com.fenterio.vmms.vmd.enums.GeojsonFile;
import com.fenterio.vmms.vmd.enums.MapProvider;
import com.fenterio.vmms.vmd.enums.VMProcessingMode;
import com.fenterio.vmms.vmd.interfaces.VMDCallback;
import com.fenterio.vmms.vmd.interfaces.VMDFile;
import com.fenterio.vmms.wayfinding.WayfindingAlgorithm;
import com.fenterio.vmms.wayfinding.WayfindingDelegate;
import com.fenterio.vmms.wayfinding.enums.MapUnitType;
import com.fenterio.vmms.wayfinding.enums.WaypointType;
import com.fenterio.vmms.wayfinding.model.DirectionIndicator;
import com.fenterio.vmms.wayfinding.model.LatLng;
import com.fenterio.vmms.wayfinding.model.LatLngBounds;
import com.fenterio.vmms.wayfinding.model.MapDirectionStep;
import com.fenterio.vmms.wayfinding.model.TurnByTurnDirectionOptions;
import com.fenterio.vmms.wayfinding.model.WayfindingOptions;
import com.fenterio.vmms.wayfinding.model.Waypath;
import com.fenterio.vmms.wayfinding.model.Waypoint;
import com.fenterio.vmms.wayfinding.model.WaypointLabelOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Mutable, with no locking apart from the synchronized path search. Load fills it on one thread,
 * and the getters return the live collections themselves rather than copies.
 */
public final class Map {
    /**
     * Final and set only by the constructor; the synchronous load passes null, so maps built there
     * have no delegate.
     */
    private final MapDelegate delegate;
    /**
     * Indoor buildings keyed by building id, as addBuilding stores them, so a second building with
     * the same id replaces the first. Every lookup here walks this map in HashMap order, which is
     * unspecified.
     */
    private java.util.Map<String, MapBuilding> buildings;
    /**
     * Outdoor counterpart of buildings, filled by addOutdoorBuilding and searched only by the
     * outdoor lookup methods.
     */
    private java.util.Map<String, MapOutdoorBuilding> outdoorBuildings;
    /**
     * Adjacency lists keyed by waypoint id. addNeighborForWaypoints writes each edge in both
     * directions, and each list holds a given neighbor once. Classification and labeling in load
     * read it.
     */
    private java.util.Map<String, List<Waypoint>> neighborsByWaypointId;
    /**
     * If this is already set when load reaches its geolocation step it is kept; otherwise load
     * fills it with the average of the indoor building centers.
     */
    private LatLng centerPoint;
    /**
     * Stays 0 until setInitialZoom is called, and initialBearing below behaves the same way.
     */
    private float initialZoom;
    private float initialBearing;
    private List<List<LatLng>> coordinates;
    /**
     * Starts as an empty string rather than null; only setVenueId changes it.
     */
    private String venueId;
    /**
     * Returned by both getBounds and getVenueBounds, and written only through setBounds.
     */
    private LatLngBounds bounds;
    /**
     * Built by load only in the non-hiding branch, or supplied through setGraph. The path search
     * applies its options to this object, so option state outlives each search.
     */
    private WayfindingGraph graph;
    /**
     * LEGACY when the reflective legacy loader handled the collection, DEFAULT otherwise.
     */
    private VMProcessingMode processingMode;
    /**
     * Written once at the end of a successful load. It is false when there are no indoor buildings
     * or when their average center lies in the box around 0,0.
     */
    private boolean geolocated;

    /**
     * Order matters, because getGeoJsonString selects entries by fixed position, so the collection
     * must return the files in that order.
     */
    private VMDFile[] mapGeojsonFiles;
    /**
     * Set only in the non-legacy branch of load, and used by getMapXmlFile to reread the XML text.
     */
    private VMDFile mapXmlFile;
    /**
     * Set only in the legacy branch of load, and used by getLegacyMapXmlFile.
     */
    private VMDFile legacyMapXmlFile;

    /**
     * Defaults to 1 and changes only through setVersion.
     */
    private double version;
    private boolean legacyVmd;

    /**
     * Filled by load from the parser's coordinate validity checks; the getter returns this same
     * list.
     */
    private List<MapProvider> availableMapProviders;

    /**
     * Sets defaults: version 1, not legacy, an empty venue id, empty building, outdoor and
     * neighbor maps, DEFAULT mode and no providers. bounds, graph, coordinates, centerPoint and
     * the file references stay null until load or a setter fills them.
     */
    public Map(MapDelegate delegate) {
        this.version = 1;
        this.legacyVmd = false;
        this.venueId = "";
        this.buildings = new HashMap();
        this.outdoorBuildings = new HashMap();
        this.neighborsByWaypointId = new HashMap();
        this.delegate = delegate;
        this.processingMode = VMProcessingMode.DEFAULT;
        this.availableMapProviders = new ArrayList();
    }

    /**
     * Parses the collection into a new map and runs the post-processing passes. Any exception from
     * parsing or post-processing is logged and rethrown, so the geolocation step at the end runs
     * only after success. enableHiding seeds the Toggle handed to the XML parser and to every
     * geojson loader.
     */
    public static Map load(VMDFileCollection fileCollection, WaypointLabelOptions waypointOptions, Boolean enableHiding) throws Exception {
        Map map = new Map(null);

        try {
            // Only zip collections need extraction; other collection types are read as they are.
            if (fileCollection instanceof VMDZipFileCollection) {
                // A collection that reports it cannot be unzipped is rejected before any
                // extraction is tried.
                if (!fileCollection.canUnzipFiles()) {
                    BaseLogger.logWarn(String.format("VMD zip file does not exist."));
                    throw new Exception("VMD zip file does not exist.");
                }

                // Unzip time is logged in milliseconds, while every later step divides by 1000 and
                // logs seconds.
                double startTime = (double)System.currentTimeMillis();
                fileCollection.unzipFiles();
                double endTime = (double)System.currentTimeMillis();
                BaseLogger.logDebug(String.format("Time to unzip files: %f", endTime - startTime));
            }

            VMDFile legacySitemap = fileCollection.getSitemapXmlFile();
            // An existing sitemap decides the branch on its own. The venue is treated as legacy
            // even if a map XML file is also present.
            boolean isLegacyVenue = legacySitemap != null && legacySitemap.exists();
            if (isLegacyVenue) {
                try {
                    // The legacy loader lives in an optional jar and is looked up by name.
                    Class<?> legacyMapClass = Class.forName("com.fenterio.legacy.vmd.model.Map");
                    // The static method is looked up with the exact parameter types (collection,
                    // Map) and invoked with a null target, so the legacy code fills this same
                    // instance.
                    Method legacyLoad = legacyMapClass.getMethod("legacyLoadFromCollection", VMDFileCollection.class, Map.class);
                    BaseLogger.logInfo("[START] Processing LEGACY zip.");
                    map.processingMode = VMProcessingMode.LEGACY;
                    map.legacyVmd = true;
                    map.legacyMapXmlFile = legacySitemap;
                    // Method.invoke wraps any failure inside the legacy loader in an
                    // InvocationTargetException. That exception is not caught below and reaches
                    // the outer handler.
                    legacyLoad.invoke(null, fileCollection, map);
                    BaseLogger.logInfo("[END] Processing LEGACY zip.");
                } catch (ClassNotFoundException e) {
                    BaseLogger.logInfo("Could not find legacy map class for processing legacy vmd: " + e.toString());
                    throw new Exception("Error processing Legacy VMD. You need to include the vmsdk-legacy.jar in your project.");
                }
            } else {
                VMDFile mapXml = fileCollection.getMapXmlFile();
                map.mapXmlFile = mapXml;
                map.mapGeojsonFiles = fileCollection.getMapGeojsonFiles();
                VMDFile customMapInfo = fileCollection.getCustomMapInfoJsonFile();
                // One toggle is shared by the XML parser and every geojson loader. Its state after
                // parsing decides whether post-processing runs at all.
                Toggle toggle = new Toggle();
                toggle.setEnabled(enableHiding);
                map.processingMode = VMProcessingMode.DEFAULT;
                // A null or nonexistent map XML ends the load in the else branch with an exception
                // naming the path, or "NULL" when there is no file reference.
                if (mapXml != null && mapXml.exists()) {
                    long startTime = System.currentTimeMillis();
                    BaseLogger.logDebug(String.format("Parsing XML file: %s", mapXml));
                    InputStream inputStream = mapXml.getInputStream();
                    VMXMLMetadataParser parser = new VenueMapParser(map, toggle, inputStream);
                    // A false result from parse becomes an exception with the parser's own error
                    // attached as its cause.
                    if (!parser.parse()) {
                        throw new Exception("Unable to parse the VMD file. Ensure your xml is valid.", parser.getParseError());
                    }

                    long endTime = System.currentTimeMillis();
                    BaseLogger.logDebug(String.format("Time to parse XML (includes file d/l time): %fs", (endTime - startTime) / 1000.0F));
                    // Providers are added only for the coordinate sets the parser reports as
                    // valid; with neither, the list stays empty.
                    if (parser.getHasValidAppleCoordinates()) {
                        map.availableMapProviders.add(MapProvider.APPLE);
                    }

                    if (parser.getHasValidGoogleCoordinates()) {
                        map.availableMapProviders.add(MapProvider.GOOGLE_MAPS);
                    }

                    // A missing or empty geojson array is fatal. Individual entries that do not
                    // exist are skipped silently in the loop below.
                    if (map.mapGeojsonFiles == null || map.mapGeojsonFiles.length == 0) {
                        BaseLogger.logWarn("Geojson files does not exist.");
                        throw new Exception("Geojson files does not exist.");
                    }

                    for (VMDFile mapGeojson : map.mapGeojsonFiles) {
                        if (mapGeojson.exists()) {
                            BaseLogger.logDebug(String.format("Parsing geojson file: '%s'", mapGeojson));
                            startTime = System.currentTimeMillis();
                            GeoJsonLoader loader = new GeoJsonLoader(map, mapGeojson, toggle);
                            // Loading stops at the first file whose loader reports failure. The
                            // partly filled map is then dropped, because the exception propagates
                            // instead of returning it.
                            boolean success = loader.load();
                            if (!success) {
                                throw new Exception(String.format("Unable to parse the VMD geojson file. - %s", mapGeojson.getFilePath()));
                            }

                            endTime = System.currentTimeMillis();
                            BaseLogger.logDebug(String.format("Time to parse GEOJSON (includes file d/l time): %fs", (endTime - startTime) / 1000.0F));
                        }
                    }

                    // The post-processing passes below run only when the toggle is disabled after
                    // parsing. With hiding enabled, the map is returned without a graph, merges or
                    // labels, so a path search needs setGraph first.
                    if (!toggle.getEnabled()) {
                        startTime = System.currentTimeMillis();
                        // Indoor and outdoor buildings are collected together so that floors of
                        // both kinds get their waypath weights recalculated.
                        List<BaseMapBuilding> buildings = new ArrayList();
                        buildings.addAll(map.getBuildings().values());
                        buildings.addAll(map.getOutdoorBuildings().values());

                        for (BaseMapBuilding building : buildings) {
                            for (BaseMapBuildingFloor floor : building.getFloors().values()) {
                                floor.recalculateWaypathWeights();
                            }
                        }

                        endTime = System.currentTimeMillis();
                        BaseLogger.logDebug(String.format("Time to recalculate waypath weights: %fs", (endTime - startTime) / 1000.0F));
                        startTime = System.currentTimeMillis();
                        // Built only after every floor's weights have been recalculated, and from
                        // both building maps.
                        map.graph = new WayfindingGraph(map.buildings, map.outdoorBuildings);
                        endTime = System.currentTimeMillis();
                        BaseLogger.logDebug(String.format("Time to make WF connections: %fs", (endTime - startTime) / 1000.0F));
                        startTime = System.currentTimeMillis();

                        // A plain waypoint between exactly two plain waypoints is not described when the path barely bends there.
                        for (MapBuilding building : map.buildings.values()) {
                            for (BaseMapBuildingFloor mbf : building.getFloors().values()) {
                                // Only indoor buildings are visited here, so outdoor waypoints
                                // never have doNotDescribe set by this pass.
                                for (Waypoint waypoint : mbf.getWaypoints()) {
                                    int numberOfWaypointNeighbors = 0;
                                    if (waypoint.getType() == WaypointType.WAYPOINT) {
                                        for (Waypoint neighbor : map.getNeighborsForWaypointWithId(waypoint.getId())) {
                                            if (neighbor.getType() != WaypointType.WAYPOINT) {
                                                // Any neighbor of another type disqualifies the
                                                // waypoint. The count is reset to 0 and the scan
                                                // stops, so the two-neighbor test below fails.
                                                numberOfWaypointNeighbors = 0;
                                                break;
                                            }
                                            ++numberOfWaypointNeighbors;
                                        }

                                        // Example: plain waypoint W with plain neighbors A and B
                                        // counts 2 and is measured. With A, B and C it counts 3
                                        // and is left as it was. With A and an elevator the count
                                        // is 0.
                                        if (numberOfWaypointNeighbors == 2) {
                                            List<Waypoint> neighbors = map.getNeighborsForWaypointWithId(waypoint.getId());
                                            // For a two-element list, the first and last entries
                                            // are the two neighbors, and the angle is taken at W
                                            // between them. The resulting map is handed whole to
                                            // DirectionIndicator.
                                            java.util.Map angleAndDirection = MapUtil.angleAndDirectionBetweenLocations(neighbors.get(0).getLocation(), waypoint.getLocation(), neighbors.get(neighbors.size() - 1).getLocation());
                                            DirectionIndicator indicator = new DirectionIndicator(angleAndDirection);
                                            // The flag is overwritten with the comparison in both
                                            // directions. Example: with a threshold of 20, an
                                            // angle of 10 sets it to true, and an angle of 35 sets
                                            // it to false.
                                            waypoint.setDoNotDescribe(indicator.getAngle() < waypointOptions.getDoNotDescribeAngleOfImportance());
                                            if (waypoint.isDoNotDescribe()) {
                                                BaseLogger.logDebug(String.format("Do not describe waypoint: %s because angle is %.2f", waypoint, indicator.getAngle()));
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        endTime = System.currentTimeMillis();
                        BaseLogger.logDebug(String.format("Time to CLASSIFY waypoints: %fs", (endTime - startTime) / 1000.0F));
                        startTime = System.currentTimeMillis();
                        // Runs after classification and before the merge and labeling passes,
                        // using the same options object that labeling uses later.
                        CustomMapInfo.load(customMapInfo, map, waypointOptions);
                        endTime = System.currentTimeMillis();
                        BaseLogger.logDebug(String.format("Time to parse CUSTOM MAP INFO (includes file d/l time): %fs", (endTime - startTime) / 1000.0F));
                        startTime = System.currentTimeMillis();

                        // Merge unnamed fixture polygons with the named amenity points that lie inside them.
                        BaseLogger.logInfo("Associating pesudo-amenities with their correct fixture units...");
                        int changes = 0;
                        // Indoor and outdoor floors are gathered into one list so the merge covers
                        // both kinds.
                        List<BaseMapBuildingFloor> floors = new ArrayList<>();
                        for (MapBuilding building : map.buildings.values()) {
                            floors.addAll(building.getFloors().values());
                        }

                        for (MapOutdoorBuilding building : map.outdoorBuildings.values()) {
                            floors.addAll(building.getFloors().values());
                        }

                        for (BaseMapBuildingFloor floor : floors) {
                            // A copy, since merged amenities are removed from the floor below.
                            for (MapUnit unit : new ArrayList<>(floor.getMapUnits())) {
                                // A candidate fixture has no name and a first coordinate ring of
                                // more than two points, so points and two-point lines are never
                                // filled from an amenity.
                                if (unit.getType() == MapUnitType.FIXTURE && (unit.getName() == null || unit.getName().isEmpty()) && !unit.getCoordinates().isEmpty() && unit.getCoordinates().get(0).size() > 2) {
                                    for (MapUnit amenityUnit : floor.getMapUnits()) {
                                        // A match is a named amenity with exactly one coordinate
                                        // list whose center lies inside the fixture's rings. The
                                        // first such amenity in unit order wins.
                                        if (amenityUnit.getType() == MapUnitType.AMENITY && amenityUnit.getName() != null && !amenityUnit.getName().isEmpty() && amenityUnit.getCoordinates().size() == 1 && MapUtil.pointIsInMultiPolygon(unit.getCoordinates(), amenityUnit.getCenterLocation())) {
                                            BaseLogger.logDebug(String.format("Merging %s with %s", amenityUnit, unit));
                                            // The fixture always takes the amenity's name. It
                                            // takes the label location and hot spot only where it
                                            // has none of its own.
                                            unit.setName(amenityUnit.getName());
                                            if (unit.getLabelLocation() == null && amenityUnit.getLabelLocation() != null) {
                                                unit.setLabelLocation(amenityUnit.getLabelLocation());
                                            }

                                            if (unit.getHotSpotLocation() == null && amenityUnit.getHotSpotLocation() != null) {
                                                unit.setHotSpotLocation(amenityUnit.getHotSpotLocation());
                                            }

                                            if (!unit.hasIcon() && amenityUnit.hasIcon()) {
                                                // Icon and icon location are copied as a pair, and
                                                // only when the fixture has no icon.
                                                unit.setIcon(amenityUnit.getIcon());
                                                unit.setIconLocation(amenityUnit.getIconLocation());
                                            }

                                            // The amenity's wayfinding nodes move to the fixture,
                                            // so they are still claimed by a unit once the amenity
                                            // is removed.
                                            for (Waypoint node : amenityUnit.getWayfindingNodes()) {
                                                BaseLogger.logDebug(String.format("Transferring %s to %s", node, unit));
                                                unit.addWayfindingNode(node);
                                            }

                                            for (Waypoint node : unit.getWayfindingNodes()) {
                                                // Only destination nodes with a non-null but empty
                                                // description that allow autolabeling take the
                                                // fixture's name; nodes already described keep their
                                                // text.
                                                if (node.isDestinationType() && node.getPublicDescription() != null && node.getPublicDescription().isEmpty() && node.canBeAutolabeled()) {
                                                    BaseLogger.logDebug(String.format("Auto-labeling %s to %s", node, unit.getName()));
                                                    node.setPublicDescription(unit.getName());
                                                }
                                            }

                                            // Removal goes through the floor's id-keyed map. The
                                            // break right after stops the inner loop from carrying
                                            // on over the collection it just changed, and it
                                            // limits each fixture to one amenity.
                                            floor.getMapUnitsMap().remove(amenityUnit.getId());
                                            ++changes;
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        BaseLogger.logInfo(String.format("Done associating pseudo-amenities with their correct fixture units. There were %d changes.", changes));
                        endTime = System.currentTimeMillis();
                        BaseLogger.logDebug(String.format("Time to ASSOCIATE amenities/fixtures: %fs", (endTime - startTime) / 1000.0F));
                        startTime = System.currentTimeMillis();
                        // Labeling runs after the merge, so fixtures carry their adopted names
                        // when waypoints are matched against named fixtures.
                        map.labelWaypoints(waypointOptions);
                        endTime = System.currentTimeMillis();
                        BaseLogger.logDebug(String.format("Time to LABEL waypoints: %fs", (endTime - startTime) / 1000.0F));

                        // Report destination waypoints that no non-walkway unit claims.
                        BaseLogger.logInfo("Verifying all destination nodes are associated with map units.");
                        int errors = 0;
                        List<BaseMapBuildingFloor> floorsToVerify = new ArrayList<>();
                        for (MapBuilding building : map.buildings.values()) {
                            floorsToVerify.addAll(building.getFloors().values());
                        }

                        for (MapOutdoorBuilding building : map.outdoorBuildings.values()) {
                            floorsToVerify.addAll(building.getFloors().values());
                        }

                        for (BaseMapBuildingFloor floor : floorsToVerify) {
                            // A copy of the floor's waypoint map, so striking claimed nodes leaves
                            // the floor itself untouched.
                            java.util.Map<String, Waypoint> wayfindingNodes = new HashMap<>(floor.getWaypointsMap());
                            for (MapUnit unit : floor.getMapUnits()) {
                                // Walkway units do not count as claiming a node, so a destination
                                // attached only to a walkway stays in the copy and is reported.
                                if (unit.getType() != MapUnitType.WALKWAY) {
                                    for (Waypoint node : unit.getWayfindingNodes()) {
                                        if (node.isDestinationType()) {
                                            wayfindingNodes.remove(node.getId());
                                        }
                                    }
                                }
                            }

                            // Each destination node still in the copy is counted and logged. The
                            // result is only a warning and never fails the load.
                            for (Waypoint node : wayfindingNodes.values()) {
                                if (node.isDestinationType() && wayfindingNodes.containsKey(node.getId())) {
                                    ++errors;
                                    BaseLogger.logWarn(String.format("%s is not associated with any unit!", node));
                                }
                            }
                        }

                        BaseLogger.logInfo(String.format("Done verifying all destination nodes are associated with map units, there are %d errors", errors));
                    }
                } else {
                    BaseLogger.logWarn(String.format("XML file does not exist. - %s", mapXml != null ? mapXml.getFilePath() : "NULL"));
                    throw new Exception(String.format("XML file does not exist - %s", mapXml != null ? mapXml.getFilePath() : "NULL"));
                }
            }
        } catch (Exception e) {
            // A null localized message is formatted as "null". The original exception is rethrown
            // unchanged, so callers see the real type and cause.
            BaseLogger.logError(String.format("An unknown error occurred while parsing files: %s", e.getLocalizedMessage()));
            throw e;
        }

        // A venue whose buildings average out near 0,0 is treated as not geolocated.
        boolean geolocated = false;
        BaseLogger.logDebug("[START] Determine if VMD is geolocated.");
        // Only indoor buildings contribute, so outdoor buildings affect neither the center nor the
        // geolocated flag.
        List<LatLng> centerLocations = new ArrayList<>(map.buildings.size());
        for (BaseMapBuilding building : map.buildings.values()) {
            centerLocations.add(building.getCenterLocation());
        }

        if (!centerLocations.isEmpty()) {
            // The list of centers is wrapped as the single element of a list of lists to match the
            // shape averageOfCoordinates takes.
            LatLng averageCenter = MapUtil.averageOfCoordinates(Arrays.asList(new List[]{centerLocations}));
            if (map.getCenterPoint() == null) {
                map.setCenterPoint(averageCenter);
            }

            // Example: an average center of 0.5, -0.2 lies between the corners 1,1 and -1,-1, so
            // geolocated stays false. A center of 40.7, -74.0 lies outside and marks the venue
            // geolocated.
            LatLngBounds originBounds = new LatLngBounds(new LatLng(1.0, 1.0), new LatLng(-1.0, -1.0));
            geolocated = !originBounds.containsLocation(averageCenter);
        }

        BaseLogger.logDebug("[END] Determine if VMD is geolocated.");
        // With no indoor buildings the flag stays false, and centerPoint is left untouched.
        map.geolocated = geolocated;
        return map;
    }

    /**
     * Returns at once. MapLoadTask runs the load on a new thread with the delegate and callback,
     * and no reference to that thread is kept.
     */
    public static void load(VMDFileCollection fileCollection, MapDelegate mapDelegate, WaypointLabelOptions labelOptions, Boolean enableHiding, VMDCallback callback) {
        MapLoadTask task = new MapLoadTask(fileCollection, labelOptions, enableHiding, mapDelegate, callback);
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Uses fresh default label options; hiding comes from the caller.
     */
    public static Map load(VMDFileCollection fileCollection, Boolean enableHiding) throws Exception {
        WaypointLabelOptions labelOptions = new WaypointLabelOptions();
        return load(fileCollection, labelOptions, enableHiding);
    }

    public static void load(VMDFileCollection fileCollection, MapDelegate mapDelegate, Boolean enableHiding, VMDCallback callback) {
        WaypointLabelOptions labelOptions = new WaypointLabelOptions();
        load(fileCollection, mapDelegate, labelOptions, enableHiding, callback);
    }

    /**
     * Uses default label options with hiding disabled, so every post-processing pass and the graph
     * build run.
     */
    public static Map load(VMDFileCollection fileCollection) throws Exception {
        WaypointLabelOptions labelOptions = new WaypointLabelOptions();
        return load(fileCollection, labelOptions, false);
    }

    /**
     * Passes through the four-argument asynchronous overload, which then fixes hiding to false.
     */
    public static void load(VMDFileCollection fileCollection, MapDelegate mapDelegate, VMDCallback callback) {
        load(fileCollection, mapDelegate, new WaypointLabelOptions(), callback);
    }

    /**
     * Caller-supplied label options with hiding disabled.
     */
    public static Map load(VMDFileCollection fileCollection, WaypointLabelOptions labelOptions) throws Exception {
        return load(fileCollection, labelOptions, false);
    }

    /**
     * Same as the synchronous overload with the same options, but run on a new thread.
     */
    public static void load(VMDFileCollection fileCollection, MapDelegate mapDelegate, WaypointLabelOptions labelOptions, VMDCallback callback) {
        load(fileCollection, mapDelegate, labelOptions, false, callback);
    }

    /**
     * Options are applied to the graph held by this map before searching, so they stay set for
     * later searches, and searches started through the asynchronous overload share that same
     * graph, one search at a time. Requires a graph, which load builds only when hiding is
     * disabled. Returns null when no path reaches the end.
     */
    public final synchronized Waypath findWaypathBetweenWaypoints(Waypoint start, Waypoint end, WayfindingOptions options) {
        try {
            this.graph.applyOptions(options);
            // A new search object is made per call, while the graph it reads is the one shared
            // field.
            ShortestPathSearch search = new ShortestPathSearch(this.graph);
            // The search is seeded from start and then asked for the route to end, with the same
            // object serving both calls.
            search.findShortestPaths(start);
            LinkedList<Waypoint> route = search.buildPath(end);
            BaseLogger.logDebug(String.format("The shortest path is %s", route));
            return route != null ? new Waypath(route) : null;
        } catch (Exception e) {
            // The error is logged and then rethrown unchanged to the caller.
            BaseLogger.logError(String.format("An error occurred while finding a waypath: %s", e.getLocalizedMessage()));
            throw e;
        }
    }

    /**
     * Each call starts its own thread running WaypathTask with this map. Because the synchronous
     * search is synchronized, overlapping calls wait for each other instead of running in
     * parallel.
     */
    public final void findWaypathBetweenWaypoints(Waypoint start, Waypoint end, WayfindingOptions options, WayfindingDelegate wayfindingDelegate, VMDCallback callback) {
        WaypathTask task = new WaypathTask(this, start, end, options, wayfindingDelegate, callback);
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Uses default turn-by-turn options.
     */
    public final List<MapDirectionStep> createTurnByTurnDirectionsForWaypath(Waypath waypath, CustomMapInfo customMapInfo) {
        TurnByTurnDirectionOptions options = new TurnByTurnDirectionOptions();
        return this.createTurnByTurnDirectionsForWaypath(waypath, customMapInfo, options);
    }

    public final List<MapDirectionStep> createTurnByTurnDirectionsForWaypath(Waypath waypath, CustomMapInfo customMapInfo, TurnByTurnDirectionOptions options) {
        try {
            // Example: a path holding only start and end has 2 waypoints and is rejected; 3 is the
            // smallest path accepted.
            if (waypath.getWaypoints().size() < 3) {
                throw new Exception("There are not enough waypoints in your path to create turn by turn directions. There must be at least 3 waypoints.");
            } else {
                try {
                    // A new algorithm object is made for each call and given this map.
                    WayfindingAlgorithm algorithm = new WayfindingAlgorithm(this);
                    return algorithm.buildTurnByTurnDirectionsWithWaypath(waypath, customMapInfo, options);
                } catch (Exception e) {
                    BaseLogger.logError(String.format("Error finding turn by turn: %s", e));
                    throw e;
                }
            }
        } catch (Throwable t) {
            // Passing through sneakyThrow lets the checked exception leave this method unchanged
            // even though the method declares none.
            throw sneakyThrow(t);
        }
    }

    /**
     * Both results and failures go to the delegate. Exceptions, including checked ones passed
     * through sneakyThrow, are caught here, while Errors still propagate to the caller.
     */
    public final void createTurnByTurnDirectionsForWaypath(Waypath path, CustomMapInfo customMapInfo, TurnByTurnDirectionOptions options, WayfindingDelegate delegate) {
        try {
            List<MapDirectionStep> result = this.createTurnByTurnDirectionsForWaypath(path, customMapInfo, options);
            delegate.didFinishCreatingTurnByTurnDirections(result);
        } catch (Exception e) {
            BaseLogger.logError(String.format("Error finding turn by turn: %s", e));
            delegate.didFailToCreateTurnByTurnDirectionsWithError(e);
        }

    }

    /**
     * Searches indoor buildings only and returns the first match in unspecified map order. An id
     * present on two floors resolves to whichever floor is visited first, and an unknown or
     * outdoor id gives null.
     */
    public final Waypoint findWaypointWithId(String waypointId) {
        Iterator<MapBuilding> buildingIter = this.buildings.values().iterator();

        while(buildingIter.hasNext()) {
            MapBuilding building = buildingIter.next();
            Iterator floorIter = building.getFloors().values().iterator();

            while(floorIter.hasNext()) {
                BaseMapBuildingFloor floor = (BaseMapBuildingFloor)floorIter.next();
                Waypoint waypoint = floor.getWaypointWithId(waypointId);
                if (waypoint != null) {
                    return waypoint;
                }
            }
        }

        return null;
    }

    /**
     * Same scan as findWaypointWithId, restricted to outdoor buildings.
     */
    public final Waypoint findOutdoorWaypointWithId(String waypointId) {
        Iterator<MapOutdoorBuilding> buildingIter = this.outdoorBuildings.values().iterator();

        while(buildingIter.hasNext()) {
            MapOutdoorBuilding building = buildingIter.next();
            Iterator floorIter = building.getFloors().values().iterator();

            while(floorIter.hasNext()) {
                BaseMapBuildingFloor floor = (BaseMapBuildingFloor)floorIter.next();
                Waypoint waypoint = floor.getWaypointWithId(waypointId);
                if (waypoint != null) {
                    return waypoint;
                }
            }
        }

        return null;
    }

    /**
     * Returns the floor with that id from the first indoor building that has it, or null.
     */
    public final MapBuildingFloor findFloorWithId(String floorId) {
        Iterator buildingIter = this.buildings.values().iterator();

        while(buildingIter.hasNext()) {
            MapBuilding building = (MapBuilding)buildingIter.next();
            MapBuildingFloor floor = building.getFloorWithId(floorId);
            if (floor != null) {
                return floor;
            }
        }

        return null;
    }

    /**
     * Outdoor counterpart of findFloorWithId.
     */
    public final MapOutdoorBuildingFloor findOutdoorFloorWithId(String floorId) {
        Iterator buildingIter = this.outdoorBuildings.values().iterator();

        while(buildingIter.hasNext()) {
            MapOutdoorBuilding building = (MapOutdoorBuilding)buildingIter.next();
            MapOutdoorBuildingFloor floor = building.getFloorWithId(floorId);
            if (floor != null) {
                return floor;
            }
        }

        return null;
    }

    /**
     * Labels with default options.
     */
    public final void labelWaypoints() {
        WaypointLabelOptions option = new WaypointLabelOptions();
        this.labelWaypoints(option);
    }

    /**
     * Visits indoor waypoints first, then outdoor ones, passing each one's floor. labelWaypoint
     * reads the current descriptions of neighbors, so a waypoint's label can depend on whether
     * those neighbors were visited earlier in this order.
     */
    public final void labelWaypoints(WaypointLabelOptions waypointLabelOptions) {
        Iterator buildingIter = this.buildings.values().iterator();

        Iterator floorIter;
        while(buildingIter.hasNext()) {
            MapBuilding building = (MapBuilding)buildingIter.next();
            floorIter = building.getFloors().values().iterator();

            while(floorIter.hasNext()) {
                BaseMapBuildingFloor floor = (BaseMapBuildingFloor)floorIter.next();
                Iterator waypointIter = floor.getWaypoints().iterator();

                while(waypointIter.hasNext()) {
                    Waypoint waypoint = (Waypoint)waypointIter.next();
                    this.labelWaypoint(waypoint, waypointLabelOptions, floor);
                }
            }
        }

        buildingIter = this.outdoorBuildings.values().iterator();

        while(buildingIter.hasNext()) {
            MapOutdoorBuilding building = (MapOutdoorBuilding)buildingIter.next();
            floorIter = building.getFloors().values().iterator();

            while(floorIter.hasNext()) {
                BaseMapBuildingFloor floor = (BaseMapBuildingFloor)floorIter.next();
                Iterator waypointIter = floor.getWaypoints().iterator();

                while(waypointIter.hasNext()) {
                    Waypoint waypoint = (Waypoint)waypointIter.next();
                    this.labelWaypoint(waypoint, waypointLabelOptions, floor);
                }
            }
        }

    }

    /**
     * An unknown id gives an immutable empty list. A known id gives the stored list itself, so
     * changes made by the caller alter the table.
     */
    public final List<Waypoint> getNeighborsForWaypointWithId(String waypointId) {
        return this.neighborsByWaypointId.containsKey(waypointId) ? this.neighborsByWaypointId.get(waypointId) : Collections.emptyList();
    }

    /**
     * Adds only the one direction: the list is created on first use, and contains relies on
     * Waypoint equality to drop repeats.
     */
    public final void addNeighborForWaypointWithId(String waypointId, Waypoint neighbor) {
        BaseLogger.logDebug(String.format("%s  has neighbor %s", waypointId, neighbor.getId()));
        if (!this.neighborsByWaypointId.containsKey(waypointId)) {
            this.neighborsByWaypointId.put(waypointId, new ArrayList());
        }

        if (!this.neighborsByWaypointId.get(waypointId).contains(neighbor)) {
            this.neighborsByWaypointId.get(waypointId).add(neighbor);
        }

    }

    /**
     * The first id alone decides the lookup: a case-insensitive "vo" anywhere in it sends both ids
     * to the outdoor search. Example: ids "VO-12" and "w-3" are both looked up outdoors, so an
     * indoor "w-3" is not found and only a warning is logged.
     */
    public final void addNeighborForWaypoints(String id1, String id2) {
        Waypoint waypoint1 = null;
        Waypoint waypoint2 = null;
        Waypoint outdoorWaypoint1 = null;
        Waypoint outdoorWaypoint2 = null;
        if (id1.toLowerCase().contains("vo")) {
            outdoorWaypoint1 = this.findOutdoorWaypointWithId(id1);
            outdoorWaypoint2 = this.findOutdoorWaypointWithId(id2);
        } else {
            waypoint1 = this.findWaypointWithId(id1);
            waypoint2 = this.findWaypointWithId(id2);
        }

        // The edge is stored in both directions, keyed by the ids of the waypoints found.
        if (waypoint1 != null && waypoint2 != null) {
            this.addNeighborForWaypointWithId(waypoint1.getId(), waypoint2);
            this.addNeighborForWaypointWithId(waypoint2.getId(), waypoint1);
        } else if (outdoorWaypoint1 != null && outdoorWaypoint2 != null) {
            this.addNeighborForWaypointWithId(outdoorWaypoint1.getId(), outdoorWaypoint2);
            this.addNeighborForWaypointWithId(outdoorWaypoint2.getId(), outdoorWaypoint1);
        } else {
            BaseLogger.logWarn(String.format("Could not add neighbor waypoints (%s--%s)", id1, id2));
        }

    }

    /**
     * Resolves the floor among indoor buildings only; an unknown floor id gives null without
     * searching.
     */
    public final Waypoint findClosestWaypoint(LatLng location, String floorId) {
        MapBuildingFloor floor = this.findFloorWithId(floorId);
        return floor != null ? floor.findClosestWaypoint(location) : null;
    }

    /**
     * Outdoor counterpart of findClosestWaypoint.
     */
    public final Waypoint findClosestOutdoorWaypoint(LatLng location, String floorId) {
        MapOutdoorBuildingFloor floor = this.findOutdoorFloorWithId(floorId);
        return floor != null ? floor.findClosestWaypoint(location) : null;
    }

    public final MapBuilding getBuildingWithId(String id) {
        return this.buildings.get(id);
    }

    public final MapOutdoorBuilding getOutdoorBuildingWithId(String id) {
        return this.outdoorBuildings.get(id);
    }

    /**
     * Keyed by the building's own id, replacing any building already stored under it.
     */
    public final void addBuilding(MapBuilding building) {
        this.buildings.put(building.getId(), building);
    }

    public final void addOutdoorBuilding(MapOutdoorBuilding building) {
        this.outdoorBuildings.put(building.getId(), building);
    }

    /**
     * The live list filled during load, not a copy.
     */
    public final List<MapProvider> getAvailableMapProviders() {
        return this.availableMapProviders;
    }

    /**
     * Works in two phases. First it names the waypoint from its own type when it has no
     * description and allows autolabeling. Then it walks its neighbors and may label the waypoint,
     * or for a room each neighbor, using the triaged flag so most branches skip a waypoint that an
     * earlier neighbor has already claimed.
     */
    private void labelWaypoint(Waypoint waypoint, WaypointLabelOptions waypointLabelOptions, BaseMapBuildingFloor floor) {
        String finalName;
        Waypoint neighbor;
        // Stairs, elevators and exits take fixed names from the options, whatever their
        // surroundings; getPublicDescription is expected to be non-null here.
        if (waypoint.getType() == WaypointType.STAIRS && waypoint.getPublicDescription().isEmpty() && waypoint.canBeAutolabeled()) {
            waypoint.setPublicDescription(waypointLabelOptions.getStairwellName());
        } else if (waypoint.getType() == WaypointType.ELEVATOR && waypoint.getPublicDescription().isEmpty() && waypoint.canBeAutolabeled()) {
            waypoint.setPublicDescription(waypointLabelOptions.getElevatorName());
        } else if (waypoint.getType() == WaypointType.EXIT && waypoint.getPublicDescription().isEmpty() && waypoint.canBeAutolabeled()) {
            waypoint.setPublicDescription(waypointLabelOptions.getBuildingEntranceName());
        } else if ((waypoint.getType() == WaypointType.AMENITY || waypoint.getType() == WaypointType.FIXTURE || waypoint.getType() == WaypointType.NAVIGABLE_ROOM) && waypoint.getPublicDescription().isEmpty() && waypoint.canBeAutolabeled() && floor != null) {
            MapUnit pointInPolygonFixture = null;
            Iterator unitIter = floor.getMapUnits().iterator();

            MapUnit unit;
            while(unitIter.hasNext()) {
                unit = (MapUnit)unitIter.next();
                // The first named fixture in unit order whose polygon contains the waypoint wins
                // outright, and the amenity search below is skipped.
                if (unit.getType() == MapUnitType.FIXTURE && unit.getName() != null && !unit.getName().isEmpty() && MapUtil.pointIsInMultiPolygon(unit.getCoordinates(), waypoint.getLocation())) {
                    pointInPolygonFixture = unit;
                    break;
                }
            }

            // Fall back to the nearest named amenity close enough to the waypoint.
            if (pointInPolygonFixture == null) {
                double minDistance = Double.POSITIVE_INFINITY;
                unitIter = floor.getMapUnits().iterator();

                while(unitIter.hasNext()) {
                    unit = (MapUnit)unitIter.next();
                    if (unit.getType() == MapUnitType.AMENITY && unit.getName() != null && !unit.getName().isEmpty()) {
                        LatLng labelLocation = unit.getCenterLocation();
                        if (labelLocation != null) {
                            // The feet conversion further down multiplies this distance by
                            // FEET_PER_METER, so the threshold is 5 meters. Example: amenities 3.2
                            // m and 4.1 m away give the 3.2 m one, while a single amenity 6 m away
                            // gives no label.
                            float thresholdForMatch = 5.0F;
                            double distance = MapUtil.distanceBetweenPoints(labelLocation, waypoint.getLocation());
                            if (distance < minDistance && distance < (double)thresholdForMatch) {
                                pointInPolygonFixture = unit;
                                minDistance = distance;
                            }
                        }
                    }
                }
            }

            if (pointInPolygonFixture != null) {
                finalName = pointInPolygonFixture.getName();
                if (waypointLabelOptions.showDebugInLabels()) {
                    finalName = String.format("[5] %s", finalName);
                }

                waypoint.setPublicDescription(finalName);
                BaseLogger.logDebug(String.format("Labeling %s --> %s", waypoint.getId(), waypoint.getPublicDescription()));
                // The waypoint also joins the chosen unit's wayfinding nodes, which the
                // destination check in load relies on to treat it as claimed.
                pointInPolygonFixture.addWayfindingNode(waypoint);
                BaseLogger.logDebug(String.format("Adding %s to unit %s wayfinding nodes", waypoint.getId(), pointInPolygonFixture.getId()));
            } else {
                BaseLogger.logDebug(String.format("Could not label waypoint %s", waypoint.getId()));
            }
        }

        // The neighbor pass runs for every waypoint, whatever its type and whether or not the
        // first phase named it.
        List<Waypoint> neighbors = this.getNeighborsForWaypointWithId(waypoint.getId());
        BaseLogger.logDebug(String.format("%s has %d neighbors", waypoint.getId(), neighbors.size()));
        Iterator neighborIter = neighbors.iterator();

        // The outer loop runs only once, because the return after the inner loop ends the method.
        while(true) {
            while(neighborIter.hasNext()) {
                neighbor = (Waypoint)neighborIter.next();
                BaseLogger.logDebug(String.format("Checking %s --> %s", waypoint.getId(), neighbor.getId()));
                // A room waypoint names each untriaged neighbor as an entrance to itself. The
                // neighbor is marked triaged even when it refuses autolabeling, so no later room
                // renames it.
                if (waypoint.getType() == WaypointType.ROOM && !neighbor.isTriaged()) {
                    neighbor.setTriaged(true);
                    if (neighbor.canBeAutolabeled()) {
                        // Example: a prefix of "Entrance to" and a room described as "Library"
                        // give "Entrance to Library".
                        finalName = String.format("%s %s", waypointLabelOptions.getRoomEntrancePrefix(), waypoint.getPublicDescription());
                        if (waypointLabelOptions.showDebugInLabels()) {
                            finalName = String.format("[0] %s", finalName);
                        }

                        neighbor.setPublicDescription(finalName);
                        neighbor.setNamesake(new WeakReference<>(waypoint));
                        BaseLogger.logDebug(String.format("Labeling %s --> %s", neighbor.getId(), neighbor.getPublicDescription()));
                    } else {
                        BaseLogger.logInfo(String.format("Skipping %s because it cannot be autolabeled", neighbor));
                    }
                } else if (neighbor.getType() == WaypointType.ROOM) {
                    // A waypoint next to a room is marked triaged before anything else is checked,
                    // so a room without a description or a refusal to autolabel still uses up its
                    // one chance.
                    if (!waypoint.isTriaged()) {
                        waypoint.setTriaged(true);
                        if (!neighbor.getPublicDescription().isEmpty()) {
                            if (waypoint.canBeAutolabeled()) {
                                finalName = String.format("%s %s", waypointLabelOptions.getRoomEntrancePrefix(), neighbor.getPublicDescription());
                                if (waypointLabelOptions.showDebugInLabels()) {
                                    finalName = String.format("[0] %s", finalName);
                                }

                                waypoint.setPublicDescription(finalName);
                                waypoint.setNamesake(new WeakReference<>(neighbor));
                                BaseLogger.logDebug(String.format("Labeling %s --> %s", waypoint.getId(), waypoint.getPublicDescription()));
                            } else {
                                BaseLogger.logInfo(String.format("Skipping %s because it cannot be autolabeled", waypoint));
                            }
                        } else {
                            BaseLogger.logWarn(String.format("%s is missing a description", neighbor.getId()));
                        }
                    }
                } else if (neighbor.getType() != WaypointType.AMENITY && neighbor.getType() != WaypointType.FIXTURE && neighbor.getType() != WaypointType.NAVIGABLE_ROOM) {
                    if (neighbor.getType() == WaypointType.ELEVATOR) {
                        if (!waypoint.isTriaged()) {
                            // Unlike the room branch, triaged is set here only when the waypoint
                            // accepts autolabeling.
                            if (waypoint.canBeAutolabeled()) {
                                waypoint.setTriaged(true);
                                finalName = waypointLabelOptions.getElevatorAreaName();
                                if (waypointLabelOptions.showDebugInLabels()) {
                                    finalName = String.format("[0] %s", finalName);
                                }

                                waypoint.setPublicDescription(finalName);
                                waypoint.setNamesake(new WeakReference<>(neighbor));
                                BaseLogger.logDebug(String.format("Labeling %s -- %s", waypoint.getId(), waypoint.getPublicDescription()));
                            } else {
                                BaseLogger.logInfo(String.format("Skipping %s because it cannot be autolabeled.", waypoint.getId()));
                            }
                        }
                    } else if (neighbor.getType() == WaypointType.STAIRS) {
                        if (!waypoint.isTriaged()) {
                            if (waypoint.canBeAutolabeled()) {
                                waypoint.setTriaged(true);
                                finalName = waypointLabelOptions.getStairwellAreaName();
                                if (waypointLabelOptions.showDebugInLabels()) {
                                    finalName = String.format("[0] %s", finalName);
                                }

                                waypoint.setPublicDescription(finalName);
                                waypoint.setNamesake(new WeakReference<>(neighbor));
                                BaseLogger.logDebug(String.format("Labeling %s -- %s", waypoint.getId(), waypoint.getPublicDescription()));
                            } else {
                                BaseLogger.logInfo(String.format("Skipping %s because it cannot be autolabeled.", waypoint.getId()));
                            }
                        } else {
                            // An already triaged waypoint next to stairs logs a warning, while the
                            // elevator branch stays silent in the same case.
                            BaseLogger.logWarn(String.format("%s is connected to multiple important points, including %s", waypoint, neighbor));
                        }
                    } else {
                        BaseLogger.logDebug(String.format("Ignoring %s --> %s", waypoint.getId(), neighbor.getId()));
                    }
                } else if (!waypoint.isTriaged()) {
                    waypoint.setTriaged(true);
                    String neighborLabel;
                    if (!neighbor.getPublicDescription().isEmpty()) {
                        if (waypoint.canBeAutolabeled()) {
                            double distanceBetweenPointsInFeet = MapUtil.distanceBetweenPoints(waypoint.getLocation(), neighbor.getLocation()) * Constants.FEET_PER_METER;
                            // "the X" is used for amenities and fixtures at any distance, and for
                            // navigable rooms within getDistanceForRoom feet; otherwise the
                            // entrance prefix is used. Example: with a 20-foot limit, a navigable
                            // room "Cafe" 30 feet away gives "<prefix> Cafe", while at 15 feet it
                            // gives "the Cafe".
                            boolean useRoomLabelForAmenity = distanceBetweenPointsInFeet <= waypointLabelOptions.getDistanceForRoom() || neighbor.getType() != WaypointType.NAVIGABLE_ROOM;
                            if (useRoomLabelForAmenity) {
                                neighborLabel = String.format("the %s", neighbor.getPublicDescription());
                                if (waypointLabelOptions.showDebugInLabels()) {
                                    neighborLabel = String.format("[0] %s", neighborLabel);
                                }
                            } else {
                                neighborLabel = String.format("%s %s", waypointLabelOptions.getRoomEntrancePrefix(), neighbor.getPublicDescription());
                                if (waypointLabelOptions.showDebugInLabels()) {
                                    neighborLabel = String.format("[0.1] %s", neighborLabel);
                                }
                            }

                            waypoint.setPublicDescription(neighborLabel);
                            waypoint.setNamesake(new WeakReference<>(neighbor));
                            BaseLogger.logDebug(String.format("Labeling %s -- %s", waypoint.getId(), waypoint.getPublicDescription()));
                        } else {
                            BaseLogger.logInfo(String.format("Skipping %s because it cannot be autolabeled", neighbor));
                        }
                    } else {
                        BaseLogger.logWarn(String.format("%s is missing a description", neighbor.getId()));
                    }
                } else {
                    BaseLogger.logWarn(String.format("%s (%s) is connected to multiple important points, including %s (%s)", waypoint.getPublicDescription(), waypoint.getId(), neighbor.getPublicDescription(), neighbor.getId()));
                }
            }

            return;
        }
    }

    /**
     * Reads the same field as getBounds.
     */
    public final LatLngBounds getVenueBounds() {
        return this.bounds;
    }

    public final java.util.Map<String, MapBuilding> getBuildings() {
        return this.buildings;
    }

    public final java.util.Map<String, MapOutdoorBuilding> getOutdoorBuildings() {
        return this.outdoorBuildings;
    }

    public final LatLng getCenterPoint() {
        return this.centerPoint;
    }

    public final void setCenterPoint(LatLng centerPoint) {
        this.centerPoint = centerPoint;
    }

    public final float getInitialZoom() {
        return this.initialZoom;
    }

    public final void setInitialZoom(float initialZoom) {
        this.initialZoom = initialZoom;
    }

    public final float getInitialBearing() {
        return this.initialBearing;
    }

    public final void setInitialBearing(float initialBearing) {
        this.initialBearing = initialBearing;
    }

    public final List<List<LatLng>> getCoordinates() {
        return this.coordinates;
    }

    public final void setCoordinates(List<List<LatLng>> coordinates) {
        this.coordinates = coordinates;
    }

    public final String getVenueId() {
        return this.venueId;
    }

    public final void setVenueId(String venueId) {
        this.venueId = venueId;
    }

    public final LatLngBounds getBounds() {
        return this.bounds;
    }

    public final void setBounds(LatLngBounds bounds) {
        this.bounds = bounds;
    }

    public final void setGraph(WayfindingGraph graph) {
        this.graph = graph;
    }

    public final boolean isGeolocated() {
        return this.geolocated;
    }

    public final VMProcessingMode getProcessingMode() {
        return this.processingMode;
    }

    public final double getVersion() {
        return this.version;
    }

    public final void setVersion(double version) {
        this.version = version;
    }

    public final VMDFile[] getMapGeojsonFiles() {
        return this.mapGeojsonFiles;
    }

    public final void setMapGeojsonFiles(VMDFile[] mapGeojsonFiles) {
        this.mapGeojsonFiles = mapGeojsonFiles;
    }

    /**
     * Returns the contents of the first geojson file whose path contains the tag as a substring,
     * so array order decides between several matches. It returns null when there are no files, no
     * path matches, or reading fails.
     */
    public final String getGeoJsonRawSource(String fileNameTag) {
        if (this.mapGeojsonFiles == null) {
            return null;
        } else {
            VMDFile[] files = this.mapGeojsonFiles;
            int count = files.length;

            for(int index = 0; index < count; ++index) {
                VMDFile rawFile = files[index];
                if (rawFile.getFilePath().contains(fileNameTag)) {
                    try {
                        return this.readFile(rawFile.getFilePath());
                    } catch (IOException e) {
                        BaseLogger.logError(String.format("IOException when trying to read this file: %s", rawFile.getFilePath()));
                        return null;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Joins lines with "\n" and adds no trailing newline. readLine strips "\r\n", "\r" or "\n", so
     * every line ending comes out as "\n", and an empty stream gives "". No charset is given, so
     * the platform default is used for decoding.
     */
    private static String readStream(InputStream inputStream) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        boolean firstLine = true;

        String sCurrentLine;
        while((sCurrentLine = br.readLine()) != null) {
            if (firstLine) {
                stringBuilder.append(sCurrentLine);
                firstLine = false;
            } else {
                stringBuilder.append("\n").append(sCurrentLine);
            }
        }

        br.close();
        return stringBuilder.toString();
    }

    /**
     * Reads through the path on the file system rather than through VMDFile.getInputStream, so the
     * file must exist at that path.
     */
    private String readFile(String filePath) throws IOException {
        File file = new File(filePath);
        FileInputStream inputStream = new FileInputStream(file);
        String contents = readStream(inputStream);
        inputStream.close();
        return contents;
    }

    /**
     * Picks a file by fixed position: LABELS is index 1, AMENITIES 2, WAYFINDING 3 and any other
     * type 0. Example: with two files, WAYFINDING asks for index 3, which is past the end, so the
     * empty FeatureCollection is returned. The same empty collection is returned for an empty
     * array or a read error.
     */
    public final String getGeoJsonString(GeojsonFile geoJsonFileType) {
        if (mapGeojsonFiles.length == 0) {
            System.err.println("WARNING: mapGeojsonFiles array is empty. Returning empty FeatureCollection for " + geoJsonFileType);
            return "{\"type\":\"FeatureCollection\",\"features\":[]}";
        }

        try {
            int index;
            switch (geoJsonFileType) {
                case LABELS:
                    index = 1;
                    break;
                case AMENITIES:
                    index = 2;
                    break;
                case WAYFINDING:
                    index = 3;
                    break;
                default:
                    index = 0;
                    break;
            }

            if (index >= mapGeojsonFiles.length) {
                System.err.println("WARNING: Requested GeoJSON file " + geoJsonFileType + " (index " + index + ") but mapGeojsonFiles only has " + mapGeojsonFiles.length + " elements. Returning empty FeatureCollection.");
                return "{\"type\":\"FeatureCollection\",\"features\":[]}";
            }

            VMDFile file = this.mapGeojsonFiles[index];
            return this.readFile(file.getFilePath());
        } catch (IOException e) {
            e.printStackTrace();
            return "{\"type\":\"FeatureCollection\",\"features\":[]}";
        }
    }

    /**
     * Returns the XML text, or an empty string on a read error. It expects mapXmlFile, which load
     * sets only in the non-legacy branch.
     */
    public final String getMapXmlFile() {
        try {
            return this.readFile(this.mapXmlFile.getFilePath());
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns the legacy sitemap text, or an empty string on a read error. load sets
     * legacyMapXmlFile only in the legacy branch.
     */
    public final String getLegacyMapXmlFile() {
        try {
            return this.readFile(this.legacyMapXmlFile.getFilePath());
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public final boolean isIsLegacyVMD() {
        return this.legacyVmd;
    }

    // Rethrows any throwable without declaring it as a checked exception.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so no check happens at run time and the original throwable
        // propagates. The RuntimeException return type only lets call sites write "throw
        // sneakyThrow(t)" to end the branch.
        throw (T) thrown;
    }
}
