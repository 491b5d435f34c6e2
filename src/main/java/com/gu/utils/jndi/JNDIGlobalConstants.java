package com.gu.utils.jndi;

/**
 * Some constants used in JNDI system.
 */
public interface JNDIGlobalConstants {

    /**
     * JNDI location of the Log4J config file.
     */
    public static final String LOG4J_CONFIG_FILE = "guLog4JConfigFile";
}
