/*
 * Base contract for metric sources: a producer names itself and builds one Metric from a JSON
 * config, and a subclass may return null to mean there is nothing new to record.
 */
package io.milerix.cloud.metrics.client.producers;

import io.milerix.cloud.metrics.model.exception.ConfigurationException;
import io.milerix.cloud.metrics.model.exception.MetricValueException;
import io.milerix.cloud.metrics.model.metric.Metric;
import io.vertx.core.json.JsonObject;

public abstract class MetricProducer {
    public abstract String getProducerName();
    public abstract Metric getMetric(JsonObject config) throws ConfigurationException, MetricValueException;
}
