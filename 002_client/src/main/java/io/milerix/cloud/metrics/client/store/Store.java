/*
 * Abstract sink for metric batches; completion is signalled through the handler, while synchronous
 * errors surface as IOException.
 */
package io.milerix.cloud.metrics.client.store;

import io.milerix.cloud.metrics.model.metric.Metric;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;

import java.io.IOException;
import java.util.List;

public abstract class Store {

    public abstract void write(List<Metric> metric, Handler<AsyncResult<Void>> resultHandler) throws IOException;
}
