/*
 * Delivers a WaypathTask outcome to the task's wayfinding delegate: the found Waypath on success,
 * otherwise just the error. Nothing happens when no delegate is set.
 */
package com.fenterio.vmms.vmd.model;

import com.fenterio.vmms.async.AsyncResult;
import com.fenterio.vmms.wayfinding.model.Waypath;

final class WaypathResult extends AsyncResult {
    private WaypathTask task;

    WaypathResult(WaypathTask task, Waypath path, Exception exception) {
        super(path, exception);
        this.task = task;
    }

    @Override
    public final void run() {
        if (this.task.wayfindingDelegate != null) {
            if (this.getError() == null) {
                this.task.wayfindingDelegate.didFinishFindingWaypath((Waypath) this.getValue());
            } else {
                this.task.wayfindingDelegate.didFailToFindWaypathWithError(this.getError());
            }
        }

    }
}
