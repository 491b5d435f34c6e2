package com.gu.utils.junitwrapper;

/**
 * Tag interface for use with AllTestCollector (and any subclasses that may require it). A class marked with
 * this interface will be ignored if it extends junit.TestCase, and so will classes extending it.
 */

public interface NotAutoTestable {
}
