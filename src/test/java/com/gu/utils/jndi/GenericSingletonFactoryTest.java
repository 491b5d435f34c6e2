/*
 * Checks GenericSingletonFactory through Tomcat's NamingContext. ResourceRefs naming a class and
 * this factory are bound, and lookups build the instances: Greeter through its ConfigResource
 * constructor fed from the reference's string addresses, and Plain through its no-argument
 * constructor. A repeat lookup returns the same instance, and an unloadable class gives null. The
 * second test checks that JNDINucleus.resolveEnv fails without a naming setup and reads a comp/env
 * value once a context is bound to the thread.
 */
package com.gu.utils.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.StringRefAddr;

import junit.framework.TestCase;

import org.apache.naming.ContextBindings;
import org.apache.naming.NamingContext;
import org.apache.naming.ResourceRef;

/**
 * The factory and JNDINucleus under Tomcat's naming.
 */
public class GenericSingletonFactoryTest extends TestCase {

    /** Built through its ConfigResource constructor. */
    public static class Greeter {
        final String greeting;

        public Greeter(ConfigResource config) {
            greeting = config.getStringParameter("greeting");
        }
    }

    /** Built through its no-argument constructor. */
    public static class Plain {
    }

    private static ResourceRef resource(String className) {
        // The reference names the class to build and GenericSingletonFactory as its factory, so a
        // lookup calls that factory.
        return new ResourceRef(className, "test", "Shareable", "Container", GenericSingletonFactory.class.getName(), null);
    }

    public void testLookupBuildsTheResource() throws Exception {
        NamingContext context = new NamingContext(new Hashtable(), "factorytest");
        ResourceRef greeter = resource(Greeter.class.getName());
        // This string address is what Greeter reads back through ConfigResource as "greeting".
        greeter.add(new StringRefAddr("greeting", "hello"));
        context.bind("greeter", greeter);
        context.bind("plain", resource(Plain.class.getName()));
        context.bind("unknown", resource("no.such.Service"));

        Greeter built = (Greeter) context.lookup("greeter");
        assertEquals("hello", built.greeting);
        // A second lookup returns the same object rather than building a new one.
        assertSame(built, context.lookup("greeter"));
        assertTrue(context.lookup("plain") instanceof Plain);
        // A class that cannot be loaded gives null rather than an exception.
        assertNull(context.lookup("unknown"));
    }

    public void testResolveEnv() throws Exception {
        try {
            // No initial context factory has been set in this test yet, so the lookup throws
            // NamingException.
            JNDINucleus.resolveEnv("greeting");
            fail();
        } catch (NamingException e) {
        }

        // These properties route the default InitialContext to Tomcat's java: URL context, which
        // resolves names through the context bound to the current thread.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.naming.java.javaURLContextFactory");
        System.setProperty(Context.URL_PKG_PREFIXES, "org.apache.naming");
        NamingContext root = new NamingContext(new Hashtable(), "envtest");
        // Builds comp/env/greeting inside the root context.
        root.createSubcontext("comp").createSubcontext("env").bind("greeting", "hello");
        ContextBindings.bindContext("envtest", root);
        ContextBindings.bindThread("envtest");
        try {
            assertEquals("hello", JNDINucleus.resolveEnv("greeting"));
        } finally {
            // Unbinding in finally keeps this thread's binding from reaching other tests.
            ContextBindings.unbindThread("envtest");
        }
    }
}
