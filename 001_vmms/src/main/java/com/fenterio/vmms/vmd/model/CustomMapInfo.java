/*
 * Reads a JSON document of hand-written labels for an already loaded map and applies it in two
 * passes. Each entry of "points" sets descriptions directly on the matching waypoint of the given
 * map. Each entry of "paths" becomes two direction-specific PathMetadata records, which are kept
 * only in the returned object, where metadataForSegment looks them up and addPathMetaData can add
 * or replace them. A failing entry is logged and skipped, while a missing top-level array stops
 * loading but still returns what was read so far.
 */
package com.fenterio.vmms.vmd.model;

import com.fenterio.vmms.util.JSONFileLoader;
import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.vmd.interfaces.VMDFile;
import com.fenterio.vmms.wayfinding.model.PathMetadata;
import com.fenterio.vmms.wayfinding.model.Waypoint;
import com.fenterio.vmms.wayfinding.model.WaypointLabelOptions;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomMapInfo {

    private static final String TAG = CustomMapInfo.class.getSimpleName();

    /**
     * Keyed by PathMetadata.getPathId(), with values typed Object, so metadataForSegment checks
     * the type before casting. The unqualified name Map in this package is the map model type,
     * hence the full java.util name here.
     */
    private java.util.Map<String, Object> pathMetadataById = new HashMap<String, Object>();

    public static CustomMapInfo load(VMDFile file, Map map) {
        return load(file, map, new WaypointLabelOptions());
    }


    public static CustomMapInfo load(VMDFile file, Map map, WaypointLabelOptions waypointLabelOptions) {

        CustomMapInfo customMapInfo = new CustomMapInfo();

        // A null file yields an info object with no path metadata rather than an error.
        if(file == null) {
            return customMapInfo;
        }

        BaseLogger.logInfo(String.format("Loading VMMS map custom info from path: '%s'",
               file.getFilePath()));

        try {

            String vmmsCustomMapInfoJSONString = JSONFileLoader.loadJSONFromInputStream(file.getInputStream());

            // An empty document is treated like a missing file; text that is not valid JSON
            // instead throws JSONException below, which the outer catch logs.
            if(vmmsCustomMapInfoJSONString.isEmpty()) {
                return customMapInfo;
            }

            JSONObject vmmsCustomMapInfoJSON = new JSONObject(vmmsCustomMapInfoJSONString);

            // Load all custom points
            {
                // A missing "points" array throws here and also skips the "paths" pass, because
                // both passes sit in the same outer try.
                JSONArray pointsJSON = vmmsCustomMapInfoJSON.getJSONArray("points");

                for (int i = 0; i < pointsJSON.length(); i++) {

                    try {
                        JSONObject jsonObject = pointsJSON.getJSONObject(i);

                        // Hyphens become underscores before lookup, so "room-12" is searched for
                        // as "room_12"; path endpoints get the same rewrite.
                        String id = jsonObject.getString("id").replace("-", "_");
                        String description = jsonObject.has("description") ? jsonObject.getString("description") : "";
                        // description is optional and defaults to empty, but public-description is
                        // required: getString throws when it is absent, and the catch below logs
                        // and skips just this point.
                        String publicDescription = jsonObject.getString("public-description");

                        Waypoint waypoint = map.findWaypointWithId(id);

                        if (waypoint != null) {

                            // Both values are passed to the waypoint even when empty.
                            waypoint.setDescription(description);
                            waypoint.setPublicDescription(publicDescription);

                            if (!publicDescription.isEmpty()) {

                                // Prevent auto labeling if we have set a description
                                waypoint.setCanBeAutolabeled(false);

                                // The debug marker is added after auto-labelling is switched off,
                                // so with debug labels on "Lobby" becomes "[*] Lobby".
                                if (waypointLabelOptions.showDebugInLabels()) {
                                    waypoint.setPublicDescription(String.format("[*] %s", waypoint.getPublicDescription()));
                                }

                                BaseLogger.logDebug(String.format("Setting description for %s to '%s'",
                                        id, waypoint.getPublicDescription()));
                            }

                        } else {
                            BaseLogger.logWarn(String.format("Could not find waypoint with id: %s", id));
                        }

                    } catch (Exception e) {
                        // Catching Exception per entry keeps one malformed point from stopping the
                        // rest of the array.
                        BaseLogger.logError(String.format("Unable to add waypoint: %s", e));
                    }
                }
            }

            // Load all custom paths
            {
                JSONArray pathsJSON = vmmsCustomMapInfoJSON.getJSONArray("paths");

                for (int i = 0; i < pathsJSON.length(); i++) {

                    try {
                        JSONObject jsonObject = pathsJSON.getJSONObject(i);

                        String fromWaypointId = jsonObject.getString("p1").replace("-", "_");
                        String toWaypointId = jsonObject.getString("p2").replace("-", "_");

                        String pathDescription = jsonObject.has("description") ? jsonObject.getString("description") : "";
                        // Unlike description, both direction texts are required; a missing one
                        // throws and drops the whole path entry.
                        String fromPathDescription = jsonObject.getString("description-d1");
                        String toPathDescription = jsonObject.getString("description-d2");

                        // The prefix is only added to non-empty text, so the emptiness tests that
                        // decide auto-labelling below give the same answer with or without debug
                        // labels.
                        if (!fromPathDescription.isEmpty() && waypointLabelOptions.showDebugInLabels()) {
                            fromPathDescription = String.format("[*] %s", fromPathDescription);
                        }

                        if (!toPathDescription.isEmpty() && waypointLabelOptions.showDebugInLabels()) {
                            toPathDescription = String.format("[*] %s", toPathDescription);
                        }

                        Waypoint fromWaypoint = map.findWaypointWithId(fromWaypointId);
                        Waypoint toWaypoint = map.findWaypointWithId(toWaypointId);

                        // If either endpoint is unknown, neither direction is stored.
                        if(fromWaypoint == null) {
                            BaseLogger.logWarn(String.format("Invalid path with point: %s", fromWaypointId));
                            continue;
                        }

                        if(toWaypoint == null) {
                            BaseLogger.logWarn(String.format("Invalid path with point: %s", toWaypointId));
                            continue;
                        }

                        // The forward record passes description-d1 in the fourth argument slot and
                        // description-d2 in the fifth; the reverse record swaps both the endpoints
                        // and these two texts, so each direction gets its own text first.
                        PathMetadata fromPathMetadata = new PathMetadata(fromWaypoint, toWaypoint, pathDescription,
                                fromPathDescription, toPathDescription);

                        // Prevent auto label if we enforce a fromPathDescription
                        fromPathMetadata.setCanBeAutolabeled(fromPathDescription.isEmpty());

                        // A plain put, so a later path entry with the same endpoints silently
                        // replaces an earlier one, unlike addPathMetaData, which logs the
                        // override.
                        customMapInfo.pathMetadataById.put(fromPathMetadata.getPathId(), fromPathMetadata);

                        PathMetadata toPathMetadata = new PathMetadata(toWaypoint, fromWaypoint, pathDescription,
                                toPathDescription, fromPathDescription);


                        // Prevent auto label if we enforce a toPathDescription
                        toPathMetadata.setCanBeAutolabeled(toPathDescription.isEmpty());

                        customMapInfo.pathMetadataById.put(toPathMetadata.getPathId(), toPathMetadata);

                    } catch (Exception e) {
                        BaseLogger.logError(String.format("Unable to add path: %s", e));
                    }
                }
            }

        } catch (JSONException e) {
            BaseLogger.logError(String.format("Error occurred while parsing custom map info: %s",
                    e.getLocalizedMessage()));
        }

        return customMapInfo;
    }

    /**
     * Return metadata for a segment
     *
     * @param fromWaypointId id of the waypoint the segment starts at
     * @param toWaypointId id of the waypoint the segment ends at
     * @return the segment's metadata, or null if there is none
     */
    public PathMetadata metadataForSegment(String fromWaypointId, String toWaypointId) {
        // Builds the key as from, underscore, to, so segment ("a_1", "b_2") is looked up as
        // "a_1_b_2". A hit is returned only if the stored value is a PathMetadata; otherwise the
        // result is null and a debug line is logged.
        PathMetadata metadata = null;

        String lookupKey = String.format("%s_%s", fromWaypointId, toWaypointId);

        if(pathMetadataById.containsKey(lookupKey)) {

            Object object = pathMetadataById.get(lookupKey);

            if(object instanceof PathMetadata) {
                metadata = (PathMetadata) object;
            }
        }

        if(metadata == null) {
            BaseLogger.logDebug(String.format("Could not find path metadata '%s'", lookupKey));
        }
        return metadata;
    }

    public void addPathMetaData(PathMetadata pathMetadata) {
        // Replaces any existing record with the same path id, and the warning is the only sign of
        // the override.
        String lookupKey = pathMetadata.getPathId();

        if(pathMetadataById.containsKey(lookupKey)) {
            BaseLogger.logWarn(String.format("%s: %s", TAG, String.format("Overriding path metadata: %s", lookupKey)));
        }

        this.pathMetadataById.put(lookupKey, pathMetadata);
    }
}
