/*
 * Stores metrics as documents in a Mongo collection named "metrics" through the Vert.x Mongo
 * client. init must be called first, as it creates the client that every other method uses. Each
 * operation logs its input at debug level and forwards its result, or failure, to the handler.
 */
package io.milerix.cloud.metrics.storage;

import io.vertx.codegen.annotations.Fluent;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.ext.mongo.BulkOperation;
import io.vertx.ext.mongo.MongoClient;

import java.util.List;

public class MongoStore implements Store {
    /**
     * Null until init runs.
     */
    MongoClient client;
    private static final Logger logger = LoggerFactory.getLogger(MongoStore.class);

    @Override
    @Fluent
    public MongoStore init(Vertx vertx, JsonObject config) {
        // A non-shared client opens its own connection pool, which stop closes.
        client = MongoClient.createNonShared(vertx,config);
        return this;
    }

    @Override
    @Fluent
    public MongoStore get(JsonObject query, Handler<AsyncResult<List<JsonObject>>> resultHandler) {
        logger.debug("get query:"+query.encode());
        // find returns every matching document in one list.
        client.find("metrics",query,resultHandler);
        return this;
    }

    @Override
    @Fluent
    public MongoStore insert(JsonObject document, Handler<AsyncResult<String>> resultHandler) {
        logger.debug("insert query:"+document.encode());
        client.insert("metrics",document,resultHandler);
        return this;
    }

    @Override
    @Fluent
    public MongoStore insertAll(List<BulkOperation> operations, Handler<AsyncResult<Void>> resultHandler) {
        // BulkOperation.toString fails on an insert (its hashCode reads the null filter), so only the
        // count is logged.
        logger.debug("insert all "+operations.size()+" operations");
        client.bulkWrite("metrics",operations,ar-> {
            // The bulk-write summary is dropped; callers learn only of success or the failure.
            resultHandler.handle(ar.map(r->null));
        });
        return this;
    }

    @Override
    @Fluent
    public Store deleteAll(JsonObject query, Handler<AsyncResult<Void>> resultHandler) {
        logger.debug("delete all query:"+query);
        // Removes every document matching query; the deletion count is discarded.
        client.removeDocuments("metrics",query,ar->{
            resultHandler.handle(ar.map(r->null));
        });
        return this;
    }

    @Override
    public Store stop() {
        client.close();
        return this;
    }


}
