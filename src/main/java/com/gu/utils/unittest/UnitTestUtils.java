package com.gu.utils.unittest;

/**
 * A collection of methods for dealing with unit testing (e.g. conditional loading
 * of a configuration files so that a test suite can run against them).
 */
public class UnitTestUtils
{
    /**
     * The VM argument used to indicate to the code that it is running within
     * a junit process.
     */
    public static final String IS_UNDER_TEST = "com.gu.utils.junitwrapper.isUnderTest";

    /**
     * Does the environment indicate that it is running within a Junit process.
     *
     * @return true if the code is running with the IS_UNDER_TEST
     * system property set.
     */
    public static boolean isUnderTest()
    {
        boolean result = false;

        // Only the presence of the property matters; any value, even "false", counts as under
        // test.
        String activeJUNITTest = System.getProperty( IS_UNDER_TEST );

        if ( activeJUNITTest != null )
        {
            result = true;
        }

        return result;
    }
}
