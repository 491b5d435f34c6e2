/*
 * A DatabaseException subtype with message-only state; wrapping an exception copies its message,
 * and "q" with "x" becomes "q->x", with no cause kept.
 */
package com.gu.utils.db;

public class UndefinedQueryException extends DatabaseException {
    
    public UndefinedQueryException() {
        super();
    }
    
    public UndefinedQueryException(Exception e) {
        super(e.getMessage());
    }
    
    public UndefinedQueryException(String msg) {
        super(msg);
    }

    public UndefinedQueryException(String msg, Exception e) {
        this(msg + "->" + e.getMessage());
    }
}
