package com.gu.utils.junitwrapper;

import junit.framework.TestCase;

/**
 * Tests for failure if the user has defined a manual test class that does not exist.
 */
public class ManualClassTestFailed extends TestCase implements NotAutoTestable {

    /**
     * Only reached when the manual class failed to load, so in that case it always fails and shows
     * the reason in the test report.
     */
    public void testCanLocateUserSpecifiedManualTest() {
        final String testClassName = System.getProperty( IDEBasedJunitWrapper.MANUAL_PROPERTY_NAME );
        // Null and empty names get their own message, separate from a name that simply does not
        // resolve.
        if (testClassName == null || testClassName.length() ==0) {
            fail( "No manual test class was defined in build.xml property " + IDEBasedJunitWrapper.MANUAL_PROPERTY_NAME );
        }

        try {
            Class.forName( testClassName );
        } catch ( ClassNotFoundException e ) {
            fail("Test class [" + testClassName + "] could not be found to be tested!");
        }
    }
}
