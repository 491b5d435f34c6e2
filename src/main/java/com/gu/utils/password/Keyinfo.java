/*
 * Resolves a secret value for a project and key. If the keyinfo binary exists at its fixed path,
 * it is run with both names as arguments and its output becomes the value. Otherwise the user is
 * asked through a modal password dialog, and the answer is cached per project and key in a static
 * map for the life of the JVM. A missing or empty value from either source raises
 * KeyUnobtainableException.
 */
package com.gu.utils.password;

import com.gu.utils.genericlogger.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Returns passwords using keyinfo
 *
 */
public class Keyinfo {

	/**
	 * Maps "project_key" strings to answers typed by the user. An empty answer is cached too, so
	 * later calls for that pair throw without prompting again.
	 */
	private static Map keyInfoCache = new HashMap();

	public static String keyinfo(String project,String key) throws KeyUnobtainableException {

		String result = null;
		if (isKeyinfoPresent()) {
			result = readKeyinfo(project,key);
		} else {
			result = getKeyInfoFromUser(project,key);
			if(result == null || result.length() ==0) {
				throw new KeyUnobtainableException(project, key, "No info could be retrieved from user");
			}
		}
		return result;
	}

	public static String readKeyinfo(String project, String key) throws KeyUnobtainableException {

		String value = "";
		Process keyinfoProcess = null;
		try {
			// pass the arguments directly so they are never interpreted by a shell
			String[] args = { "/opt/bin/keyinfo", project, key };

			keyinfoProcess = Runtime.getRuntime().exec(args);
			// get its output (your input) stream

			InputStream keyinfoStream = keyinfoProcess.getInputStream();
			InputStream keyinfoErrorStream = keyinfoProcess.getErrorStream();
			

			// Output is read only after the process has exited, and only when the exit code is
			// zero.
			keyinfoProcess.waitFor();
			
			// On a nonzero exit, only the first stderr line goes into the log and the exception
			// message.
			if(keyinfoProcess.exitValue() != 0) {
				InputStreamReader keyinfoErrorStreamReader = new InputStreamReader(keyinfoErrorStream);
				BufferedReader errorBuffer = new BufferedReader(keyinfoErrorStreamReader);
				String error = errorBuffer.readLine();
				// Logger.log is still null while the logger's own settings are read in its set-up.
				if (Logger.log != null)
					Logger.log.error("Execution of keyinfo was unsuccesful: " + error );
				throw new KeyUnobtainableException(project, key, "Unable to succesfully execute keyinfo: " + error);	
			}
	
			InputStreamReader keyinfoReader = new InputStreamReader(keyinfoStream);
			BufferedReader keyinfoBuffer = new BufferedReader(keyinfoReader);

			String line = null;
			while ((line = keyinfoBuffer.readLine()) != null) {
				// Lines are joined with no separator, so output "ab" then "cd" yields "abcd".
				value = value.concat(line);
			}

		} catch (IOException e) {
			Logger.log.error("IOException trying to access keyinfo for project [" + project + "] key [" + key + "] " + e.toString());
			throw new KeyUnobtainableException(project, key, "No info could be retrived"); 
		} catch (InterruptedException e) {
			// An interrupt while waiting is only logged, and the method returns the empty string,
			// because nothing has been read yet.
			Logger.log.error("Interrupted exception trying to access keyinfo for project [" + project + "] key [" + key + "] " + e.toString());
		} finally {
			// destroy closes the process's pipes
			if (keyinfoProcess != null)
				keyinfoProcess.destroy();
		}
		return value;

	}

	private static boolean isKeyinfoPresent() {
		File keyinfoBinary = new File("/opt/bin/keyinfo");
		if (keyinfoBinary.exists()) {
			return true;
		} else {
			return false;
		}

	}

	private static String getKeyInfoFromUser(String project, String key) {

		// make cached key representation

		String keyInfoCacheKey = makeKeyInfoCacheKey(project, key);

		String cachedKey = (String) keyInfoCache.get(keyInfoCacheKey);

		if (cachedKey == null) {

			PasswordBox passwordBox = new PasswordBox();
			// Blocks here until the modal dialog is dismissed.
			passwordBox.popupDialog("Please enter the value for project: " + project + " and key: " + key);
			cachedKey = passwordBox.getPassword();
			keyInfoCache.put(keyInfoCacheKey, cachedKey);
		}
		return cachedKey;
	}

	private static String makeKeyInfoCacheKey(String project, String key) {

		// Project "web" and key "db" give "web_db".
		StringBuffer buf = new StringBuffer(project);
		buf.append("_");
		buf.append(key);
		return buf.toString();
	}
}
