/*
 * Declares one method that returns a map of configuration entries.
 */
package com.gu.utils.general;

import java.util.Map;

public interface ConfigAccessor {
	public Map getConfigEntries();

}
