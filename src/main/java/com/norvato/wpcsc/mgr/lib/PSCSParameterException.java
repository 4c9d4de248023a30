/*
 * Checked exception carrying a message, thrown when device parameters fail validation.
 */
package com.norvato.wpcsc.mgr.lib;

public class PSCSParameterException extends Exception {

	private static final long serialVersionUID = 1L;

	public PSCSParameterException(String message) {
		super(message);
	}
}
