/*
 * Reads the current call stack to name the first calling class that is not in a filter, and turns
 * a throwable's stack trace into a string with an optional message prefix.
 */
package com.gu.utils.lang;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Iterator;

public class StackTraceUtils {

    private final static Collection DEFAULT_FILTER=new StackTraceFilter();

    private static final String CLASS_NOT_FOUND = "<unknown class>";

    public static String getExecutingClassName( Collection filter ) {
        String className = null;
        Exception stack = new Exception();
        // Index 0 is this method's own frame, and higher indexes are its callers; with the default
        // filter, a call from Foo.bar through the no-argument overload skips both StackTraceUtils
        // frames and yields Foo.
        final StackTraceElement[] stackTraceElements = stack.getStackTrace();
        StackTraceElement stackLine = null;
        for (int i = 0; i < stackTraceElements.length; i++) {
            StackTraceElement currentElement = stackTraceElements[ i ];

            String currentClassName = currentElement.getClassName();

            // Skip stack frames belonging to one of the filtered classes
            Iterator iter = filter.iterator();
            boolean stopTrying = false;
            while ( iter.hasNext() && !stopTrying ) {
                // Filter entries must be Class objects, or this cast throws.
                Class filterClass = (Class) iter.next();
                stopTrying = currentClassName.equals( filterClass.getName() );
            }

            if ( ! stopTrying ) {
                stackLine = currentElement;
                break;
            }
        }

        // If every frame belongs to a filtered class, the placeholder name is returned.
        if (stackLine == null) {
            className = CLASS_NOT_FOUND;
        } else {
            className = stackLine.getClassName();
        }

        return className;
    }

    public static String getExecutingClassName() {
        return StackTraceUtils.getExecutingClassName( DEFAULT_FILTER );
    }


     /**
     * Expands an exception and its underlying stack trace into a string that
     * can be logged or displayed.
     */
    public static String createStackTraceMessage(String message, Throwable t) {
        StringWriter strWriter = new StringWriter();
        // With a null message, the result is the stack trace alone, with no prefix.
        if ( message != null ) {
            strWriter.write( message );
            strWriter.write(": ");
        }
        PrintWriter w = new PrintWriter(strWriter);
        t.printStackTrace( w );

        return strWriter.toString();
    }


}
