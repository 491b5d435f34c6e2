package com.gu.utils.lang;

import com.gu.utils.genericlogger.Logger;

public class ThreadUtils {

    public static void sleep(final long length) {
        try {
            Thread.sleep(length);
        } catch (InterruptedException e) {
            // The interrupt is only logged; the thread's interrupted status stays cleared and the
            // sleep returns early.
            Logger.log.debug("Interrupted exception on Thread sleep", e);
        }
    }

}
