/*
 * Holds no state or behavior beyond a no-argument constructor.
 */
package com.fenterio.vmms.vmd;

public class ZipManager {

    public ZipManager() { }
}
