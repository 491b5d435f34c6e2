package com.gu.utils.system;

/**
 * Utility class for providing information about the operating system that the
 * code is running on.
 */
public class OsSystemUtils 
{
    /**
     * Returns a boolean indicator indicating if the Java Vm is running on a
     * Windows based operating system.
     * 
     * @return true if the OS is Windows based. If the OS cannot be determined
     *         a NullPointerException is thrown.
     */
    public static boolean isRunningOnWindows()
    {
        // If the "os.name" property is unset this is null and startsWith throws a
        // NullPointerException.
        String osName = getOsName();
        
    	if ( osName.startsWith( "Windows" ) )
        {
            return true;
        }
        return false;
    }
    
    /**
     * Returns a boolean indicator indicating if the Java Vm is running on a 
     * Unix (or Unix like) based operating system.
     * 
     * @return True if the OS is Unix (or a family member); otherwise false.
     */
    public static boolean isRunningOnUnix()
    {
        // Any OS that is not Windows counts as Unix here, including systems of other kinds.
        return ! isRunningOnWindows();
    }
    
    /**
     * Returns the operating system name, as reported by the Java Virtual Machine.
     * 
     * @return A String representing the operating system name, as reported by the
     *         JVM.
     */
    public static String getOsName()
    {
        // This reads the JVM system property, which the command line can override.
        return System.getProperty("os.name");
    }
}
