package io.milerix.cloud.metrics.model.request;

import io.vertx.core.json.JsonObject;

/**
 * A JSON object of dimension name to the value a metric must have; "{}" filters nothing.
 */
public class DimensionFilter {
    private final JsonObject dimensions;

    public DimensionFilter(String json) {
        this.dimensions = new JsonObject(json);
    }

    public JsonObject getDimensions() {
        return dimensions;
    }
}
