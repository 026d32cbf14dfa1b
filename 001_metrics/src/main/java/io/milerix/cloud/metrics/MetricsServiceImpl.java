/*
 * Implements the metrics service on top of a Store, turning each query into a Mongo filter and
 * passing results back to the caller's handler. init must run before any other call, because it
 * creates the store's database client from the config given to the constructor; stop closes that
 * client.
 */
package io.milerix.cloud.metrics;

import io.milerix.cloud.metrics.model.metric.Metric;
import io.milerix.cloud.metrics.model.request.MetricsQuery;
import io.milerix.cloud.metrics.storage.MongoStore;
import io.milerix.cloud.metrics.storage.Store;
import io.vertx.core.AsyncResult;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import java.util.List;
import java.util.stream.Collectors;

public class MetricsServiceImpl implements MetricsService {
    /**
     * Created as a MongoStore, which has no client until init is called.
     */
    Store store = new MongoStore();
    Vertx vertx;
    JsonObject config;
    private static final Logger logger = LoggerFactory.getLogger(MetricsServiceImpl.class);

    public MetricsServiceImpl(Vertx vertx, JsonObject config) {
        this.vertx = vertx;
        this.config = config;
    }

    @Override
    public MetricsService init(Handler<AsyncResult<Void>> resultHandler) {
        // Setting a handler on an already succeeded future calls resultHandler right away, before
        // store.init runs.
        Future.<Void>succeededFuture().setHandler(resultHandler);
        this.store.init(vertx, config);
        return this;
    }

    @Override
    public MetricsService getMetrics(MetricsQuery query, Handler<AsyncResult<List<JsonObject>>> resultHandler) {
        store.get(query.getMongoQuery(), resultHandler);
        return this;
    }

    @Override
    public MetricsService putMetrics(List<Metric> metrics, Handler<AsyncResult<String>> resultHandler) {
        // Each metric is written with its own insert, so a failure part way leaves the earlier
        // metrics stored. The caller is answered once, after every insert, with the new ids
        // joined by commas, or with the first failure.
        List<Future> inserts = metrics.stream().map(m -> {
            Future<String> insert = Future.future();
            store.insert(m.toJson(), insert);
            // The raw cast is needed because CompositeFuture.all takes a list of raw Futures.
            return (Future) insert;
        }).collect(Collectors.toList());
        // CompositeFuture lists results in the order of the inserts, so metrics [m1, m2] stored
        // with ids a and b answer "a,b".
        CompositeFuture.all(inserts).map(all -> String.join(",", all.<String>list())).setHandler(resultHandler);
        return this;
    }

    @Override
    public MetricsService clearMetrics(MetricsQuery query, Handler<AsyncResult<Void>> resultHandler) {
        store.deleteAll(query.getMongoQuery(), resultHandler);
        return this;
    }

    @Override
    public MetricsService stop(Handler<AsyncResult<Void>> resultHandler) {
        this.store.stop();
        Future.<Void>succeededFuture().setHandler(resultHandler);
        return this;
    }
}
