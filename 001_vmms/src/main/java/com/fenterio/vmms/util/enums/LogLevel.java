package com.fenterio.vmms.util.enums;

/**
 * Enum type which represents the available log levels for the VMD SDK
 */
public enum LogLevel {

    /**
     * Declaration order matters: writeLog compares ordinals, so each later constant is more
     * severe.
     */
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
