package com.gu.utils.ftp;

/**
 * Interface for reporting the progress of a upload.
 */
public interface FileTransferReporter {

  /**
   * Method to report the beginning of the file transfer to
   * the callback
   */
  public void reportTransferStarted(String fileName, 
                                    long fileSize);  

  /**
   * Method to be called repeatedly during the file(s) transfer
   * to provide progress feedback to a callback on the number of
   * bytes transferred
   */
  public void reportTransferProgress(long bytesTransferred);
  
  /**
   * Method to report an error occuring during file transfer to
   * the callback
   */
  public void reportTransferError(String errorMessage);
  
  /**
   * Method to report additional per order details to
   * the callback
   */
  public void reportTransferDetails(String details);
  
  /**
   * Sets a shadow FileTransferReporter which all the method invocations
   * on this object should be propagated to
   */
  public void setShadowFileTransferReporter(FileTransferReporter shadowFileTransferReporter);
}
