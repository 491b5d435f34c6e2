/*
 * Checks GuTestRunner by running it in a child JVM in manual mode, passing the test class and
 * optionally one method as system properties, and reading its merged output. HookRecordingFixture
 * prints a hook line for each lifecycle call. hookLines picks those lines out so the tests can
 * check the order preSetUp, setUp, postTearDown for each test, with postTestSuite last. Further
 * runs cover a single method, a class without a test-name constructor and an unknown class. The
 * last test checks which classes AllTestCollector accepts as tests.
 */
package com.gu.utils.junitwrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

public class GuTestRunnerTest extends TestCase {

    /** Runs GuTestRunner in a child JVM in manual mode and gives its standard output. */
    private static String runManual(String testClass, String testName) throws Exception {
        // The child uses this JVM's java binary and class path, so it can load the fixture and the
        // runner.
        List command = new ArrayList(Arrays.asList(new String[] {
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path"),
            "-D" + IDEBasedJunitWrapper.MANUAL_PROPERTY_NAME + "=" + testClass }));
        if (testName != null) {
            command.add("-D" + IDEBasedJunitWrapper.MANUAL_PROPERTY_TEST_METHOD + "=" + testName);
        }
        command.add(GuTestRunner.class.getName());
        // Standard error is merged into the stream read here, so failure text is captured too.
        // Reading the pipe fully before waitFor keeps the child from blocking on a full buffer.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        InputStream in = process.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until -1, which comes when the child closes its output.
        for (int count; (count = in.read(buffer)) != -1;) {
            out.write(buffer, 0, count);
        }
        process.waitFor();
        return out.toString();
    }

    private static List hookLines(String output) {
        List hooks = new ArrayList();
        String[] lines = output.split("\n");
        for (int i = 0; i < lines.length; i++) {
            // GuTestRunner prints a test's name without a line end, so a hook may follow it
            int hook = lines[i].indexOf("hook ");
            if (hook >= 0) {
                // Adding 5 skips "hook " (five characters), leaving the hook name and the test
                // name.
                hooks.add(lines[i].substring(hook + 5));
            }
        }
        return hooks;
    }

    public void testManualRunWithHooks() throws Exception {
        String output = runManual(HookRecordingFixture.class.getName(), null);
        assertTrue(output, output.indexOf("Running test suite [" + HookRecordingFixture.class.getName() + "]") >= 0);
        assertTrue(output, output.indexOf("testPasses hook setUp") > 0 && output.indexOf("testFails hook setUp") > 0);
        assertTrue(output, output.indexOf("finished [") > 0);
        assertTrue(output, output.indexOf("** FAILED") > 0 && output.indexOf("meant to fail") > 0);
        // One passing test out of two is reported as OK (1 tests), alongside the failure.
        assertTrue(output, output.indexOf("OK (1 tests)") > 0);

        List hooks = hookLines(output);
        // Seven hooks: three for each of the two tests, plus one postTestSuite.
        assertEquals(output, 7, hooks.size());
        String[] tests = { "testPasses", "testFails" };
        for (int i = 0; i < tests.length; i++) {
            // The two tests may run in either order, so each is located by its preSetUp, and its
            // other two hooks must come right after it.
            int preSetUp = hooks.indexOf("preSetUp " + tests[i]);
            assertTrue(output, preSetUp >= 0);
            assertEquals(output, "setUp " + tests[i], hooks.get(preSetUp + 1));
            assertEquals(output, "postTearDown " + tests[i], hooks.get(preSetUp + 2));
        }
        // postTestSuite comes last; only its prefix is checked, because the test name after it is
        // not fixed.
        assertTrue(output, ((String) hooks.get(6)).startsWith("postTestSuite "));
    }

    public void testManualSingleTestAndUnknownClass() throws Exception {
        // Naming a method runs only that test, so just four hooks appear.
        String output = runManual(HookRecordingFixture.class.getName(), "testPasses");
        assertEquals(output, Arrays.asList(new String[] { "preSetUp testPasses", "setUp testPasses",
            "postTearDown testPasses", "postTestSuite testPasses" }), hookLines(output));
        assertTrue(output, output.indexOf("OK (1 tests)") > 0);

        // GuTestRunnerTest has only the default constructor, so the runner cannot build it with a
        // test name and reports a failure.
        output = runManual(GuTestRunnerTest.class.getName(), "testCollectorChoosesConcreteTestCases");
        assertTrue(output, output.indexOf("** FAILED") > 0 && output.indexOf("public constructor taking the test name") > 0);

        output = runManual("no.such.TestClass", null);
        assertTrue(output, output.indexOf("Test class [no.such.TestClass] could not be found to be tested!") > 0);
    }

    public void testCollectorChoosesConcreteTestCases() {
        AllTestCollector collector = new AllTestCollector();
        assertTrue(collector.isTestClass(GuTestRunnerTest.class));
        // A class-file path is accepted as well as a Class object.
        assertTrue(collector.isTestClass("com/gu/utils/junitwrapper/GuTestRunnerTest.class"));
        // GuTestCase itself is rejected, HookRecordingFixture is marked NotAutoTestable, and
        // String is not a test class.
        assertFalse(collector.isTestClass(GuTestCase.class));
        assertFalse(collector.isTestClass(HookRecordingFixture.class));
        assertFalse(collector.isTestClass(String.class));
        // A path with no loadable class gives false rather than an exception.
        assertFalse(collector.isTestClass("com/gu/utils/NoSuchClass.class"));
    }
}
