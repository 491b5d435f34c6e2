package com.gu.utils.genericlogger;

import java.io.InterruptedIOException;
import java.util.logging.ErrorManager;

/**
 * Error manager that tries to keep the file handler writing by reopening its log on write and open
 * failures.
 */
public class GenericLoggerErrorManager extends ErrorManager {
    private GenericFileHandler handler;

    public GenericLoggerErrorManager (GenericFileHandler handler) {
        this.handler = handler;
    }

    @Override
    public void error(String msg, Exception ex, int code) {
        // try and recover from write and open failures by reopening the log,
        // interrupted I/O is not reported
       if (code == ErrorManager.WRITE_FAILURE || code == ErrorManager.OPEN_FAILURE)  {
           // reopenLog is synchronized on the handler, so concurrent failures reopen one after
           // another.
           handler.reopenLog();
           handler.flush();
       }
       else if (!(ex instanceof InterruptedIOException)) {
            // All other codes go to the default manager unless the cause is an interrupted I/O.
            super.error(msg, ex, code);
        }
    }
}
