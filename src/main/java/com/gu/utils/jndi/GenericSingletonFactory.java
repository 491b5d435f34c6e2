/*
 * Builds the object named in a JNDI resource definition. getObjectInstance turns the reference
 * into a ConfigResource, loads the class named in it, and hands both to callConstructor. A public
 * constructor taking a ConfigResource is preferred, and a no-argument constructor is the fallback.
 * Each call constructs a new object, and failures caught as exceptions are logged as fatal, so the
 * method returns null rather than throwing.
 */
package com.gu.utils.jndi;

import com.gu.utils.genericlogger.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

/**
 * Creates a singleton from an object defined in the JNDI context, using it's constructor and a ConfigResource.
 * The user may define a constructor with no params.
 */
public class GenericSingletonFactory extends AbstractObjectFactory {
	/**
	 * Signature passed to getConstructor; a class that wants its configuration must declare a
	 * public constructor with exactly this single ConfigResource parameter.
	 */
	private static final Class[] supportedConstructorParams = {ConfigResource.class};

	public Object getObjectInstance(Object configObj,
									Name name,
									Context nameCtx,
									Hashtable environment) throws Exception {

		Object result = null;
		// A null configObj still gives a ConfigResource, but getClassToCreate then fails with a
		// NullPointerException, which the generic catch below logs before null is returned.
		ConfigResource configResource = getConfigResource(configObj);

		try {
			Class classToCreate = configResource.getClassToCreate();
			Logger.log.info("Creating [" + classToCreate.getName() + "]");
			Logger.log.debug(configObj.toString());

			result = callConstructor(classToCreate, configResource);
		} catch (ClassNotFoundException e) {
			Logger.log.fatal("Configuration error in context definition. Could not create class.", e);
		} catch (Exception e) {
			Logger.log.fatal("Unhandled exception in GenericSingletonFactory", e);
		}
		return result;
	}

	private Object callConstructor(Class classToCreate, ConfigResource configResource) {
		Object result = null;
		// Starts true so the no-argument fallback runs only when the ConfigResource constructor is
		// absent; if that constructor exists but throws, result stays null with no second attempt.
		boolean constructorFound = true;
		try {
			// Try to create it with the contrsuctor:
			Constructor constructor = classToCreate.getConstructor(supportedConstructorParams);
			result = constructor.newInstance(configResource);
		} catch (SecurityException e) {
			Logger.log.fatal("Could not reflect into class [" + classToCreate.getName() + "]", e);
		} catch (NoSuchMethodException e) {
			// This is acceptable.  Just use the default constructor.
			constructorFound = false;
		} catch (IllegalArgumentException e) {
			Logger.log.fatal("Illegal arguments passed to constructor of class [" + classToCreate.getName() + "]", e);
		} catch (InstantiationException e) {
			Logger.log.fatal("Constructor for class [" + classToCreate.getName() + "] threw instantiation exception", e);
		} catch (IllegalAccessException e) {
			Logger.log.fatal("Could not reflect into class constructor [" + classToCreate.getName() + "]", e);
		} catch (InvocationTargetException e) {
			Logger.log.fatal("Constructor threw exception in class [" + classToCreate.getName() + "]", e);
		}

		if (!constructorFound) {
			Logger.log.debug("Creating class with default constructor");
			try {
				// Class.newInstance needs an accessible no-argument constructor; any failure here
				// is logged and leaves result null.
				result = classToCreate.newInstance();
			} catch (InstantiationException e) {
				Logger.log.fatal("Default constructor for class [" + classToCreate.getName() + "] threw instantiation exception", e);
			} catch (IllegalAccessException e) {
				Logger.log.fatal("Could not reflect into class default constructor [" + classToCreate.getName() + "]", e);
			}
		}

		return result;
	}
}
