package com.fenterio.vmms.util.logging;

import com.fenterio.vmms.BuildConfig;
import com.fenterio.vmms.util.enums.LogLevel;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Base class for logging information for the VMD SDK
 */
public class BaseLogger {

    /**
     * Single instance of the BaseLogger instance.
     */
    private static BaseLogger instance;

    private Logger platformLogger;
    private FileWriter logFileWriter;

    private LogLevel logLevel;
    private DateFormat dateFormat;
    private boolean logFileEnabled;

    /**
     * Defaults are level INFO and a SimpleLogger. Both can be replaced through setLogLevel and
     * setLogPlatform.
     */
    private BaseLogger () {

        //Initialize our default values
        this.logLevel = LogLevel.INFO;
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

        //Default platform logger
        this.platformLogger = new SimpleLogger();
    }

    //Initialize our static variables
    static {
        //Create our instance
        instance = new BaseLogger();
        // Must run after the assignment above. initLogFile reaches the platform logger through the
        // static instance, which would still be null before it.
        instance.initLogFile();
    }

    /**
     * The single instance, through which the log files are listed and deleted.
     */
    public static BaseLogger getInstance() {
        return instance;
    }

    /**
     * Returns bare file names, not paths. Returns an empty list when the directory is missing or
     * listing fails. Resolving the directory may create it as a side effect.
     */
    public List<String> getAllLogFiles() {

        try {
            File logDirectory = new File(getLogDirectoryPath());

            if (logDirectory.exists()) {
                return Arrays.asList(logDirectory.list());
            }
        }
        catch (Exception e) {
            logError(String.format("Error listing log files: %s", e));
        }

        return Collections.emptyList();
    }

    public void deleteLogFile (String logFileName) {

        try {
            // The name is looked up in the log directory, as getAllLogFiles lists it.
            File logFile = new File(getLogDirectoryPath(), new File(logFileName).getName());
            String fileName = logFile.getName();

            File currentLogFile = new File(getLogFilePath());

            // Logged before the writer is closed, so this line still lands in the current file.
            BaseLogger.logInfo(String.format("Deleting log file: %s", fileName));

            boolean isCurrentFile = fileName.equalsIgnoreCase(currentLogFile.getName());
            // Only the name part of logFileName is compared, ignoring case. When it names today's
            // file, logging to the file stops and the writer is released before deletion.
            if (isCurrentFile) {
                logFileEnabled = false;
                logFileWriter.flush();
                logFileWriter.close();
                logFileWriter = null;
            }

            if(!logFile.delete()) {
                BaseLogger.logWarn("Could not delete log file");
            }

            //Recreate the log file if needed
            if (isCurrentFile) {
                // Today's file is opened again so that later messages keep reaching disk.
                initLogFile();
            }
        }
        catch (IOException e) {
            instance.platformLogger.logError(String.format("Error deleting log file: %s", logFileName), e);
        }
    }

    /**
     * Set the log level for the logger
     *
     * @param level
     */
    public static void setLogLevel (LogLevel level) {
        // From now on, messages less severe than this level are dropped by writeLog.
        instance.logLevel = level;
    }


    /**
     * Set the platform logger so we can pull in messages into the correct place
     *
     * @param platformLogger
     */
    public static void setLogPlatform(Logger platformLogger) {
        instance.platformLogger = platformLogger;

        // Re-resolves the log file, because its directory comes from the new platform logger's
        // getLogsDirectory.
        instance.initLogFile();
    }

    /**
     * Log a vebose log level message
     *
     * @param message
     */
    public static void logVerbose(String message) {
        String formattedMessage = String.format("[VERBOSE] %s", message);
        instance.writeLog(formattedMessage, LogLevel.VERBOSE);
    }

    /**
     * Log a debug log level message
     *
     * @param message
     */
    public static void logDebug(String message) {
        String formattedMessage = String.format("[DEBUG] %s", message);
        instance.writeLog(formattedMessage, LogLevel.DEBUG);
    }

    /**
     * Log a log level information message (INFO)
     *
     * @param message
     */
    public static void logInfo(String message) {
        String formattedMessage = String.format("[INFO] %s", message);
        instance.writeLog(formattedMessage, LogLevel.INFO);
    }

    /**
     * Log a warning level message
     *
     * @param message
     */
    public static void logWarn(String message) {
        String formattedMessage = String.format("[WARN] %s", message);
        instance.writeLog(formattedMessage, LogLevel.WARN);
    }

    /**
     * Log an error message
     *
     * @param message
     */
    public static void logError(String message) {
        String formattedMessage = String.format("[ERROR] %s", message);
        instance.writeLog(formattedMessage, LogLevel.ERROR);
    }

