/*
 * Checks ClassUtils. which finds where a named class's .class resource comes from, getInterfaces
 * gathers interfaces from an object's class and its superclasses, and class names and class-file
 * names convert both ways. Base and Sub form a small hierarchy with one interface at each level.
 */
package com.gu.utils.lang;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;

import junit.framework.TestCase;

public class ClassUtilsTest extends TestCase {

    static class Base implements Runnable {
        public void run() {
        }
    }

    static class Sub extends Base implements Serializable {
    }

    public void testWhich() {
        // The location ends in the class's resource path, and an unknown name gives null.
        assertTrue(ClassUtils.which("java.lang.String").endsWith("java/lang/String.class"));
        assertTrue(ClassUtils.which(getClass().getName()).endsWith("com/gu/utils/lang/ClassUtilsTest.class"));
        assertNull(ClassUtils.which("no.such.Clazz"));
    }

    public void testInterfacesIncludeSuperclasses() {
        HashSet expected = new HashSet(Arrays.asList(new Class[] { Runnable.class, Serializable.class }));
        assertEquals(expected, new HashSet(Arrays.asList(ClassUtils.getInterfaces(new Sub()))));
        // A null object gives an empty array rather than an exception.
        assertEquals(0, ClassUtils.getInterfaces((Object) null).length);
    }

    public void testClassFileTranslation() throws Exception {
        String file = ClassUtils.translateClassToFile(String.class);
        // The file form begins with a slash and ends in .class.
        assertEquals("/java/lang/String.class", file);
        assertEquals(String.class, ClassUtils.translateFileToClass(file));
        // Nested classes keep the $ in their name, and both the leading slash and the .class
        // suffix are optional.
        assertEquals(Sub.class, ClassUtils.translateFileToClass("com/gu/utils/lang/ClassUtilsTest$Sub"));
        try {
            // An unknown class throws ClassNotFoundException rather than returning null.
            ClassUtils.translateFileToClass("/no/such/Clazz.class");
            fail();
        } catch (ClassNotFoundException e) {
        }
    }
}
