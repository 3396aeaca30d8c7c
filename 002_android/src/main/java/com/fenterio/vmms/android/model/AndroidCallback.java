/*
 * Adapts VMDCallback to Android by handing each posted Runnable to the given Handler, which runs
 * it on that Handler's thread.
 */
package com.fenterio.vmms.android.model;

import android.os.Handler;

import com.fenterio.vmms.vmd.interfaces.VMDCallback;

public class AndroidCallback implements VMDCallback {

    private Handler handler;

    public AndroidCallback(Handler uiThreadHandler){
        this.handler = uiThreadHandler;
    }

    @Override
    public void post(Runnable runnable) {
        handler.post(runnable);
    }
}
