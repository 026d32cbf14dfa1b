package io.milerix.cloud.metrics.model.exception;

/**
 * A producer could not obtain a valid value for its metric.
 */
public class MetricValueException extends Exception {
}
