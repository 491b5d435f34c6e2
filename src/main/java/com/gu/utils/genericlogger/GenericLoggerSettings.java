package com.gu.utils.genericlogger;

import com.gu.utils.general.Config;
import com.gu.utils.general.InvalidConfigException;
import com.gu.utils.password.KeyUnobtainableException;
import com.gu.utils.password.Keyinfo;
import com.gu.utils.unittest.UnitTestUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Generic Logger settings:
 * <p/>
 * logFileName.
 * When not set no file handler will be created.
 * <p/>
 * logLevel.
 * This is the log level as defined in java.util.logging.Level.
 * The logger will log <i>AT</i> the specified level.  That is:
 * the log functions are geared to the level. For example if Level
 * is SEVERE, then debug,info,and warn messages will not be logged.
 * fatal messages are a synonym for severe messages.
 * <p/>
 * autoAppend:
 * If true, the log file is appended to rather than overwritten.
 */
public class GenericLoggerSettings extends Config {

    /**
     * Compared by GenericLoggerImpl to warn that no application name was configured.
     */
    public static final String DEFAULT_APPLICATION_NAME = "GENERIC_LOGGER";
    public static final String CONFIG_FILE_PROPERTY = "com.gu.utils.genericlogger.config_file";
    public GenericLoggerSettings() throws InvalidConfigException {
        this(getLoggerConfigFileName());
    }

    /**
     * Reads settings from the config file, or from keyinfo for the project when the keyinfoProject
     * system property is set.
     */
    public GenericLoggerSettings(String filename) throws InvalidConfigException {
        super(filename);
        // store the user defined property
        String keyinfoProjectName = null;
        try{
            // System.getProperty with a non-null key does not throw NullPointerException.
            keyinfoProjectName = System.getProperty("keyinfoProject");
        } catch(NullPointerException e){System.out.println("Caught null pointer exception");}
        if(keyinfoProjectName == null){
            logFileName = getProperty("logFileName");
            applicationName = getProperties().getProperty("applicationName", DEFAULT_APPLICATION_NAME);
            autoAppend = getPropertyAsBooleanPrimitive("autoAppend");
            // A level name that does not translate leaves logLevel at its ALL default and prints
            // an error.
            setLogLevel(getProperty("logLevel"));
            setStackTraceLevel(getProperty("stackTraceLevel"));
        }else{
            try {
                 logFileName = Keyinfo.readKeyinfo(keyinfoProjectName, "logFileName");
                 applicationName = Keyinfo.readKeyinfo(keyinfoProjectName, "applicationName");
                 autoAppend = Boolean.parseBoolean(Keyinfo.readKeyinfo(keyinfoProjectName, "autoAppend"));
                 setLogLevel(Keyinfo.readKeyinfo(keyinfoProjectName, "logLevel"));
                 setStackTraceLevel(Keyinfo.readKeyinfo(keyinfoProjectName, "stackTraceLevel"));
             } catch (KeyUnobtainableException e) {
                 // Logger.log is the static shared logger, so this call initialises it if it is
                 // not yet set up; it is still null while these are the logger's own settings.
                 if (Logger.log != null)
                     Logger.log.error("Could not read keyinfo key " + e.getProject() + " " + e.getKey());
                 throw new InvalidConfigException(e);
             }
        }

        // Runs last so unit tests always end at ERROR whatever the configuration said.
        checkUnderTest();
    }

    public static String getLoggerConfigFileName() {
        return System.getProperty(GenericLoggerSettings.CONFIG_FILE_PROPERTY);
    }

    private String logFileName;
    /**
     * Field initialisers run after super(filename) and before the body, so these defaults hold
     * until the body overrides them.
     */
    private Level logLevel = Level.ALL;
    private Level stackTraceLevel = Level.ALL;
    private String applicationName = DEFAULT_APPLICATION_NAME;
    private boolean autoAppend = true;
    // map that will map the names to levels
    private static final Map LEVEL_MAP = new HashMap();

    static {
        // must be full names
        LEVEL_MAP.put("all", Level.ALL);
        // fatal and error both map to SEVERE, so the two cannot be told apart by level.
        LEVEL_MAP.put("fatal", Level.SEVERE);
        LEVEL_MAP.put("error", Level.SEVERE);
        LEVEL_MAP.put("warning", Level.WARNING);
        LEVEL_MAP.put("info", Level.INFO);
        LEVEL_MAP.put("debug", Level.FINE);
    }

    /**
     * Returns true when a file name is set.
     */
    public boolean shouldLogToFile() {
        boolean result = false;

        if (logFileName != null && logFileName.length() != 0) {
            result = true;
        }

        return result;
    }

    public boolean isAutoAppend() {
        return autoAppend;
    }

    public void setAutoAppend(boolean iAutoAppend) {
        autoAppend = iAutoAppend;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String appName) {
        applicationName = appName;
    }

    public void setLogLevel(String level) {
        // Only unknown names are caught; a null name throws NullPointerException from
        // translateLevel.
        try {
            logLevel = translateLevel(level);
        }
        catch (IllegalArgumentException e) {
            System.err.println("ERROR: Could not set log level to " + level + ", defaulting to all");
        }
    }

    public void setStackTraceLevel(String level) {
        try {
            stackTraceLevel = translateLevel(level);
        }
        catch (IllegalArgumentException e) {
            System.err.println("ERROR: Could not set stack trace level to " + level + ", defaulting to all");
        }
    }

    public String getLogFileName() {
        return logFileName;
    }

    public void setLogFileName(String logFile) {
        logFileName = logFile;
    }

    public Level getLogLevel() {
        return logLevel;
    }

    public Level getStackTraceLevel() {
        return stackTraceLevel;
    }

    /**
     * return the level to log at
     */
    public static Level translateLevel(String levelName) throws IllegalArgumentException {
        // convert to lower case
        String lName = levelName.toLowerCase();
        // trim it in case of spacing mistakes
        lName = lName.trim();
        // get the log level
        Level logLevel = (Level) LEVEL_MAP.get(lName);

        if (logLevel == null) {
            // an exception ...
            throw new IllegalArgumentException("Cannot log at log level " + lName);
        }

        // return the level, for use by the java logging framework
        return logLevel;
    }

    public static boolean isUnderTest() {
        return UnitTestUtils.isUnderTest();
    }

    protected void checkUnderTest() {
        // if this is being run as part of the unit tests
        // then set the logger to be error only
        if (isUnderTest()) {
            setLogLevel("ERROR");
            setStackTraceLevel("ERROR");
        }
    }

}
