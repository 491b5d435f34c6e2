package com.gu.utils.junitwrapper;

import com.gu.utils.lang.ClassUtils;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;
import junit.runner.ClassPathTestCollector;

/**
 * Collects class-path class files that load as concrete TestCase subclasses not tagged
 * NotAutoTestable; classes that fail to load are rejected rather than stopping the scan.
 */
public class AllTestCollector extends ClassPathTestCollector {

    private static final Class TEST_CASE_CLASS = TestCase.class;

    protected boolean isTestClass(String classFileName) {
        boolean isTestClass = false;

        try {

            Class potentialTestClass = ClassUtils.translateFileToClass(classFileName);
            isTestClass = isTestClass(potentialTestClass);

        } catch (ClassNotFoundException e) {
            // If this class could not be found, it isn't a valid junit testcase anyway
        } catch (Throwable t) {
            // Unexpected error in finding the class, print it out so that we can see it 
            System.out.println("Caught error finding test classes: " + classFileName + " " + t.toString());
            // Any other loading failure, such as a static initialiser error, is printed and the
            // class is treated as not a test.
            t.printStackTrace(System.out);
        }


        return isTestClass;

    }


    protected boolean isTestClass(Class testClass) {
        return isTestClass(testClass, 0);
    }

    /**
     * Crawl up the inheritance tree to see whether this is a test class or not.
     * A class is a test class if it is not abstract and junit's TestCase is one of its
     * superclasses, unless a class along the way directly implements NotAutoTestable.
     */
    protected boolean isTestClass(Class testClass, int depth) {
        boolean result = false;

        if (testClass != null) {
            // Abstractness only matters for the class itself at depth 0; abstract superclasses met
            // while climbing must not stop the search.
            if (depth == 0 && Modifier.isAbstract(testClass.getModifiers())) {
                // if there was no recurse to get here, AND the class is abstract there is no point testing it
                result = false;
            } else if (testClass.equals(TEST_CASE_CLASS)) {
                // This is a junit.TestCase - we can test it
                result = true;
            } else {

                // Now look at this class's own interfaces to see if they
                // contain NotAutoTestable
                List interfaces = Arrays.asList(testClass.getInterfaces());

                // Only interfaces declared directly on this class are checked, but because the
                // walk climbs superclasses, a tagged ancestor also excludes its subclasses.
                if (interfaces.contains(NotAutoTestable.class)) {
                    // The interfaces contain a do-not-test tag, this is not a test class
                    result = false;
                } else {
                    // Not immediately sure whether this is a test class or not...
                    // Lets try the class's superclass
                    result = isTestClass(testClass.getSuperclass(), depth + 1);
                }
            }
        }

        // Reaching Object with no match gives a null superclass, which ends the walk with false.
        return result;
    }


}
