package com.gu.utils.ftp;

/**
 * Exception type thrown for all FTPClient errors. This exception wrapper class 
 * {@link java.lang.Exception} simplifies error trapping, instead of listing 
 * individual exceptions that each method call can throw.
 */
public class FTPException extends Exception {

  public FTPException(String msg, Exception e) {
    // Only the cause's message is kept, not the exception itself or its stack trace.
    super(msg + " -> " + e.getMessage());
  }

  public FTPException(Exception e) {
    super(e.getMessage());
  }

  public FTPException(String message) {
    super(message);
  }

  public FTPException() {
    super();
  }
}
