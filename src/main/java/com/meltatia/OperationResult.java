package com.meltatia;

/**
 * The common part of every result that a device hands to an {@link OperationListener}.
 */
public interface OperationResult {
	/**
	 * Each device gives its own codes; see that device's result type.
	 */
	int getResultCode();
}
