package com.meltatia;

/**
 * Takes the result of a listen* request once it has finished.
 */
public interface OperationListener {
	/**
	 * An enroll may send press and remove results before the result that ends it.
	 */
	void handleResult(OperationResult result);
}