    /**
     * Routes a message to the matching level method. A null level throws NullPointerException at
     * the switch.
     */
    public static void logMessage(String message, LogLevel logLevel) {
        switch (logLevel) {
            case VERBOSE:
                logVerbose(message);
                break;
            case DEBUG:
                logDebug(message);
                break;
            case INFO:
                logInfo(message);
                break;
            case WARN:
                logWarn(message);
                break;
            case ERROR:
                logError(message);
                break;
        }
    }

    /**
     * Perform initialization of the log file.  Opens today's log file for appending.
     */
    private void initLogFile() {

        try {
            //Get our appropriate log file path
            String filePath = getLogFilePath();

            // A writer opened earlier, e.g. before setLogPlatform, is released first.
            if (this.logFileWriter != null) {
                this.logFileEnabled = false;
                this.logFileWriter.close();
                this.logFileWriter = null;
            }

            // An empty path means the log directory could not be created. File output stays off,
            // but messages still reach the platform logger.
            if (filePath.isEmpty()) {
                this.logFileEnabled = false;
            }
            else {
                //Open a handle to the file
                this.logFileWriter = new FileWriter(filePath, true);

                //Enable
                this.logFileEnabled = true;
            }

            //Send the initial log
            logVersion();
        }
        catch (Exception e) {
            this.platformLogger.logError("Could not init logger", e);
        }
    }

    private void logVersion() {
        String versionName = BuildConfig.VERSION_NAME;
        int versionCode = BuildConfig.VERSION_CODE;
        String versionString = String.format("VM SDK Version: %s (%s)", versionName, versionCode);

        // Sent to the platform logger unconditionally. When INFO passes the level filter, writeLog
        // sends it there a second time.
        instance.platformLogger.logDebug(versionString);

        //Write to our log file
        writeLog(versionString, LogLevel.INFO);
    }


    /**
     * One file per calendar day: vmsdk-log- followed by the eight-digit yyyyMMdd date, then .txt,
     * inside the log directory. The file is created if missing. Returns an empty string when the
     * directory is unavailable.
     */
    private static String getLogFilePath() throws IOException {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        Date timestamp = new Date();
        String dateString = df.format(timestamp);

        String logDirectoryPath = getLogDirectoryPath();

        if (logDirectoryPath.isEmpty()) {
            return "";
        } else {

            String fileName = String.format("vmsdk-log-%s.txt", dateString);
            String logPath = getLogDirectoryPath() + File.separator + fileName;

            File logFile = new File(logPath);

            if (!logFile.exists()) {
                instance.platformLogger.logDebug(String.format("Creating log file: %s", logPath));
                if (logFile.createNewFile()) {
                    instance.platformLogger.logDebug("Created new log file successfully.");
                }
            }

            instance.platformLogger.logDebug(String.format("VMSDK Log path: %s", logPath));

            return logPath;
        }
    }

    /**
     * Resolves the VMSDK-Logs subdirectory of the platform logs directory and creates it on
     * demand. Returns an empty string if it cannot be created. With the bundled loggers the base
     * is ".", the working directory.
     */
    private static String getLogDirectoryPath() {
        String logDirectoryName = "VMSDK-Logs";

        String platformLogPath = instance.platformLogger.getLogsDirectory();

        File logDirectory = new File(platformLogPath + File.separator + logDirectoryName);;

        if (!logDirectory.exists()) {
            if (logDirectory.mkdirs()) {
                instance.platformLogger.logDebug("Successfully created VMSDK-Logs directory");
            }
            else {
                instance.platformLogger.logDebug("Failed to create VMSDK-Logs directory.");

                return "";
            }
        }

        return logDirectory.getAbsolutePath();
    }

    /**
     * Every message that passes the level filter goes to the platform logger at debug level,
     * whatever its severity. It also goes to the file when file output is enabled.
     */
    private void writeLog(String message, LogLevel level) {

        // Example: with level WARN (ordinal 3), ERROR (4) passes and INFO (2) is dropped.
        if (level.ordinal() >= this.logLevel.ordinal()) {

            // Prefixed with a millisecond timestamp and ended with a newline, giving one line per
            // message in the file.
            String formattedMessage = String.format("%s: %s\n", dateFormat.format(new Date()), message);

            //Send to platform logger
            instance.platformLogger.logDebug(formattedMessage);

            if (this.logFileEnabled) {
                try {
                    logFileWriter.append(formattedMessage);
                    // Flushed per message so the file is complete even if the process stops or the
                    // file is deleted.
                    logFileWriter.flush();
                }
                catch (Exception e) {
                    instance.platformLogger.logError("Error writing to log message", e);
                    // The writer is closed below, so file output stops with it.
                    this.logFileEnabled = false;

                    try {
                        logFileWriter.close();
                    } catch (IOException ex) {
                        instance.platformLogger.logError("Error closing logger", ex);
                    }
                }
            }
        }
    }
}
