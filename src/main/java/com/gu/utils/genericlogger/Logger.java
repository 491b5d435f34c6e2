package com.gu.utils.genericlogger;

/**
 * Holds the process-wide logger used by this package and its callers.
 */
public final class Logger {
    /**
     * Built when the class is first loaded; setLogger replaces it, and readers may not see the
     * change at once because the field is not volatile.
     */
    public static GenericLogger log = LoggerFactory.makeLogger();

    /**
     * @param logger to be used as the Logger from hereon.
     */
    public static void setLogger(final GenericLogger logger) {
        log = logger;
    }
    /**
     * @param logger to be wrapped as the GenericLogger used from hereon.
     */
    public static void setLogger(final org.apache.log4j.Logger logger) {
        log = new GenericLoggerLog4JWrapperImpl(logger);
    }


}
