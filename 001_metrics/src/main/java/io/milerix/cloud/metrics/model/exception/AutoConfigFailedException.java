/*
 * Checked exception that carries a message and no cause.
 */
package io.milerix.cloud.metrics.model.exception;

public class AutoConfigFailedException extends Exception {

    public AutoConfigFailedException(String message) {
        super(message);
    }
}
