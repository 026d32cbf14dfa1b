/*
 * Sends metrics to the MetricsService and relays its asynchronous result with the value dropped to
 * Void; a failed result reaches the handler still failed, with its cause.
 */
package io.milerix.cloud.metrics.client.store;

import io.milerix.cloud.metrics.MetricsService;
import io.milerix.cloud.metrics.model.metric.Metric;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;

import java.io.IOException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MetricsServiceStore extends Store {

    MetricsService metricsService;

    public MetricsServiceStore(MetricsService metricsService) {
        this.metricsService = metricsService;
    }

    @Override
    public void write(List<Metric> metrics, Handler<AsyncResult<Void>> resultHandler) throws IOException {
        log.info("Posting metrics to service");
        // Only exceptions thrown while issuing the call become IOException; failures reported
        // later arrive through the handler instead.
        try {
            metricsService.putMetrics(metrics, ar -> {
                resultHandler.handle(ar.map(r -> null));
            });
        } catch (Exception e) {
            log.error("Error posting metrics to metricsService.putMetrics");
            throw new IOException(e);
        }
    }
}
