package com.cyvevik.app.tomo.render;

// set to false to disable debug logging
public class LoggerConfig {
    /**
     * Toggles debug logging.
     */
    public static final boolean ON = true;
}
