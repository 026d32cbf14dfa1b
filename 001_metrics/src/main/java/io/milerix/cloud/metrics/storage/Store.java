/*
 * Abstracts the storage behind the metrics service: a setup step, asynchronous find, single and
 * bulk insert, and delete by query, plus a synchronous stop. Callers initialise it before the
 * other calls. Each call returns the store for chaining.
 */
package io.milerix.cloud.metrics.storage;

import io.vertx.codegen.annotations.Fluent;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.mongo.BulkOperation;

import java.util.List;

public interface Store{
    @Fluent
    Store init(Vertx vertx, JsonObject config);
    @Fluent
    Store get(JsonObject query, Handler<AsyncResult<List<JsonObject>>> resultHandler);
    @Fluent
    Store insert(JsonObject document, Handler<AsyncResult<String>> resultHandler);
    @Fluent
    Store insertAll(List<BulkOperation> operations, Handler<AsyncResult<Void>> resultHandler);
    @Fluent
    Store deleteAll(JsonObject query, Handler<AsyncResult<Void>> resultHandler);
    @Fluent
    Store stop();
}
