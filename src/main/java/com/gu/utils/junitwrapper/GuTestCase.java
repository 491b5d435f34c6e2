package com.gu.utils.junitwrapper;

import junit.framework.TestCase;

/**
 * A TestCase with hooks that GuTestRunner calls: preSetUp before each test, postTearDown after
 * each, and postTestSuite after the last test of the class. Each does nothing unless overridden.
 */
public abstract class GuTestCase extends TestCase {

    /**
     * A test made this way has no name, and JUnit 3 cannot run it until setName is called.
     */
    public GuTestCase() {
        super();
    }

    public GuTestCase(String name) {
        super(name);
    }

    public void preSetUp() throws Exception {
    }

    public void postTearDown() throws Exception {
    }

    public void postTestSuite() throws Exception {
    }
}
