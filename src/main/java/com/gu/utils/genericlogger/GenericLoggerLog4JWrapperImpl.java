package com.gu.utils.genericlogger;

import org.apache.commons.logging.impl.Log4JLogger;

/**
 * Presents a log4j Logger as a GenericLogger, named by the logger: each level goes to log4j's,
 * through commons logging's log4j bridge.
 */
public class GenericLoggerLog4JWrapperImpl extends GenericLoggerCommonsLoggingWrapper {

    public GenericLoggerLog4JWrapperImpl(final org.apache.log4j.Logger logger) {
        // The log4j logger's name becomes the application name; a null logger throws before super
        // runs.
        super(logger.getName(), new Log4JLogger(logger));
    }
}
