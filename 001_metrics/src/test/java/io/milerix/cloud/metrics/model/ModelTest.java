/*
 * Checks Metric's conversions without any service. A document read back as Mongo returns it, with
 * an extra _id, must convert to the same JSON. equalsIgnoreTime must separate metrics that differ
 * in value or in a dimension but not ones that differ only in time. A CSV row must have as many
 * columns as the header.
 */
package io.milerix.cloud.metrics.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.milerix.cloud.metrics.model.metric.Dimension;
import io.milerix.cloud.metrics.model.metric.Metric;
import io.vertx.core.json.JsonObject;

import java.time.Instant;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ModelTest {

    static Metric metric(Instant time, String cluster, double value) {
        return new Metric("aws-core-count", time,
                Arrays.asList(new Dimension("environment", "aws-emr"), new Dimension("emr-cluster-id", cluster)), value);
    }

    @Test
    void metricReadsBackItsJsonAsMongoReturnsItAndComparesWithoutTime() {
        Metric metric = metric(Instant.parse("2026-12-01T10:15:30.123Z"), "j-1", 24.0);
        // Adding an _id the way Mongo does shows that the JSON constructor ignores fields toJson
        // never writes.
        JsonObject stored = metric.toJson().put("_id", "5f0c1d2e3f4a5b6c7d8e9f00");

        assertEquals(metric.toJson(), new Metric(stored).toJson());
        assertTrue(metric.equalsIgnoreTime(metric(Instant.parse("2026-12-02T00:00:00Z"), "j-1", 24.0)));
        assertFalse(metric.equalsIgnoreTime(metric(Instant.parse("2026-12-01T10:15:30.123Z"), "j-1", 16.0)));
        assertFalse(metric.equalsIgnoreTime(metric(Instant.parse("2026-12-01T10:15:30.123Z"), "j-2", 24.0)));
    }

    @Test
    void csvRowsHaveTheHeadersColumns() {
        String row = metric(Instant.parse("2026-12-01T10:15:30Z"), "j-1", 24.0).toCSVString();

        // The -1 limit keeps trailing empty fields, so a row whose dimensions are empty still
        // counts all four columns.
        assertEquals(Metric.getCSVHeader().split(",").length, row.split(",", -1).length);
        assertTrue(row.startsWith("2026-12-01T10:15:30Z,aws-core-count,"), row);
        assertTrue(row.endsWith(",24.0"), row);
    }
}
