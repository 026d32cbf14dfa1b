/*
 * Checked exception whose only constructor takes a message and leaves the cause unset.
 */
package io.milerix.cloud.metrics.model.exception;

public class ConfigurationException extends Exception {

    public ConfigurationException(String message) {
        super(message);
    }
}
