package com.fenterio.vmms.util.logging;

/**
 * Implementation of our Logger interface backed by java.util.logging
 *
 */
public class SimpleLogger implements Logger {

    private static final java.util.logging.Logger logger;

    //Initialize our static variables
    static {
        //Set our stuff
        logger = java.util.logging.Logger.getLogger(SimpleLogger.class.getName());
    }

    /**
     * Default constructor
     */
    public SimpleLogger() {
    }

    @Override
    public String getLogsDirectory() {
        // Relative path: logs go under the process working directory.
        return ".";
    }

    @Override
    public void logError(String message, Exception e) {

        // A null exception is allowed here; the message is then logged on its own.
        if (e != null) {
            logger.severe(String.format("%s: %s", message, e.getLocalizedMessage()));
        }
        else {
            logger.severe(message);
        }
    }

    @Override
    public void logDebug(String message) {

        // Debug text is emitted at java.util.logging INFO, which the default configuration prints.
        logger.info(message);
    }
}
