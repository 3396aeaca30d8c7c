/*
 * Callback contract with one success and one failure method for each stage: finding a waypath,
 * then building its direction steps.
 */
package com.fenterio.vmms.wayfinding;

import com.fenterio.vmms.wayfinding.model.MapDirectionStep;
import com.fenterio.vmms.wayfinding.model.Waypath;

import java.util.List;

public interface WayfindingDelegate {
    void didFinishFindingWaypath(Waypath waypath);
    void didFailToFindWaypathWithError(Exception error);
    void didFinishCreatingTurnByTurnDirections(List<MapDirectionStep> directionSteps);
    void didFailToCreateTurnByTurnDirectionsWithError(Exception error);
}
