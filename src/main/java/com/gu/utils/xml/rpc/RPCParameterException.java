/*
 * Narrower RPCException that RPCValue throws for bad values; RPCResponse catches it and marks the
 * response invalid.
 */
package com.gu.utils.xml.rpc;

public class RPCParameterException extends RPCException {
  public RPCParameterException() {
    super();
  }

  public RPCParameterException(Exception e ) {
    // Keeps only the cause's message text.
    super(e.getMessage());
  }

  public RPCParameterException(String msg) {
    super(msg);
  }

  public RPCParameterException(String msg, Exception e) {
    this(msg + " -> " + e.getMessage());
  }
}
