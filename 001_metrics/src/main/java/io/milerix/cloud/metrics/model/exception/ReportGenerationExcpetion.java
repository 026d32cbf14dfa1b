/*
 * Checked exception that carries a message and no cause.
 */
package io.milerix.cloud.metrics.model.exception;

public class ReportGenerationExcpetion extends Exception {

    public ReportGenerationExcpetion(String message) {
        super(message);
    }
}
