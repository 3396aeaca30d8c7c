/*
 * Sends the SDK's logging calls to a Log4j logger: errors go out at error level and debug text at
 * debug level.
 */
package com.fenterio.vmms.util.logging;

import org.apache.logging.log4j.LogManager;

/**
 * Log handler for Java applications
 *
 */
public class JavaLogger implements Logger {

    private static final org.apache.logging.log4j.Logger logger;

    static  {
        //Set our instance
        logger = LogManager.getLogger(JavaLogger.class);
    }

    /**
     * Default constructor
     */
    public JavaLogger() {
    }

    @Override
    public String getLogsDirectory() {
        // Log files are placed relative to the current working directory.
        return ".";
    }

    @Override
    public void logError(String message, Exception e) {

        // When the exception is null, only the message is logged.
        if (e != null) {
            logger.error(message, e);
        }
        else {
            logger.error(message);
        }
    }

    @Override
    public void logDebug(String message) {

        logger.debug(message);
    }
}
