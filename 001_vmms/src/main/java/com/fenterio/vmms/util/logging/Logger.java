package com.fenterio.vmms.util.logging;

/**
 * Interface used for generating log files
 */
public interface Logger {

    /**
     * Base directory under which BaseLogger creates its VMSDK-Logs folder.
     */
    String getLogsDirectory();

    /**
     * Callers may pass a null exception; implementations differ in how they handle it.
     */
    void logError(String message, Exception e);

    void logDebug(String message);
}
