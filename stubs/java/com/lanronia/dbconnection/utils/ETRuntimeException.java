// Stand-in for the host program's API: the runtime exception of the connection layer.
package com.lanronia.dbconnection.utils;

public class ETRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ETRuntimeException(String message) {
		super(message);
	}
}
