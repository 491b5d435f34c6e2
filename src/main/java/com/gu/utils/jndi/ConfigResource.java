package com.gu.utils.jndi;

import com.gu.utils.genericlogger.Logger;

import javax.naming.RefAddr;

import org.apache.naming.ResourceRef;

/**
 * ConfigResource reads the configuration resource defined in context.xml.  It pulls out
 * the parameters so that factories can use them.  Currently only gets String parameters.
 */
public class ConfigResource {

	private ResourceRef resourceRef;

	/**
	 * ResourceRef is an implementation of the JNDI interface Reference
	 */
	protected ConfigResource(ResourceRef resourceRef) {
		this.resourceRef = resourceRef;
	}

	/**
	 * Gets a string config parameter
	 */
	public String getStringParameter(String parameterName) {
		String result = null;
		if (resourceRef != null) {
			// Returns the first address of that type in the reference, or null if none exists.
			RefAddr addr = resourceRef.get(parameterName);
			if (addr == null) {
				Logger.log.warning("Could not find parameter of name [" + parameterName + "] in resource definition.");
			} else {
				// A non-string content value throws ClassCastException.
				result = (String) addr.getContent();
			}
			// Logged whether or not the parameter was found, showing null when missing.
			Logger.log.debug("Config param: [" + parameterName + "] {" + result + "}");
		} else {
			Logger.log.warning("No resource reference was found in configration when trying to get parameter [" +
					parameterName + "]");
		}
		return result;
	}

	/**
	 * Gets the class to create from the resource.
	 */
	public Class getClassToCreate() throws ClassNotFoundException {
		// Unlike getStringParameter, a null reference throws NullPointerException here.
		String className = resourceRef.getClassName();
		Class clazz = Class.forName(className);
		return clazz;
	}

	public String toString() {
		return getClass().getName() + " " + resourceRef.toString();
	}
}
