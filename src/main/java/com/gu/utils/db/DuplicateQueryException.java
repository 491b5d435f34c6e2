/*
 * A DatabaseException subtype carrying only a message; a wrapped exception supplies its message
 * text but is not kept as the cause, so "dup" with "x" gives "dup->x".
 */
package com.gu.utils.db;

public class DuplicateQueryException extends DatabaseException {
    
    public DuplicateQueryException() {
        super();
    }
    
    public DuplicateQueryException(Exception e) {
        super(e.getMessage());
    }
    
    public DuplicateQueryException(String msg) {
        super(msg);
    }

    public DuplicateQueryException(String msg, Exception e) {
        this(msg + "->" + e.getMessage());
    }
}
