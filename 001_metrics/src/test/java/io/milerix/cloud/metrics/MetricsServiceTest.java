/*
 * Drives MetricsVerticle end to end. One in-memory Mongo server and one Vertx instance serve the
 * whole class, while each test deploys a fresh verticle whose database is named after the test
 * method, so one test's metrics are not seen by another. Tests reach the service only through its
 * event-bus proxy and block on each answer with await. The four METRICS cover two names, two
 * environments and three consecutive UTC days, so each query case selects a different subset,
 * which is identified by its timestamps.
 */
package io.milerix.cloud.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import io.milerix.cloud.metrics.model.common.TimeRange;
import io.milerix.cloud.metrics.model.metric.Dimension;
import io.milerix.cloud.metrics.model.metric.Metric;
import io.milerix.cloud.metrics.model.request.DimensionFilter;
import io.milerix.cloud.metrics.model.request.MetricsQuery;
import io.milerix.cloud.metrics.storage.MongoStore;
import io.vertx.core.AsyncResult;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.mongo.BulkOperation;
import io.vertx.servicediscovery.Record;
import io.vertx.servicediscovery.ServiceDiscovery;

import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

/**
 * Deploys MetricsVerticle by name with its config, as the Launcher does, against an in-memory
 * mongo-java-server, and calls it through the event-bus proxy.
 */
class MetricsServiceTest {

    static MongoServer mongo;
    static InetSocketAddress mongoAddress;
    static Vertx vertx;
    JsonObject config;
    String deploymentId;
    MetricsService service;

    @BeforeAll
    static void startMongo() {
        mongo = new MongoServer(new MemoryBackend());
        mongoAddress = mongo.bind();
        vertx = Vertx.vertx();
    }

    @AfterAll
    static void stopMongo() {
        vertx.close();
        mongo.shutdownNow();
    }

    @BeforeEach
    void deploy(TestInfo test) throws Exception {
        config = new JsonObject().put("host", mongoAddress.getHostString()).put("port", mongoAddress.getPort())
                .put("db_name", test.getTestMethod().get().getName());
        deploymentId = MetricsServiceTest.<String>await(h -> vertx.deployVerticle(MetricsVerticle.class.getName(),
                new DeploymentOptions().setConfig(config), h));
        service = MetricsService.createProxy(vertx, MetricsService.SERVICE_ADDRESS);
    }

    @AfterEach
    void undeploy() throws Exception {
        // deploymentId is null when a test has already undeployed the verticle itself, as the
        // discovery test does, so no second undeploy is attempted.
        if (deploymentId != null) {
            MetricsServiceTest.<Void>await(h -> vertx.undeploy(deploymentId, h));
        }
    }

    /**
     * Turns a Vert.x callback call into a blocking result. A failed AsyncResult is thrown from get
     * wrapped in ExecutionException, and an answer slower than 20 seconds throws TimeoutException.
     */
    static <T> T await(Consumer<Handler<AsyncResult<T>>> call) throws Exception {
        CompletableFuture<T> future = new CompletableFuture<>();
        call.accept(ar -> {
            if (ar.succeeded()) {
                future.complete(ar.result());
            } else {
                future.completeExceptionally(ar.cause());
            }
        });
        return future.get(20, TimeUnit.SECONDS);
    }

    static Metric metric(String name, String environment, String time) {
        return new Metric(name, Instant.parse(time), Arrays.asList(new Dimension("environment", environment)), 8.0);
    }

    /**
     * The second cpu reading is the last millisecond of the second day and the last mem reading is
     * the first instant of the third, so whole-day ranges are tested at both edges.
     */
    static final List<Metric> METRICS = Arrays.asList(
            metric("cpu", "prod", "2026-12-01T00:00:00Z"),
            metric("cpu", "test", "2026-12-02T23:59:59.999Z"),
            metric("mem", "prod", "2026-12-02T00:00:00Z"),
            metric("mem", "test", "2026-12-03T00:00:00Z"));

    List<JsonObject> get(String name, String filter, TimeRange range) throws Exception {
        return await(h -> service.getMetrics(new MetricsQuery(name, new DimensionFilter(filter), range), h));
    }

    void putAll() throws Exception {
        String ids = MetricsServiceTest.<String>await(h -> service.putMetrics(METRICS, h));
        // Expects the answer to hold one comma-separated id for each metric that was put.
        assertEquals(METRICS.size(), ids.split(",").length);
    }

    static List<String> times(List<JsonObject> documents) {
        // Reduces each document to its time, the first CSV column in Instant's ISO-8601 form, and
        // sorts the times so the order the store returns them in does not matter.
        return documents.stream().map(d -> new Metric(d).toCSVString().split(",")[0]).sorted().collect(Collectors.toList());
    }

