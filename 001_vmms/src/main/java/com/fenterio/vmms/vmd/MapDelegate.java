package com.fenterio.vmms.vmd;

import com.fenterio.vmms.vmd.model.CustomMapInfo;
import com.fenterio.vmms.vmd.model.Map;

/**
 * Delegate for receiving events related to a Map object
 */
public interface MapDelegate {

    /**
     * Fired when a map has finished loading
     *
     * @param map
     * @param customMapInfo
     */
    void didFinishLoadingMap(Map map, CustomMapInfo customMapInfo);

    /**
     * Fired when a map has failed to load
     *
     * @param error
     */
    void didFailToLoadMapWithError(Exception error);
}
