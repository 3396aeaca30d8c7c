/*
 * Hands the outcome of a MapLoadTask to that task's delegate: on success it unpacks the map and
 * custom info from the task's output map, and on failure it passes only the error.
 */
package com.fenterio.vmms.vmd.model;

import com.fenterio.vmms.async.AsyncResult;

import java.util.HashMap;

final class MapLoadResult extends AsyncResult {
    private MapLoadTask loadTask;

    MapLoadResult(MapLoadTask task, Object object, Exception exception) {
        super(object, exception);
        this.loadTask = task;
    }

    @Override
    public final void run() {
        // With no delegate, the result is dropped.
        if (this.loadTask.mapDelegate != null) {
            HashMap<String, Object> objectMap = (HashMap) this.getValue();

            if (this.getError() == null) {
                this.loadTask.mapDelegate.didFinishLoadingMap((Map) objectMap.get("KEY_MAP"), (CustomMapInfo) objectMap.get("CUSTOM_MAP_INFO"));
            } else {
                this.loadTask.mapDelegate.didFailToLoadMapWithError(this.getError());
            }
        }

    }
}
