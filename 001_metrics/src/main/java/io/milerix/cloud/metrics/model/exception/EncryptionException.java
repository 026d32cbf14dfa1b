/*
 * Checked exception that wraps a cause and takes that cause's toString as its message.
 */
package io.milerix.cloud.metrics.model.exception;

public class EncryptionException extends Exception {

    public EncryptionException(Exception cause) {
        super(cause);
    }
}
