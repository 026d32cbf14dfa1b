/*
 * Tests the command-line client by running MetricsClient's main in a separate JVM with this JVM's
 * classpath. System properties point the AWS SDK at the local AwsStandIn server and environment
 * variables supply region and credentials; the test then reads back the exit status and all
 * output. Mongo is seeded and checked in-process through MetricsServiceImpl, with each test on its
 * own database. One test calls AWSCoreCountProducer directly, because it needs two getMetric calls
 * on the same producer. Produced rows are expected to end in 20.0, the vCPU total of the served
 * cluster.
 */
package io.milerix.cloud.metrics.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import io.milerix.cloud.metrics.MetricsService;
import io.milerix.cloud.metrics.MetricsServiceImpl;
import io.milerix.cloud.metrics.client.producers.AWSCoreCountProducer;
import io.milerix.cloud.metrics.client.util.EncryptionHelper;
import io.milerix.cloud.metrics.model.metric.Dimension;
import io.milerix.cloud.metrics.model.metric.Metric;
import io.milerix.cloud.metrics.model.request.DimensionFilter;
import io.milerix.cloud.metrics.model.request.MetricsQuery;
import io.milerix.stubs.AwsStandIn;
import io.milerix.stubs.StandInEndpointHandler;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs MetricsClient's main in a child JVM, as its users do, against an in-memory mongo-java-server
 * and the AWS stand-in, which serves ../stubs/aws-data.json: cluster j-STANDIN has 20 vCPUs in
 * RUNNING CORE and TASK instances, beside a MASTER and a TERMINATED one.
 */
class MetricsClientTest {

    static MongoServer mongo;
    static InetSocketAddress mongoAddress;
    static HttpServer aws;
    static String awsEndpoint;
    static Vertx vertx;

