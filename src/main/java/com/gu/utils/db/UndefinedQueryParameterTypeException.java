/*
 * A DatabaseException subtype carrying a single message; constructors taking an exception keep
 * only its message, joined to any given text with "->", and drop the exception.
 */
package com.gu.utils.db;

public class UndefinedQueryParameterTypeException extends DatabaseException {
    
    public UndefinedQueryParameterTypeException() {
        super();
    }
    
    public UndefinedQueryParameterTypeException(Exception e) {
        super(e.getMessage());
    }
    
    public UndefinedQueryParameterTypeException(String msg) {
        super(msg);
    }

    public UndefinedQueryParameterTypeException(String msg, Exception e) {
        this(msg + "->" + e.getMessage());
    }
}
