package com.gu.utils.lang;

import java.io.File;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * A set of utilities for handling Class objects.
 */
public class ClassUtils {

    private static final String TERMINATOR = ".class";
    private static final char DOT = '.';

    public static final Class[] NO_INTERFACES = new Class[0];

    public static String which(String className) {
        String classLocation = null;

        String cName = className;

        // Class.getResource needs a leading slash to resolve from the class-path root rather than
        // relative to this package.
        if (!cName.startsWith("/")) {
            cName = "/" + cName;
        }
        cName = cName.replace('.', '/');
        cName = cName + TERMINATOR;
        // Returns null when the class is not visible to this class's loader.
        URL classUrl = ClassUtils.class.getResource(cName);

        if (classUrl != null) {
            classLocation = classUrl.getFile();
        }
        return classLocation;

    }

    /**
     * Get all the Class objects representing Interfaces implemented by this Object
     */
    public static Class[] getInterfaces(Object obj) {
        if (obj == null) {
            return NO_INTERFACES;
        }
        return getInterfaces(obj.getClass());
    }

    /**
     * Get all the Class objects representing Interfaces implemented by this Class
     */
    public static Class[] getInterfaces(Class clazz) {
        if (clazz == null) {
            return NO_INTERFACES;
        }

        Set interfaces = new HashSet();
        getInterfaces(clazz, interfaces);

        // The Set drops interfaces declared more than once in the hierarchy; order is not kept.
        return (Class[]) interfaces.toArray(NO_INTERFACES);
    }

    private static void getInterfaces(Class clazz, Set interfaces) {
        // Only directly declared interfaces are collected; interfaces extended by those interfaces
        // are not added.
        Class[] localInterfaces = clazz.getInterfaces();
        if (localInterfaces != null) {
            Class superClass = clazz.getSuperclass();


            for (int i = 0; i < localInterfaces.length; i++) {
                interfaces.add(localInterfaces[i]);
            }
            if (superClass != null) {
                getInterfaces(superClass, interfaces);
            }
        }
    }

    public static void main(String[] args) {
        if (args.length == 1) {
            String className = args[0];
            String classLocation = which(className);
            System.out.println("Located class '" + className + "' at \n'" + classLocation + "'");
        } else {
            System.err.println("Usage: java com.gu.utils.lang.ClassUtils <classname>");
        }
    }


    /**
     * Translates the fully qualified path of a class into a platform specific name of the corresponding
     * physical class file.
     */
    public static String translateClassToFile(Class myClass) {
        // Produces e.g. "/com/x/Foo.class" on a system whose separator is "/". Inner classes keep
        // their "$" names.
        StringBuffer result = new StringBuffer(File.separator);
        final String className = myClass.getName();
        result.append(className.replace('.', File.separatorChar));
        result.append(TERMINATOR);
        return result.toString();

    }

    /**
     * Returns the Class object corresponding to a physical .class Class file. This file should be located
     * in the classpath somewhere.
     *
     * @throws ClassNotFoundException
     */
    public static Class translateFileToClass(String fileName) throws ClassNotFoundException {
        String fName = fileName;

        // Only one leading separator is removed, mirroring translateClassToFile.
        if (fName.startsWith(File.separator)) {
            fName = fName.substring(1);
        }

        // Now just change a classname like com/gu/exacttarget/rpc/client/TestImplFoo.class
        // to one that actually makes sense to Java, e.g.
        // com.gu.exacttarget.rpc.client.TestImplFoo
        fName = fName.replace(File.separatorChar, DOT);

        if (fName.endsWith(TERMINATOR)) {
            // endsWith ensures lastIndexOf finds the suffix, so "a/B.class" becomes "a.B".
            int classIndex = fName.lastIndexOf(TERMINATOR);
            fName = fName.substring(0, classIndex);
        }

        return Class.forName(fName);
    }
}
