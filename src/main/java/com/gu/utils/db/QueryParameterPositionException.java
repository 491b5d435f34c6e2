/*
 * A DatabaseException subtype that stores a message only; given a wrapped exception it keeps that
 * exception's message, joined after any supplied text by "->", not the exception.
 */
package com.gu.utils.db;

public class QueryParameterPositionException extends DatabaseException {

    public QueryParameterPositionException() {
        super();
    }

    public QueryParameterPositionException(Exception e) {
        super(e.getMessage());
    }

    public QueryParameterPositionException(String msg) {
        super(msg);
    }

    public QueryParameterPositionException(String msg, Exception e) {
        this(msg + "->" + e.getMessage());
    }
}
