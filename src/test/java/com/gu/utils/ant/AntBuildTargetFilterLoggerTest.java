/*
 * Checks that AntBuildTargetFilterLogger prints only the messages of the target named by its
 * filter user property. If the build fails, it prints nothing to the output stream and writes the
 * held-back messages to the error stream instead. Each test writes a two-target build file and
 * runs target b, which depends on a, with the logger as the project's listener. It then compares
 * what the logger wrote to two in-memory streams.
 */
package com.gu.utils.ant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import junit.framework.TestCase;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * The logger as an Ant project's build listener, as Ant's -logger makes it.
 */
public class AntBuildTargetFilterLoggerTest extends TestCase {

    /**
     * Target a echoes, and fails only when failA is set; because b depends on a, running b always
     * runs a first.
     */
    private static final String BUILD = "<project name=\"filtered\" default=\"b\">"
        + "<target name=\"a\"><echo message=\"from a\"/><fail message=\"a failed\" if=\"failA\"/></target>"
        + "<target name=\"b\" depends=\"a\"><echo message=\"from b\"/><echo message=\"[blank]\"/><echo message=\"end of b\"/></target>"
        + "</project>";

    private ByteArrayOutputStream out = new ByteArrayOutputStream();
    private ByteArrayOutputStream err = new ByteArrayOutputStream();

    private void build(boolean failA) throws Exception {
        File buildFile = File.createTempFile("build", ".xml");
        buildFile.deleteOnExit();
        FileWriter writer = new FileWriter(buildFile);
        writer.write(BUILD);
        writer.close();

        AntBuildTargetFilterLogger logger = new AntBuildTargetFilterLogger();
        // At INFO level echo output is logged; the filter then decides which of those messages
        // reach the output stream.
        logger.setMessageOutputLevel(Project.MSG_INFO);
        logger.setOutputPrintStream(new PrintStream(out, true));
        logger.setErrorPrintStream(new PrintStream(err, true));
        Project project = new Project();
        project.addBuildListener(logger);
        // Only b's messages are to print, so a's echo is held back.
        project.setUserProperty("com.gu.utils.ant.AntBuildTargetFilterLogger.filter", "b");
        if (failA) {
            project.setUserProperty("failA", "true");
        }
        project.init();
        ProjectHelper.configureProject(project, buildFile);
        // Ant's launcher normally fires these events; here they are fired by hand so the logger
        // sees a whole build, and a BuildException goes to buildFinished instead of ending the
        // test.
        project.fireBuildStarted();
        try {
            project.executeTarget("b");
            project.fireBuildFinished(null);
        } catch (BuildException e) {
            project.fireBuildFinished(e);
        }
    }

    public void testOnlyFilteredTargetsPrint() throws Exception {
        build(false);
        String nl = System.getProperty("line.separator");
        // The [blank] echo is expected to print as an empty line between b's other two messages.
        assertEquals("from b" + nl + nl + "end of b" + nl, out.toString());
        assertEquals("", err.toString());
    }

    public void testFailureReportsBufferedMessages() throws Exception {
        build(true);
        // Nothing reaches the output stream, because a fails before b runs and a's own messages
        // are filtered out.
        assertEquals("", out.toString());
        String errors = err.toString();
        assertTrue(errors, errors.startsWith("Build finished with errors."));
        assertTrue(errors, errors.indexOf("a failed") > 0);
        assertTrue(errors, errors.indexOf("In target \"a\":") > 0 && errors.indexOf("from a") > 0);
    }
}
