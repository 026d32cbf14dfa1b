package io.milerix.cloud.metrics.model.metric;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * One measurement. Its JSON form is the document stored in Mongo: the time is kept as epoch
 * milliseconds so that Mongo compares it in time order, and the dimensions as one object of name to
 * value, which MetricsQuery filters on.
 */
@DataObject
public class Metric {
    public static final String NAME = "name";
    public static final String TIMESTAMP = "timestamp";
    public static final String DIMENSIONS = "dimensions";
    public static final String VALUE = "value";

    private final String name;
    private final Instant timestamp;
    private final List<Dimension> dimensions;
    private final Double value;

    public Metric(String name, Instant timestamp, List<Dimension> dimensions, Double value) {
        this.name = name;
        this.timestamp = timestamp;
        this.dimensions = dimensions;
        this.value = value;
    }

    /**
     * Reads what toJson wrote; other fields, such as the _id that Mongo adds, are ignored.
     */
    public Metric(JsonObject json) {
        this.name = json.getString(NAME);
        this.timestamp = Instant.ofEpochMilli(json.getLong(TIMESTAMP));
        this.dimensions = new ArrayList<>();
        json.getJsonObject(DIMENSIONS, new JsonObject())
                .forEach(e -> dimensions.add(new Dimension(e.getKey(), String.valueOf(e.getValue()))));
        this.value = json.getDouble(VALUE);
    }

    public JsonObject toJson() {
        JsonObject dims = new JsonObject();
        dimensions.forEach(d -> dims.put(d.getName(), d.getValue()));
        return new JsonObject()
                .put(NAME, name)
                .put(TIMESTAMP, timestamp.toEpochMilli())
                .put(DIMENSIONS, dims)
                .put(VALUE, value);
    }

    public static String getCSVHeader() {
        return String.join(",", TIMESTAMP, NAME, DIMENSIONS, VALUE);
    }

    /**
     * Dimensions are written as name=value pairs joined by ';', so each row has the header's
     * columns.
     */
    public String toCSVString() {
        String dims = dimensions.stream().map(d -> d.getName() + "=" + d.getValue())
                .collect(Collectors.joining(";"));
        return String.join(",", timestamp.toString(), name, dims, String.valueOf(value));
    }

    public boolean equalsIgnoreTime(Metric other) {
        JsonObject mine = toJson();
        JsonObject theirs = other.toJson();
        mine.remove(TIMESTAMP);
        theirs.remove(TIMESTAMP);
        return mine.equals(theirs);
    }
}
