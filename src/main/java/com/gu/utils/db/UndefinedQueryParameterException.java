/*
 * A DatabaseException subtype that records text only: a wrapped exception contributes its
 * getMessage result, appended after "->" when a message is also given.
 */
package com.gu.utils.db;

public class UndefinedQueryParameterException extends DatabaseException {
    
    public UndefinedQueryParameterException() {
        super();
    }
    
    public UndefinedQueryParameterException(Exception e) {
        super(e.getMessage());
    }
    
    public UndefinedQueryParameterException(String msg) {
        super(msg);
    }

    public UndefinedQueryParameterException(String msg, Exception e) {
        this(msg + "->" + e.getMessage());
    }
}
