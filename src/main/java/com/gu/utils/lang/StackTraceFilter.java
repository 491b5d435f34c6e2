package com.gu.utils.lang;

/**
 * Standard collection of classes you don't generally want to be part of
 * a stack trace
 */
public class StackTraceFilter extends ProxyCollection {

    public StackTraceFilter() {

        // StackTraceUtils classes
        addFilterClass( StackTraceUtils.class );
        // getClass adds the runtime class, so a subclass of this filter also skips its own frames.
        addFilterClass( getClass() );

    }

    public void addFilterClass( Class c ) {
        add(c);
    }
}