    /**
     * A fresh directory for each test. It is the child's working directory, so relative output
     * paths such as report.csv land there.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startStandIns() throws Exception {
        mongo = new MongoServer(new MemoryBackend());
        mongoAddress = mongo.bind();
        // Port 0 lets the system pick a free port, which is read back to build the endpoint.
        aws = AwsStandIn.start(new File("../stubs/aws-data.json"), 0);
        awsEndpoint = "http://127.0.0.1:" + aws.getAddress().getPort();
        vertx = Vertx.vertx();
    }

    @AfterAll
    static void stopStandIns() {
        vertx.close();
        aws.stop(0);
        mongo.shutdownNow();
    }

    JsonObject config(String db) {
        // Setting emr-cluster-id means produce needs no auto-configuration; the auto-config test
        // removes it.
        return new JsonObject().put("host", mongoAddress.getHostString()).put("port", mongoAddress.getPort())
                .put("db_name", db).put("emr-cluster-id", "j-STANDIN");
    }

    String confFile(JsonObject config) throws Exception {
        // Each call overwrites conf.json, so a config only counts for the client runs that happen
        // before the next write.
        return Files.writeString(dir.resolve("conf.json"), config.encode()).toString();
    }

    /**
     * Returns the exit status followed by everything the client printed.
     */
    String client(String... args) throws Exception {
        // The child uses this JVM's java binary and classpath. The endpoint property steers
        // StandInEndpointHandler, the SDK's metadata override sends instance-metadata calls to the
        // same server, and metrics.log.file puts the CSV log in the test directory.
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-D" + StandInEndpointHandler.ENDPOINT_PROPERTY + "=" + awsEndpoint,
                "-Dcom.amazonaws.sdk.ec2MetadataServiceEndpointOverride=" + awsEndpoint,
                "-Dmetrics.log.file=" + dir.resolve("metrics.csv"), MetricsClient.class.getName()));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout means a single read captures everything the child prints.
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
        // The SDK's default providers read region and credentials from these variables, and
        // AwsStandIn checks no signature.
        builder.environment().put("AWS_REGION", "us-east-1");
        builder.environment().put("AWS_ACCESS_KEY_ID", "stand-in");
        builder.environment().put("AWS_SECRET_ACCESS_KEY", "stand-in");
        Process process = builder.start();
        // The test reads to the end of the stream before waiting, so the child cannot stall on a
        // full pipe; the read ends when the child closes its output.
        String output = new String(process.getInputStream().readAllBytes());
        // The test fails if the child is still running after 60 seconds; exitValue would otherwise
        // throw.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return process.exitValue() + "\n" + output;
    }

    /**
     * A failure surfaces as ExecutionException, and an answer slower than 20 seconds as
     * TimeoutException.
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

    /**
     * Three readings of one cluster placed around day edges: the last second of the second day and
     * the first instant of the third. This lets the report and clear ranges be checked at both
     * edges.
     */
    static final List<Metric> DAYS = Arrays.asList(
            new Metric("aws-core-count", Instant.parse("2026-11-01T08:00:00Z"), Collections.singletonList(new Dimension("emr-cluster-id", "j-1")), 8.0),
            new Metric("aws-core-count", Instant.parse("2026-11-02T23:59:59Z"), Collections.singletonList(new Dimension("emr-cluster-id", "j-1")), 16.0),
            new Metric("aws-core-count", Instant.parse("2026-11-03T00:00:00Z"), Collections.singletonList(new Dimension("emr-cluster-id", "j-1")), 24.0));

    MetricsService service(String db) throws Exception {
        // Works with Mongo in-process, bypassing the event bus, and has to be initialised before
        // any call.
        MetricsService service = new MetricsServiceImpl(vertx, config(db));
        MetricsClientTest.<Void>await(service::init);
        return service;
    }

    void seed(String db) throws Exception {
        MetricsService service = service(db);
        for (Metric metric : DAYS) {
            // Each metric is put on its own and awaited, so all three are stored before the client
            // starts.
            MetricsClientTest.<String>await(h -> service.putMetrics(Collections.singletonList(metric), h));
        }
        service.stop(ar -> { });
    }

    List<String> stored(String db) throws Exception {
        MetricsService service = service(db);
        List<JsonObject> documents = MetricsClientTest.<List<JsonObject>>await(
                h -> service.getMetrics(new MetricsQuery(null, new DimensionFilter("{}"), null), h));
        service.stop(ar -> { });
        // Rows come back as CSV strings so they compare directly with the expected Metric rows.
        return documents.stream().map(d -> new Metric(d).toCSVString()).collect(Collectors.toList());
    }

    static List<String> csv(List<Metric> metrics) {
        // The expected file content is the header line followed by one row per metric, in list
        // order.
        List<String> lines = new ArrayList<>(Collections.singletonList(Metric.getCSVHeader()));
        metrics.forEach(m -> lines.add(m.toCSVString()));
        return lines;
    }

    /**
     * The tail of a produced row after its timestamp: the environment dimension, the configured
     * cluster id and the served cluster's total of 20 vCPUs.
     */
    static final String PRODUCED = ",aws-core-count,environment=aws-emr;emr-cluster-id=j-STANDIN,20.0";

    @Test
    void produceStoresAndLogsTheVcpusOfTheRunningWorkers() throws Exception {
        String result = client("-a", "produce", "-c", confFile(config("produce")));

        // client puts the exit status on the first line, ahead of the output.
        assertTrue(result.startsWith("0\n"), result);
        List<String> stored = stored("produce");
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).endsWith(PRODUCED), stored.get(0));
        // produce is also expected to write the metric to the CSV log named by metrics.log.file.
        List<String> logged = Files.readAllLines(dir.resolve("metrics.csv"));
        assertEquals(1, logged.size());
        assertTrue(logged.get(0).endsWith(PRODUCED), logged.get(0));
    }

    @Test
    void reportWritesTheHeaderAndTheRowsOfBothWholeDays() throws Exception {
        seed("report");
        // -s and -e are whole days and both are included. The second and third days keep the last
        // two readings and drop the first-day one.
        String result = client("-a", "report", "-c", confFile(config("report")), "-o", "report.csv",
                "-s", "2026-11-02", "-e", "2026-11-03");

        assertTrue(result.startsWith("0\n"), result);
        assertEquals(csv(DAYS.subList(1, 3)), Files.readAllLines(dir.resolve("report.csv")));
    }

    @Test
    void encryptedReportDecryptsToTheCsv() throws Exception {
        seed("encrypted");
        // -n asks for an encrypted report. With no -s or -e given, all three seeded readings are
        // expected.
        String result = client("-a", "report", "-c", confFile(config("encrypted")), "-o", "report.enc", "-n");

        assertTrue(result.startsWith("0\n"), result);
        String decrypted = EncryptionHelper.decryptData(Files.readAllBytes(dir.resolve("report.enc")));
        // The lines are split on the platform separator, which the decrypted report is expected to
        // use.
        assertEquals(csv(DAYS), Arrays.asList(decrypted.split(System.lineSeparator())));
    }

    @Test
    void clearRemovesTheRangeAndLeavesTheRest() throws Exception {
        seed("clear");
        // Clearing the first two days removes the first two readings and keeps the one at the
        // third day's midnight.
        String result = client("-a", "clear", "-c", confFile(config("clear")), "-s", "2026-11-01", "-e", "2026-11-02");

        assertTrue(result.startsWith("0\n"), result);
        assertEquals(Collections.singletonList(DAYS.get(2).toCSVString()), stored("clear"));
    }

    @Test
    void recordChangeOnlyDropsAnUnchangedReading() throws Exception {
        // The producer runs in this JVM, so the SDK settings go into system properties here
        // instead of the child's environment. They stay set for the rest of this JVM's tests.
        System.setProperty("aws.region", "us-east-1");
        System.setProperty("aws.accessKeyId", "stand-in");
        System.setProperty("aws.secretKey", "stand-in");
        System.setProperty(StandInEndpointHandler.ENDPOINT_PROPERTY, awsEndpoint);
        AWSCoreCountProducer producer = new AWSCoreCountProducer();
        JsonObject config = config("daemon").put("record-change-only", true);

        // The first reading is new and is returned. The second one, taken while the served data is
        // unchanged, comes back as null.
        assertTrue(producer.getMetric(config).toCSVString().endsWith(PRODUCED));
        assertNull(producer.getMetric(config));
    }

    @Test
    void autoConfigTakesTheClusterIdFromUserData() throws Exception {
        JsonObject config = config("auto");
        // Without a cluster id, -t makes the client read the id from the served user data, and the
        // stored row must still name j-STANDIN.
        config.remove("emr-cluster-id");
        String result = client("-a", "produce", "-c", confFile(config), "-t");

        assertTrue(result.startsWith("0\n"), result);
        assertTrue(stored("auto").get(0).endsWith(PRODUCED));
    }

    @Test
    void connectionOptionsOverrideTheConfig() throws Exception {
        // The config names a host and a port that cannot be reached. Success therefore shows that
        // -m, -p and -b replaced the host, port and database.
        JsonObject config = config("unused").put("host", "mongo.invalid").put("port", 1);
        String result = client("-a", "produce", "-c", confFile(config), "-m", mongoAddress.getHostString(),
                "-p", String.valueOf(mongoAddress.getPort()), "-b", "options");

        assertTrue(result.startsWith("0\n"), result);
        assertTrue(stored("options").get(0).endsWith(PRODUCED));
    }

    @Test
    void helpAndRefusals() throws Exception {
        String conf = confFile(config("refusals"));
        // Only the usage text is checked here, not the exit status.
        assertTrue(client("-a", "report", "-c", conf, "-h").contains("usage: Main -a <arg>"));

        // An existing output file makes report exit with status 1 rather than overwrite it.
        Files.writeString(dir.resolve("taken.csv"), "earlier report");
        String existing = client("-a", "report", "-c", conf, "-o", "taken.csv");
        assertTrue(existing.startsWith("1\n") && existing.contains("taken.csv already exists"), existing);

        // A date option given with produce is refused with status 1.
        String produceWithDate = client("-a", "produce", "-c", conf, "-e", "2026-11-02");
        assertTrue(produceWithDate.startsWith("1\n")
                && produceWithDate.contains("Cannot use produce command with start or stop date options"), produceWithDate);

        // Truncated JSON that holds a password. The error must name the file without echoing its
        // contents.
        String malformed = Files.writeString(dir.resolve("malformed.json"), "{\"password\": \"s3cret\",").toString();
        String badConf = client("-a", "produce", "-c", malformed);
        assertTrue(badConf.startsWith("1\n") && badConf.contains("Configuration file " + malformed + " does not")
                && !badConf.contains("s3cret"), badConf);
    }
}
