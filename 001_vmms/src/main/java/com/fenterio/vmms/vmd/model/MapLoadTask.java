/*
 * Loads a map from a file collection and then, unless skipped, its custom map info. It hands both,
 * plus any exception, to a MapLoadResult that is posted through the callback. That result reads
 * the delegate, so the delegate is kept package-visible and final.
 */
package com.fenterio.vmms.vmd.model;

import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.vmd.MapDelegate;
import com.fenterio.vmms.vmd.interfaces.VMDCallback;
import com.fenterio.vmms.vmd.interfaces.VMDFile;
import com.fenterio.vmms.wayfinding.model.WaypointLabelOptions;

import java.util.HashMap;

final class MapLoadTask implements Runnable {

    private VMDFileCollection collection;
    private WaypointLabelOptions options;
    private Boolean skipCustomInfo;
    final MapDelegate mapDelegate;
    private VMDCallback callback;

    MapLoadTask(VMDFileCollection collection, WaypointLabelOptions options,
                Boolean skipCustomInfo, MapDelegate mapDelegate, VMDCallback callback) {
        this.collection = collection;
        this.options = options;
        this.skipCustomInfo = skipCustomInfo;
        this.mapDelegate = mapDelegate;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Map map = null;
        CustomMapInfo customMapInfo = null;
        Exception caughtException = null;

        try {
            map = Map.load(collection, options, skipCustomInfo);

             long startTime = System.currentTimeMillis();
             // Unboxing skipCustomInfo throws if it is null; that exception is caught below and
             // reported as a load failure.
             if (!skipCustomInfo) {
                 VMDFile vmmsCustomMapInfo = collection.getCustomMapInfoJsonFile();
                 customMapInfo = CustomMapInfo.load(vmmsCustomMapInfo, map, options);
                 long endTime = System.currentTimeMillis();
                 BaseLogger.logDebug(String.format("Time to parse CUSTOM MAP INFO (includes file d/l time): %fs", (endTime - startTime) / (float) 1000));
             }
        } catch (Exception e) {
            caughtException = e;
        }

        // The output map is built on failure too, and its keys must match the ones MapLoadResult
        // reads. The custom info stays null when it is skipped or when map loading threw.
        java.util.Map<String, Object> outputMap = new HashMap<String, Object>();
        outputMap.put("KEY_MAP", map);
        outputMap.put("CUSTOM_MAP_INFO", customMapInfo);
        MapLoadResult mapLoadResult = new MapLoadResult(this, outputMap, caughtException);
        this.callback.post(mapLoadResult);
    }
}
