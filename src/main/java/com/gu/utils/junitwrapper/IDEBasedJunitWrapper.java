/*
 * Builds a JUnit suite while it is constructed: each constructor runs the base TestSuite
 * constructor and then initialiseTests, which picks the tests from system properties. With no
 * manual class property, AllTestCollector gathers test class files from the class path, their
 * names are sorted and each class is added as a suite. With the property set, only that class is
 * loaded, adding all its tests or just the method named by a second property. A class that cannot
 * be loaded is replaced by ManualClassTestFailed's suite, so the run reports it as a failure.
 */
package com.gu.utils.junitwrapper;

import com.gu.utils.lang.ClassUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.runner.TestCollector;

/**
 * Test suite that runs either a manually chosen test class (and optionally a single test method),
 * as given by system properties, or all test classes found on the class path.
 */
public class IDEBasedJunitWrapper extends TestSuite {
    public static final String MANUAL_PROPERTY_NAME = "com.gu.utils.junitwrapper.manual_test_class";
    public static final String MANUAL_PROPERTY_TEST_METHOD = "com.gu.utils.junitwrapper.manual_test_name";
    public static final String MANUAL_PROPERTY_TEST_DESCRIPTION = "com.gu.utils.junitwrapper.manual_test_description";


    /**
     * The base constructor adds the Class argument's own tests first, so they run before the
     * collected or manual tests appended after it.
     */
    public IDEBasedJunitWrapper(Class clazz) {
        super(clazz);
        initialiseTests();
    }

    public IDEBasedJunitWrapper(Class clazz, String name) {
        super(clazz, name);

        initialiseTests();

    }

    public IDEBasedJunitWrapper(String name) {
        super(name);

        initialiseTests();

    }

    public IDEBasedJunitWrapper() {
        super();

        initialiseTests();

    }

    public static Test suite() {
        return new IDEBasedJunitWrapper();

    }


    private void initialiseTests() {
        String manualTestClassName = System.getProperty(MANUAL_PROPERTY_NAME);

        // Only an absent property selects the whole class path; an empty value is tried as a class
        // name, fails to load, and ends up as the ManualClassTestFailed suite.
        if (manualTestClassName == null) {
            initialiseAllTests();
        } else {
            initialiseManualTest(manualTestClassName);
        }
    }

    private void initialiseAllTests() {
        TestCollector testCollector = new AllTestCollector();
        Enumeration tests = testCollector.collectTests();

        List testClassNames = new ArrayList();
        while (tests.hasMoreElements()) {
            testClassNames.add(tests.nextElement());
        }

        // Sorting the collected file names gives the same run order on every run.
        Collections.sort(testClassNames);

        Iterator testClasses = testClassNames.iterator();
        while (testClasses.hasNext()) {
            String testClassName = (String) testClasses.next();
            try {
                Class testClass = ClassUtils.translateFileToClass(testClassName);
                addTestSuite(testClass);
            } catch (ClassNotFoundException e) {
                System.err.println("Tried to load invalid class as test case: " + testClassName);
            }
        }

    }

    /**
     * Initialise a single test from a fully qualified classname
     */
    private void initialiseManualTest(String testClassName) {
        try {
            // Class.forName needs a dotted name such as com.example.FooTest, not the file path
            // form the collector returns.
            Class manualTestClass = Class.forName(testClassName);

            addAllTestsOrSingleTest(manualTestClass);
        } catch (ClassNotFoundException e) {
            // Add a test that reports the missing class as a failure
            addTestSuite(ManualClassTestFailed.class);
        }

    }

    private void addAllTestsOrSingleTest(Class manualTestClass) {
        String manualTestSingleTest = System.getProperty(MANUAL_PROPERTY_TEST_METHOD);
        if (manualTestSingleTest == null) {
            addTestSuite(manualTestClass);
        } else {
            // A JUnit 3 TestCase runs the method whose name matches its own name, so building one
            // with the method name selects that single test.
            Class[] constructorArray = new Class[1];
            constructorArray[0] = String.class;
            Object[] objectArray = new Object[1];
            objectArray[0] = manualTestSingleTest;

            Constructor thisConstructor = null;

            try {
                thisConstructor = manualTestClass.getConstructor(constructorArray);
            } catch (Exception e) {
                System.out.println("You must have a constructor with a single string argument in order to use this functionality");
                e.printStackTrace();
            }
            // cast to a TestCase so we can addTest it..


            TestCase myTestCase = null;

            try {
                // A failed lookup leaves thisConstructor null, so this call throws inside the try;
                // that, or a class that is not a TestCase, leaves myTestCase null.
                myTestCase = (TestCase) thisConstructor.newInstance(objectArray);
            } catch (Exception e) {
                System.out.println("Oops errored tryitng to get a new constructor");
                e.printStackTrace();
            }
            // If either reflective step failed, a test that fails with the reason is added instead.
            if (myTestCase == null) {
                addTest(warning("Cannot run " + manualTestSingleTest + " of " + manualTestClass.getName()
                    + ": it needs a TestCase with a public constructor taking the test name"));
            } else {
                addTest(myTestCase);
            }

        }

    }

}
