/*
 * Resolves names against the container's JNDI environment context through one static instance.
 * resolveEnv asks getEnvironmentContext, which looks up java:/comp/env on first use and caches it
 * in environmentContext, so later lookups skip creating an InitialContext.
 */
package com.gu.utils.jndi;

import com.gu.utils.genericlogger.Logger;
import com.gu.utils.unittest.UnitTestUtils;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;

/**
 * JNDINucleus is the central JNDI context resolver.
 */
public class JNDINucleus {
    private Context initialContext;
    private Context environmentContext;
    private static final JNDINucleus NUCLEUS = new JNDINucleus();
    private static final String DEFAULT_ENVIRONMENT_CONTEXT = "java:/comp/env";

    /**
     * Only the single shared instance is created.
     */
    private JNDINucleus() {
    }

    /**
     * Looks up the given path in the JNDI environment context.
     */
    public static Object resolveEnv(String jndiPath) throws NamingException {
        return NUCLEUS.getEnvironmentContext().lookup(jndiPath);
    }

    private Context getEnvironmentContext() throws NamingException {
        // The context is cached only after a successful lookup; if the lookup throws, the field
        // stays null and the next call tries again.
        if (environmentContext == null) {
            try {
                Context context = new InitialContext();
                environmentContext = (Context) context.lookup(DEFAULT_ENVIRONMENT_CONTEXT);
            } catch (NoInitialContextException e) {
                // Stay silent when running under a unit test.
                if (!UnitTestUtils.isUnderTest()) {
                    Logger.log.error("Could not resolve the JNDI environment context java:comp/env.");
                }
                // Rethrown after the optional log so callers of resolveEnv still see the failure;
                // any other NamingException passes up without being logged.
                throw e;
            }
        }
        return environmentContext;
    }


    public String toString() {
        return "JNDINucleus" +
                "{" +
                "initialContext=" + initialContext +
                ", ENVIRONMENT_CONTEXT=" + environmentContext +
                '}';
    }
}
