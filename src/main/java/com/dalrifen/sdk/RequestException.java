/*
 * Wraps the cause of a failed banner request, keeping it for the caller.
 */
package com.dalrifen.sdk;

/**
 * Thrown where an answer of the server can't be had or read.
 */
public class RequestException extends Exception {
	public RequestException(String message, Throwable cause) {
		super(message, cause);
	}
}