    @Test
    void startPublishesTheServiceAndUndeployUnpublishesIt() throws Exception {
        ServiceDiscovery discovery = ServiceDiscovery.create(vertx);
        // getRecord with a filter gives the first matching record, or null when none matches, and
        // the check after undeploy relies on that null.
        Record record = MetricsServiceTest.<Record>await(h -> discovery.getRecord(r -> MetricsService.SERVICE_NAME.equals(r.getName()), h));
        assertNotNull(record);
        // An event-bus record keeps its address under endpoint, and that address is where the
        // proxy sends its calls.
        assertEquals(MetricsService.SERVICE_ADDRESS, record.getLocation().getString("endpoint"));

        // Undeploying has to remove the record. Clearing deploymentId afterwards makes the
        // AfterEach hook skip a second undeploy.
        undeploy();
        deploymentId = null;
        assertNull(MetricsServiceTest.<Record>await(h -> discovery.getRecord(r -> MetricsService.SERVICE_NAME.equals(r.getName()), h)));
        discovery.close();
    }

    @Test
    void putMetricsStoresEachMetric() throws Exception {
        putAll();
        // Both sides go through times, so the check passes only if every metric that was put comes
        // back, in any order.
        assertEquals(times(METRICS.stream().map(Metric::toJson).collect(Collectors.toList())), times(get(null, "{}", null)));
    }

    @Test
    void getMetricsFiltersByNameDimensionAndWholeDays() throws Exception {
        putAll();
        // Name alone matches both cpu readings, whatever their environment.
        assertEquals(Arrays.asList("2026-12-01T00:00:00Z", "2026-12-02T23:59:59.999Z"), times(get("cpu", "{}", null)));
        // The dimension filter alone, matched as dimensions.environment, keeps the two prod
        // readings.
        assertEquals(Arrays.asList("2026-12-01T00:00:00Z", "2026-12-02T00:00:00Z"), times(get(null, "{\"environment\":\"prod\"}", null)));
        // A one-day range spans from that day's midnight up to, but not including, the next
        // midnight. It takes the mem reading at the midnight and the cpu reading at the day's last
        // millisecond, but not the mem reading at the following midnight.
        assertEquals(Arrays.asList("2026-12-02T00:00:00Z", "2026-12-02T23:59:59.999Z"),
                times(get(null, "{}", new TimeRange("2026-12-02", "2026-12-02"))));
        // All three filters combine: cpu and test leave a single reading, and it lies inside the
        // two-day range.
        assertEquals(Arrays.asList("2026-12-02T23:59:59.999Z"),
                times(get("cpu", "{\"environment\":\"test\"}", new TimeRange("2026-12-01", "2026-12-02"))));
    }

    @Test
    void clearMetricsDeletesWhatTheQueryMatches() throws Exception {
        putAll();
        // Deletes prod readings from the second and third days. Only the mem reading at the second
        // midnight matches, so the prod cpu reading from the first day survives.
        MetricsServiceTest.<Void>await(h -> service.clearMetrics(new MetricsQuery(null, new DimensionFilter("{\"environment\":\"prod\"}"),
                new TimeRange("2026-12-02", "2026-12-03")), h));

        assertEquals(Arrays.asList("2026-12-01T00:00:00Z", "2026-12-02T23:59:59.999Z", "2026-12-03T00:00:00Z"),
                times(get(null, "{}", null)));
    }

    @Test
    void anEmptyPutAndStopAnswer() throws Exception {
        // An empty list should store nothing and answer with an empty id string.
        assertEquals("", MetricsServiceTest.<String>await(h -> service.putMetrics(Collections.emptyList(), h)));
        // Calling stop through the proxy is only checked to answer without a failure.
        MetricsServiceTest.<Void>await(h -> service.stop(h));
    }

    @Test
    void insertAllStoresEveryDocument() throws Exception {
        // Uses MongoStore directly, on a database of its own, to test bulk inserts without going
        // through the service.
        MongoStore store = new MongoStore().init(vertx, config.copy().put("db_name", "bulk"));
        MetricsServiceTest.<Void>await(h -> store.insertAll(Arrays.asList(
                BulkOperation.createInsert(METRICS.get(0).toJson()), BulkOperation.createInsert(METRICS.get(1).toJson())), h));

        assertEquals(Arrays.asList("2026-12-01T00:00:00Z", "2026-12-02T23:59:59.999Z"),
                times(MetricsServiceTest.<List<JsonObject>>await(h -> store.get(new JsonObject(), h))));
        // This store was created by the test rather than the verticle, so the test stops it.
        store.stop();
    }
}
