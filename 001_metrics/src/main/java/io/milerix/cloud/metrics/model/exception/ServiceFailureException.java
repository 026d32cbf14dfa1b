/*
 * Checked exception built either from a message or by wrapping the exception that caused the
 * failure.
 */
package io.milerix.cloud.metrics.model.exception;

public class ServiceFailureException extends Exception {

    public ServiceFailureException(String message) {
        super(message);
    }

    public ServiceFailureException(Exception cause) {
        super(cause);
    }
}
