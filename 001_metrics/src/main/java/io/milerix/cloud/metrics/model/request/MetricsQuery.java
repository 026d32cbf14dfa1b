package io.milerix.cloud.metrics.model.request;

import io.milerix.cloud.metrics.model.common.TimeRange;
import io.milerix.cloud.metrics.model.metric.Metric;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

/**
 * Selects metric documents by name, dimensions and time range. The query is kept as the Mongo
 * filter it builds, which is also its JSON form on the event bus.
 */
@DataObject
public class MetricsQuery {
    private final JsonObject mongoQuery;

    /**
     * name and range may be null, and then match any name or time.
     */
    public MetricsQuery(String name, DimensionFilter filter, TimeRange range) {
        mongoQuery = new JsonObject();
        if (name != null) {
            mongoQuery.put(Metric.NAME, name);
        }
        filter.getDimensions().forEach(e -> mongoQuery.put(Metric.DIMENSIONS + "." + e.getKey(), e.getValue()));
        if (range != null) {
            mongoQuery.put(Metric.TIMESTAMP, new JsonObject()
                    .put("$gte", range.getStart().toEpochMilli())
                    .put("$lt", range.getEnd().toEpochMilli()));
        }
    }

    public MetricsQuery(JsonObject json) {
        this.mongoQuery = json.copy();
    }

    public JsonObject toJson() {
        return mongoQuery.copy();
    }

    public JsonObject getMongoQuery() {
        return mongoQuery;
    }
}
