package com.gu.utils.junitwrapper;

import com.gu.utils.genericlogger.Logger;
import com.gu.utils.unittest.UnitTestUtils;

import java.util.Date;

import junit.framework.Test;
import junit.framework.TestResult;
import junit.framework.TestSuite;
import junit.runner.BaseTestRunner;

/**
 * This is a TestRunner used to run junit test suites in series, printing a summary
 * for each test class.
 */

public class GuTestRunner extends BaseTestRunner {

    private int testsPassedCount = 0;
    private long startedDate;
    private boolean testPassed = true;

    /**
     * Starts as a class no test can be, so the first startTest always prints a suite header.
     */
    private Class lastTestClass = BaseTestRunner.class;

    /**
     * The test started most recently, so the last test of a class is known when the next starts.
     */
    private Test lastTest = null;

    /**
     * Sets the under-test flag before building the suite so that code run while collecting tests
     * already sees it.
     */
    public static synchronized void main(String[] args) {
        System.setProperty(UnitTestUtils.IS_UNDER_TEST, "true");

        try {
            TestSuite allTests = new IDEBasedJunitWrapper();
            TestResult result = new TestResult();
            GuTestRunner runner = new GuTestRunner();
            result.addListener(runner);

            allTests.run(result);

            // The last class has no next class to start, so its last test gets postTestSuite here.
            runner.runPostTestSuite(runner.lastTest);

            // Print the summary for the last test class
            int testsRun = runner.getTestsPassedCount();
            // The summary for each class is only printed when the next class starts, so the last
            // class needs printing here.
            if (testsRun != 0) {
                System.out.println("OK (" + testsRun + " tests)");
            }

            // one final blank line
            System.out.println("[blank]");
        } catch (Exception e) {
            System.out.println("Unhandled exception while running tests! " + e.toString());
            e.printStackTrace(System.out);
        }

    }

    public void testStarted(String testName) {
        Date now = new Date();
        // Reset on every start; testFailed may clear it before testEnded reads it.
        testPassed = true;

        System.out.print(getSimpleTestName(testName)+" ");
        startedDate = now.getTime();
    }

    public void testEnded(String testName) {
        long finishedDate = new Date().getTime();
        // Millisecond difference shown as seconds, e.g. 1500 ms prints as 1.5.
        double runTime = (finishedDate - startedDate) / 1000.0;

        System.out.println("finished [" + runTime + " s]");

        // Separate the output of a failed test
        if (!testPassed) {
            System.out.println("[blank]");
        }

        // Counts every ended test; testFailed undoes this for failures, so a class with one
        // failure out of 3 reports OK (2 tests).
        upTestsPassedCount();
    }

    public void testFailed(int status, Test test, Throwable exception) {
        testPassed = false;

        // Offsets the increment in testEnded, so a failed test is not counted as passed
        downTestsPassedCount();

        // Print the current exception stack
        exception.printStackTrace(System.out);
        System.out.println("** FAILED " + status + " " + test.toString() + " " + exception.toString());

    }

    protected void runFailed(String className) {
        System.out.println("** Test run failed " + className);
    }

    public static String getSimpleTestName(String junitTestName) {
        String result = null;

        // JUnit names look like "testFoo(com.x.Bar)"; this keeps "testFoo". A name with no
        // parenthesis is returned whole.
        int simpleEnd = junitTestName.indexOf("(");
        if (simpleEnd != -1) {
            result = junitTestName.substring(0, simpleEnd);
        } else {
            result = junitTestName;
        }


        return result;

    }


    public synchronized void endTest(Test test) {
        try {
            if (test instanceof GuTestCase) {
                ((GuTestCase) test).postTearDown();
            }
        } catch (Exception e) {
            // A postTearDown failure is logged and does not stop the listener chain from ending
            // the test.
            Logger.log.error("Exception caught in postTearDown for test " + test.toString(), e);
        }

        super.endTest(test);
    }

    /**
     * If the supplied test is an instance of GuTestCase, see if any post-processing needs to be done...
     */
    private void runPostTestSuite(Test test) {
        try {
            if (test instanceof GuTestCase) {
                ((GuTestCase) test).postTestSuite();
            }
        } catch (Exception e) {
            Logger.log.error("Exception caught in postTestSuite for test " + test.toString(), e);
        }

    }

    /**
     * If the supplied test is an instance of GuTestCase, see if any pre-processing needs to be done...
     */
    private void runPreSetUp(Test test) {
        try {
            if (test instanceof GuTestCase) {
                ((GuTestCase) test).preSetUp();
            }
        } catch (Exception e) {
            Logger.log.error("Exception caught in preSetUp for test " + test.toString(), e);
        }

    }

    public synchronized void startTest(Test test) {
        /* If we're running a different class, start a new suite */
        Class testClass =test.getClass();
        if (!testClass.equals(lastTestClass)) {
            // The previous class has finished, so its last test gets postTestSuite.
            runPostTestSuite(lastTest);

            lastTestClass = testClass;

            // Before running the NEXT test (details contained in 'test)
            // send out a message for the PREVIOUS test (i.e., summariser stuff)
            int testsRun = getTestsPassedCount();
            // Zero passes prints nothing, so a class whose tests all failed gets no OK line.
            if (testsRun != 0) {
                System.out.println("OK (" + testsRun + " tests)");
                System.out.println("[blank]");
            }

            // now show that we're starting to run a new test
            StringBuffer testMsgBuf = new StringBuffer();

            String testId = System.getProperty(IDEBasedJunitWrapper.MANUAL_PROPERTY_TEST_DESCRIPTION);

            testMsgBuf.append("Running test suite [");
            testMsgBuf.append(testClass.getName());
            if (testId != null && testId.length() > 0) {
                testMsgBuf.append(" (");
                testMsgBuf.append(testId);
                testMsgBuf.append(")");
            }
            testMsgBuf.append("] at ");
            testMsgBuf.append((new Date()).toString());
            System.out.println(testMsgBuf.toString());

            // and now clear the independent test count
            resetTestsPassedCount();

        }
        runPreSetUp(test);
        lastTest = test;
        // The base runner's startTest is called last, after the suite bookkeeping.
        super.startTest(test);
    }

    private synchronized void resetTestsPassedCount() {
        testsPassedCount = 0;
    }

    private synchronized int getTestsPassedCount() {
        return testsPassedCount;
    }


    private synchronized void upTestsPassedCount() {
        testsPassedCount++;
    }

    private synchronized void downTestsPassedCount() {
        testsPassedCount--;
    }

}
