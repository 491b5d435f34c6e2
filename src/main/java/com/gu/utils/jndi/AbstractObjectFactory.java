package com.gu.utils.jndi;

import com.gu.utils.genericlogger.Logger;

import javax.naming.spi.ObjectFactory;

import org.apache.naming.ResourceRef;

/**
 * If you want your factory to be initialised with variables from your context.xml then you should
 * consider extending this.
 */
public abstract class AbstractObjectFactory implements ObjectFactory {

	/**
	 * Reads the configuration from the given reference, which must be a ResourceRef.
	 */
	protected ConfigResource getConfigResource(Object configObj) {
		// Any other reference type throws ClassCastException; a null passes and yields a
		// ConfigResource that only warns on lookups.
		ResourceRef resourceRef = (ResourceRef) configObj;
		ConfigResource configResource = new ConfigResource(resourceRef);

		// Null is checked so an absent reference is not logged.
		if (Logger.log.isLoggingDebug() && resourceRef != null) {
			Logger.log.debug("ResourceRef: " + resourceRef.toString());
		}
		return configResource;
	}

}
