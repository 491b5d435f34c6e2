package com.gu.utils.junitwrapper;

/**
 * Run by GuTestRunnerTest in a child GuTestRunner: prints each hook it gets. One test fails on
 * purpose, so it is NotAutoTestable and its name keeps Surefire from running it.
 */
public class HookRecordingFixture extends GuTestCase implements NotAutoTestable {

    /**
     * GuTestRunner builds each test through a public constructor taking the test name.
     */
    public HookRecordingFixture(String name) {
        super(name);
    }

    private void hook(String hook) {
        // hookLines in GuTestRunnerTest parses the "hook <hook> <test>" format printed here.
        System.out.println("hook " + hook + " " + getName());
    }

    public void preSetUp() {
        hook("preSetUp");
    }

    protected void setUp() {
        hook("setUp");
    }

    public void postTearDown() {
        hook("postTearDown");
    }

    public void postTestSuite() {
        hook("postTestSuite");
    }

    public void testPasses() {
    }

    public void testFails() {
        fail("meant to fail");
    }
}
