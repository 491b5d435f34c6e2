package com.gu.utils.password;

public class KeyUnobtainableException extends Exception {

	/**
	 * @return Returns the key.
	 */
	public String getKey() {
		return key;
	}
	/**
	 * @return Returns the project.
	 */
	public String getProject() {
		return project;
	}
	private String key;
	private String project;
	private String errorMessage;
	/**
	 * Constructor for KeyUnobtainableException.
	 */
	public KeyUnobtainableException(String project, String key, String errorMessage) {
		// The message joins project, key and error as "project key:error"; toString builds its own
		// bracketed form from the same three fields and does not use this message.
		super("Keyinfo key not found "+project+" "+key+":"+errorMessage);
		this.key = key;
		this.project = project;
		this.errorMessage = errorMessage;
	}


	/**
		 * Return a string representation of this Exception.
		 * @return a short description of this throwable.
		 * @see     #getLocalizedMessage()
		 */
		public String toString() {
			// The output is class name, then project and key in brackets, then the error text; a
			// null field prints as "null".
			StringBuffer buf = new StringBuffer();
			buf.append(getClass().getName());
			buf.append(" ");
			buf.append("project [");
			buf.append(project);
			buf.append("] key name [");
			buf.append(key);
			buf.append("]");
			buf.append(" error: ");
			buf.append(errorMessage);
			return buf.toString();
			
		}
	

}
