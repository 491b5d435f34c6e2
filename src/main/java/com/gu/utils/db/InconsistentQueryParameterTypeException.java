/*
 * A DatabaseException subtype whose constructors pass only text upward; the two-argument form
 * joins the given message and the wrapped exception's message with "->", dropping the exception
 * itself.
 */
package com.gu.utils.db;

public class InconsistentQueryParameterTypeException extends DatabaseException {
    
    public InconsistentQueryParameterTypeException() {
        super();
    }
    
    public InconsistentQueryParameterTypeException(Exception e) {
        super(e.getMessage());
    }
    
    public InconsistentQueryParameterTypeException(String msg) {
        super(msg);
    }

    public InconsistentQueryParameterTypeException(String msg, Exception e) {
        this(msg + "->" + e.getMessage());
    }
}
