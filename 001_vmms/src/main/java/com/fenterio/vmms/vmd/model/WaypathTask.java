/*
 * Searches the map for a path between two waypoints with the given options. It posts the outcome,
 * either a path or an exception, as a WaypathResult through the callback, which decides the thread
 * the delegate runs on.
 */
package com.fenterio.vmms.vmd.model;

import com.fenterio.vmms.vmd.interfaces.VMDCallback;
import com.fenterio.vmms.wayfinding.WayfindingDelegate;
import com.fenterio.vmms.wayfinding.model.WayfindingOptions;
import com.fenterio.vmms.wayfinding.model.Waypath;
import com.fenterio.vmms.wayfinding.model.Waypoint;

final class WaypathTask implements Runnable {
    private Waypoint startWaypoint;
    private Waypoint endWaypoint;
    private WayfindingOptions wayfindingOptions;
    final WayfindingDelegate wayfindingDelegate;
    private VMDCallback callback;
    private Map map;

    WaypathTask(Map map, Waypoint start,
                Waypoint endWaypoint, WayfindingOptions options,
                WayfindingDelegate delegate, VMDCallback callback) {
        this.map = map;
        this.startWaypoint = start;
        this.endWaypoint = endWaypoint;
        this.wayfindingOptions = options;
        this.wayfindingDelegate = delegate;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Waypath path = null;
        Exception caughtError = null;

        try {
            // Any exception from the search is captured rather than thrown, so the delegate also
            // hears of failures; path then stays null.
            path = this.map.findWaypathBetweenWaypoints(this.startWaypoint, this.endWaypoint, this.wayfindingOptions);
        } catch (Exception error) {
            caughtError = error;
        }

        WaypathResult waypathFindResult = new WaypathResult(this, path, caughtError);
        this.callback.post(waypathFindResult);
    }
}
