/*
 * Registry of producers keyed by metric name, held in a static map that the first construction
 * fills, so every manager shares the same producer instances and their stored state.
 */
package io.milerix.cloud.metrics.client.producers;

import io.milerix.cloud.metrics.client.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetricProducerManager {

    static Map<String, MetricProducer> metricProducers = null;

    public MetricProducerManager() {
        if (metricProducers == null) {
            metricProducers = new HashMap<>();
            metricProducers.put(Constants.AWS_CORE_COUNT_METRIC, new AWSCoreCountProducer());
        }
    }

    public List<MetricProducer> getAvailableProducers() {
        // Returns a new list in HashMap order, so changing it leaves the registry untouched.
        return new ArrayList<>(metricProducers.values());
    }
}
