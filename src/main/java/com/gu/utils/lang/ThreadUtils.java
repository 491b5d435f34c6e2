package com.gu.utils.lang;

import com.gu.utils.genericlogger.Logger;

public class ThreadUtils {

    public static void sleep(final long length) {
        try {
            Thread.sleep(length);
        } catch (InterruptedException e) {
            // The sleep returns early and the thread's interrupted status is set again for its
            // caller to see.
            Logger.log.debug("Interrupted exception on Thread sleep", e);
            Thread.currentThread().interrupt();
        }
    }

}
