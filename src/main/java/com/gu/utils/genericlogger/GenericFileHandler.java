package com.gu.utils.genericlogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * Stream handler bound to one log file that reopens the file when it disappears and falls back to
 * standard out when it cannot be opened.
 */
public class GenericFileHandler extends StreamHandler {
    /**
     * Shared by the constructor and reopenLog so the open-failure warning goes to standard error
     * at most once per handler.
     */
    private volatile boolean userWarnedOfErrors = false;
    private File liveLog;

    // a constructor that takes a file name and writes the log to that file
    public GenericFileHandler(String filename, boolean doAppend, GenericLoggerSettings settings) {
        // point to the logs file
        liveLog = new File(filename);
        // try and associate an output stream with the file stream,
        // this may fail
        try {
            // The append flag is honoured only here; reopenLog always truncates because the file
            // it recreates no longer exists.
            setOutputStream(new BufferedOutputStream(new FileOutputStream(liveLog, doAppend)));
        }
        catch (IOException io) {
            if (!userWarnedOfErrors) {
                System.err.println("Logfile " + liveLog.getAbsolutePath() +
                        " could not be opened, redirecting log stream to standard out: " + io.getMessage());
                // do it only once
                userWarnedOfErrors = true;
            }
            // no logfile, then write to stdout
            setOutputStream(standardOut());
        }

        // The level is set last so it applies whichever stream was chosen.
        configure(settings);
    }

    private void configure(GenericLoggerSettings settings) {
        // get the log level
        setLevel(settings.getLogLevel());
    }

    /**
     * Standard out for the fallback, behind a stream whose close only flushes, so that closing the
     * replaced stream never closes System.out.
     */
    private static OutputStream standardOut() {
        return new FilterOutputStream(System.out) {
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            public void close() throws IOException {
                flush();
            }
        };
    }

    /**
     * reopen the file if possible ...
     */
    protected synchronized void reopenLog() {
        // setOutputStream flushes and closes the previous stream first, which may be the standard
        // out fallback after an earlier failure.
        try {
            setOutputStream(new BufferedOutputStream(new FileOutputStream(liveLog)));
        }
        catch (IOException io) {
            if (!userWarnedOfErrors) {
                System.err.println("Logfile " + liveLog.getAbsolutePath() +
                        " could not be opened, redirecting log stream to standard out: " + io.getMessage());
                // do it on only once
                userWarnedOfErrors = true;
            }

            // nothing to report to, so write to stdout
            setOutputStream(standardOut());
        }
    }

    /**
     * The existence check runs on every record, so a deleted or rotated file is recreated before
     * the write instead of writing to an unlinked file.
     */
    @Override
    public void publish(LogRecord rec) {
        // check if the live log has been deleted
        if (!liveLog.exists()) {
            // reopen it
            reopenLog();
        }

        // Flushing each record keeps the buffered file current, at the cost of one write per
        // record.
        super.publish(rec);
        // flush after every record
        flush();
    }
}
