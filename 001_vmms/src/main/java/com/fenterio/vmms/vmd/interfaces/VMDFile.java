package com.fenterio.vmms.vmd.interfaces;

import java.io.InputStream;

/**
 * Interface representing a file used by the VMD SDK
 */
public interface VMDFile {

    /**
     * Opens a stream to the file
     *
     * @return
     */
    InputStream getInputStream();

    /**
     * Returns the path that can be used to load the file
     *
     * @return
     */
    String getFilePath();

    /**
     * Whether the file exists
     *
     * @return
     */
    Boolean exists();
}
