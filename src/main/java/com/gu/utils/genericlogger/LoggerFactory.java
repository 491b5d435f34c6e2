package com.gu.utils.genericlogger;

import com.gu.utils.general.InvalidConfigException;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogConfigurationException;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.logging.impl.LogFactoryImpl;

/**
 * Commons logging factory that prefers a Tomcat log4j logger, then GenericLoggerImpl, then the
 * commons default.
 */
public final class LoggerFactory extends LogFactoryImpl {

    public static final String DEFAULT_LOGGER = "com.gu.utils.genericlogger";

    public static final String GU_LOG_FACTORY = "com.gu.utils.genericlogger.LoggerFactory";

    public static final String COMMONS_LOG_FACTORY = "org.apache.commons.logging.impl.LogFactoryImpl";

    public static final String LOG_4J_TOMCAT_CONFIG = "/WEB-INF/logger/log4j-tomcat.xml";
    private boolean genericLoggerAvailable = false;
    private boolean tomcatLoggerAvailable = false;

    public LoggerFactory() {
        // Works out once, when the factory is made, whether settings can be read;
        // tomcatLoggerAvailable stays false.
        isGenericLoggerAvailable();
    }

    public static void setupGuLoggerFactory() {
        // now force the use of the generic logger - we don't want apps using a specific alternative logging package.
        // all loggers come from here
        System.setProperty("org.apache.commons.logging.LogFactory", GU_LOG_FACTORY);
        // Releasing cached factories makes the next LogFactory call pick up the changed factory
        // property.
        LogFactory.releaseAll();
    }

    public static void setupCommonsLoggerFactory() {
        // switch back to the default commons logging factory
        System.setProperty("org.apache.commons.logging.LogFactory", COMMONS_LOG_FACTORY);
        LogFactory.releaseAll();
    }

    public static GenericLogger makeLogger() {
        // The GU factory is switched in only while the default logger is made, then the commons
        // factory is restored.
        setupGuLoggerFactory();

        // make we return our own log provider as default
        GenericLogger logger = null;

        try {
            Log commonsLog = LogFactory.getLog(LoggerFactory.DEFAULT_LOGGER);
            logger = wrapLogger(LoggerFactory.DEFAULT_LOGGER, commonsLog);
        }
        catch (LogConfigurationException le) {
            // Falls back to standard out when commons logging cannot be configured.
            logger = new SystemOutLoggerImpl();
            logger.error("Could not configure generic logger", le);
        }

        setupCommonsLoggerFactory();

        return logger;
    }

    public static GenericLogger wrapLogger(final String name, final Log log) {

        // is this already a generic logger?
        if (log instanceof GenericLogger) {
            return (GenericLogger) log;
        }
        else { // not sure what type, so wrap as a GenericLogger, will include all the reasonable log methods.
            return new GenericLoggerCommonsLoggingWrapper(name, log);
        }
    }

   @Override
   public Log getInstance(final String name) throws LogConfigurationException {

        // Instances are cached by name, so each name is built only once.
        Log logger = (Log) instances.get(name);

        if (logger == null) {

            if (tomcatLoggerAvailable) {
                try {
                    logger = makeTomcatLogger(name);
                }
                catch (NoContainerFoundException nfe) {
                    // ok to ignore
                }
            }

            // Config errors are swallowed so that the commons default can still be tried.
            if (logger == null) { // tomcat didn't apply or didn't work
                if (genericLoggerAvailable) {
                    try {
                        logger = makeGenericLogger();
                    }
                    catch (InvalidConfigException ice) {
                        // ignore it.
                    }
                }
            }

            if (logger == null) { // everything else failed
                // use the super default
                logger = super.getInstance(name);
            }

            instances.put(name, logger);

        }
        return logger;
    }

    /**
     * Callers get a read-only view of the live cache.
     */
    public Map getInstances() {

        // return a protected map
        return Collections.unmodifiableMap(instances);
    }

    private boolean isTomcatLoggerAvailable() {
        // tomcat logging is currently always disabled
        tomcatLoggerAvailable = false;
        return tomcatLoggerAvailable;
    }

     private boolean isGenericLoggerAvailable() {
        try {
             // The settings are built just to see whether the config loads.
             new GenericLoggerSettings();
            genericLoggerAvailable = true;
        }
        catch (InvalidConfigException e) {
            genericLoggerAvailable = false;
        }

        return genericLoggerAvailable;
    }

    private GenericLogger makeTomcatLogger(String name) throws NoContainerFoundException {
        GenericLogger logger = null;

        try {
            javax.naming.InitialContext context = new javax.naming.InitialContext();
            org.apache.naming.resources.ProxyDirContext resources = (org.apache.naming.resources.ProxyDirContext) context.lookup("java:comp/Resources");
            org.apache.naming.resources.FileDirContext fileDirContext = (org.apache.naming.resources.FileDirContext) resources.getDirContext();
            String contextDocRoot = fileDirContext.getDocBase();
            /*
                send the log the log setup for the particular tomcat connection
            */
            File loggerConfig = new File(contextDocRoot + LOG_4J_TOMCAT_CONFIG);

            // A missing config file is not an error; the log4j logger is then used without it.
            if (loggerConfig.exists()) {
                org.apache.log4j.xml.DOMConfigurator.configure(loggerConfig.getAbsolutePath());
            }

            logger = new GenericLoggerLog4JWrapperImpl(org.apache.log4j.Logger.getLogger(name));
        }
        catch (javax.naming.NamingException nE) {
            throw new NoContainerFoundException("tomcat");
        }
        catch (Exception e) {
            // Any failure, including a wrong class cast, is reported as no container found.
            throw new NoContainerFoundException("tomcat");
        }

        return logger;
    }

    private GenericLogger makeGenericLogger() throws InvalidConfigException {
        GenericLoggerSettings settings = new GenericLoggerSettings();
        return new GenericLoggerImpl(settings);
    }
}
