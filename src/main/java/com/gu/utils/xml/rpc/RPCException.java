/*
 * Checked exception that RPCRequest throws when an incoming request is malformed.
 */
package com.gu.utils.xml.rpc;

public class RPCException extends Exception {
  public RPCException() {
    super();
  }

  public RPCException(Exception e ) {
    super(e.getMessage());
  }

  public RPCException(String msg) {
    super(msg);
  }

  public RPCException(String msg, Exception e) {
    // Joins the two texts, so "bad" and cause message "x" give "bad -> x"; the cause object itself
    // is not kept.
    this(msg + " -> " + e.getMessage());
  }
}
