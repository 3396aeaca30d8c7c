/*
 * Runs each posted task on its own newly started thread, never on the caller's thread.
 */
package com.fenterio.vmms.vmd.model;

import com.fenterio.vmms.vmd.interfaces.VMDCallback;

public class JavaCallback implements VMDCallback {

    @Override
    public void post(Runnable runnable){
        Thread thread = new Thread(runnable);
        thread.start();
    }

}
