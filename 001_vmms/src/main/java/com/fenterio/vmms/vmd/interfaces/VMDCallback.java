package com.fenterio.vmms.vmd.interfaces;

/**
 * Callback to handle any events from the VMD SDK
 */
public interface VMDCallback {

    /**
     * Posts the given runnable for execution.
     *
     * @param callback
     */
    void post(Runnable callback);
}
