/*
 * Defines the metrics operations offered over the Vert.x event bus: init, query, store, clear and
 * stop. The codegen annotations have a proxy and a handler generated for this interface. Each
 * method answers through its handler and returns the service, so calls can be chained.
 */
package io.milerix.cloud.metrics;

import io.milerix.cloud.metrics.model.metric.Metric;
import io.milerix.cloud.metrics.model.request.MetricsQuery;
import io.vertx.codegen.annotations.Fluent;
import io.vertx.codegen.annotations.ProxyGen;
import io.vertx.codegen.annotations.VertxGen;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.List;

@VertxGen
@ProxyGen
public interface MetricsService {
    String SERVICE_NAME = "metrics-service";
    String SERVICE_ADDRESS = "service.metrics.store";

    /**
     * Returns a proxy that sends each call as an event-bus message to address, which must be the
     * address the implementation was bound to, normally SERVICE_ADDRESS.
     */
    static MetricsService createProxy(Vertx vertx, String address) {
        return new MetricsServiceVertxEBProxy(vertx, address);
    }

    @Fluent
    MetricsService init(Handler<AsyncResult<Void>> resultHandler);

    @Fluent
    MetricsService getMetrics(MetricsQuery query, Handler<AsyncResult<List<JsonObject>>> resultHandler);

    @Fluent
    MetricsService putMetrics(List<Metric> metrics, Handler<AsyncResult<String>> resultHandler);

    @Fluent
    MetricsService clearMetrics(MetricsQuery query, Handler<AsyncResult<Void>> resultHandler);

    @Fluent
    MetricsService stop(Handler<AsyncResult<Void>> resultHandler);
}
