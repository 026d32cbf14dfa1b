/*
 * Starts the metrics service inside a verticle. It builds the implementation from the verticle's
 * config, binds it to the service address, publishes it for discovery, and only then initialises
 * it. The start future completes when init answers, or fails at the first step that fails.
 */
package io.milerix.cloud.metrics;

import io.milerix.microservice.base.BaseMicroServiceVerticle;
import io.vertx.core.Future;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.serviceproxy.ServiceBinder;

public class MetricsVerticle extends BaseMicroServiceVerticle {

    public MetricsService metricsService;

    private static final Logger logger = LoggerFactory.getLogger(MetricsVerticle.class);

    @Override
    public void start(Future<Void> future) throws Exception {
        super.start();
        metricsService = new MetricsServiceImpl(vertx,config());
        // Binding comes before publishing so that the address already has a consumer by the time
        // the record can be found.
        new ServiceBinder(vertx).setAddress(MetricsService.SERVICE_ADDRESS).register(MetricsService.class, metricsService);
        publishEventBusService(MetricsService.SERVICE_NAME, MetricsService.SERVICE_ADDRESS, MetricsService.class)
                .compose(published -> {
                    return initializeMetricsService(metricsService);
                })
                .setHandler(future.completer());
    }

    /**
     * Adapts the handler-style init to a Future so it can be chained with compose.
     */
    private Future<Void> initializeMetricsService(MetricsService metricsService) {
        Future<Void> initFuture = Future.future();
        metricsService.init(initFuture.completer());
        return initFuture;
    }

    @Override
    public void stop(Future<Void> future) throws Exception {
        super.stop(future);
        // super.stop completes future once the records are unpublished; the service's own answer
        // would complete it a second time.
        metricsService.stop(stopped -> { });
    }
}
