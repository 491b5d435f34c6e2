/*
 * A DatabaseException subtype holding just a message string; the (msg, e) constructor builds msg +
 * "->" + e.getMessage(), and no constructor keeps the wrapped exception as a cause.
 */
package com.gu.utils.db;

public class UnavailableQueryParameterTypeException extends DatabaseException {
    
    public UnavailableQueryParameterTypeException() {
        super();
    }
    
    public UnavailableQueryParameterTypeException(Exception e) {
        super(e.getMessage());
    }
    
    public UnavailableQueryParameterTypeException(String msg) {
        super(msg);
    }

    public UnavailableQueryParameterTypeException(String msg, Exception e) {
        this(msg + "->" + e.getMessage());
    }
}
