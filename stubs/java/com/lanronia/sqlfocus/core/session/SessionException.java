// Stand-in for the host program's API: a profiling session could not be set up.
package com.lanronia.sqlfocus.core.session;

public class SessionException extends Exception {

	private static final long serialVersionUID = 1L;

	public SessionException(String message) {
		super(message);
	}
}
