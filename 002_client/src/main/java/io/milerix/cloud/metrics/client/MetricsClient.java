/*
 * Command-line entry point that turns arguments and a JSON config into one metrics command, then
 * runs it once or on a timer on Vert.x. main parses options into a JsonObject, validates it
 * (exiting the process on any error), and builds a MetricsClient on the Vert.x context. run
 * dispatches the "cmd" value to a report, produce or clear routine on a worker thread. Each
 * routine blocks that worker until its asynchronous Future finishes. In one-shot mode the client
 * and Vert.x are closed when the command ends.
 */
package io.milerix.cloud.metrics.client;

import com.amazonaws.util.EC2MetadataUtils;

import io.milerix.cloud.metrics.client.util.EncryptionHelper;
import io.milerix.cloud.metrics.model.exception.AutoConfigFailedException;
import io.milerix.cloud.metrics.model.exception.EncryptionException;
import io.milerix.cloud.metrics.model.exception.ServiceFailureException;
import io.milerix.cloud.metrics.model.metric.Metric;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

@Slf4j
public class MetricsClient extends MetricsClientBase {

    /**
     * Set by run from the "daemon" config key; a missing key counts as false.
     */
    Boolean isDaemon;
    /**
     * Used as the query name and dimension filter by every report and clear command, so only the
     * configured date range varies between runs.
     */
    private static String DEFAULT_METRICS_QUERY_NAME = null;
    private static String DEFAULT_METRICS_QUERY_DIM_FILTER = "{}";

    MetricsClient(Vertx vertx, JsonObject config) throws ServiceFailureException {
        super(vertx, config);
    }

    /**
     * Returns a future that completes after the single command in one-shot mode. In daemon mode
     * each timer tick gets its own fresh future, so the returned future never completes and the
     * shutdown handler in executeInVertxContext never runs.
     */
    private Future<Void> run() {
        Future<Void> runFuture = Future.future();
        isDaemon = config.containsKey("daemon") && config.getBoolean("daemon");
        if(isDaemon){
            executePeriodic(vertx, config, id -> executeCommand(Future.future()));
        }else {
            executeCommand(runFuture);
        }
        return runFuture;
    }

    private void executeCommand(Future future) {
        // The sync routines block on polling loops, so they run through executeBlocking on a
        // worker thread. This leaves the event loop free to complete the futures they wait on.
        vertx.executeBlocking(blockingFuture -> {
            try {
                String cmd = config.getString("cmd");
                if ("report".equalsIgnoreCase(cmd)) {
                    fetchAndSaveMetricsSync();
                } else if ("produce".equalsIgnoreCase(cmd)) {
                    produceAndSaveMetricsSync();
                } else if ("clear".equalsIgnoreCase(cmd)) {
                    clearMetricsSync();
                } else {
                    // Caught just below, so an unknown command is only logged and the blocking
                    // future still completes successfully.
                    throw new ServiceFailureException("Unknown cmd: " + cmd);
                }
            } catch (ServiceFailureException e) {
                log.error("Error", e);
            }
            // Reached after any ServiceFailureException as well, so the result handler reports
            // failure only when some other throwable escapes the block.
            blockingFuture.complete();
       }, ar -> {
            if(ar.succeeded()){
                log.info("Completed command execution");
                future.complete();
            }else{
                log.error("Completed command execution with errors", ar.cause());
                future.fail(ar.cause());
            }
        });
    }

    private long executePeriodic(Vertx vertx, JsonObject config, Handler<Long> func) {
       // The interval comes from "poll-intvl-mins", 60 by default, which gives 3,600,000 ms.
       // setPeriodic fires first after one full interval, not right away.
       return vertx.setPeriodic(TimeUnit.MINUTES.toMillis(config.getLong("poll-intvl-mins", 60L)), func);
    }


    private void clearMetricsSync() {
        try {
            // Blocks until the service's clear finishes. A failed clear is logged inside
            // waitForFutureCompletion rather than thrown.
            waitForFutureCompletion(super.clearMetrics(DEFAULT_METRICS_QUERY_NAME, DEFAULT_METRICS_QUERY_DIM_FILTER));
        } catch (Exception | Error e) {
            log.error("Clear metrics failed", e);
        }
    }

    private void produceAndSaveMetricsSync() {
        try {
            Future<Void> produceFuture = Future.future();
            // The false flag makes saveMetrics write the produced metrics to the CSV store and
            // then to the service. An empty producer result gives an already failed future.
            saveMetrics(produceMetrics(config),false).setHandler(produceFuture);
            waitForFutureCompletion(produceFuture);
        } catch (Exception | Error e) {
            log.error("Save metrics failed", e);
        }
    }

    /**
     * Fetches metrics for the configured date range, turns each JSON object into a Metric, and
     * saves them as a report to the CSV file only. A fetch failure, a save exception or an empty
     * result fails fetchFuture, which waitForFutureCompletion logs.
     */
    private void fetchAndSaveMetricsSync() {
        Future<Void> fetchFuture = Future.future();

        fetchMetrics(DEFAULT_METRICS_QUERY_NAME, DEFAULT_METRICS_QUERY_DIM_FILTER, ar ->{
            if (ar.succeeded()) {
                List<JsonObject> result = ar.result();
                List<Metric> metrics = new ArrayList<>();
                result.forEach(o -> metrics.add(new Metric(o)));
                try {
                    Future<Void> saveFuture = saveMetrics(metrics,true);
                    // Ties fetchFuture to the save result, so the wait below ends only after the
                    // file write has been reported.
                    saveFuture.setHandler(fetchFuture.completer());
                } catch (IOException | RuntimeException | Error e) {
                    log.error("Save metrics failed", e);
                    fetchFuture.fail(e);
                }
            } else {
                log.error("Error while fetching metrics from service", ar.cause());
                fetchFuture.fail(ar.cause());
            }
        });
        waitForFutureCompletion(fetchFuture);
    }

    /**
     * Blocks the calling thread, polling until the given future is complete, then logs its outcome.
     */
    private void waitForFutureCompletion(Future future) {
        // Checks every 200 ms. It must run off the event loop, because the handlers that complete
        // these futures run there. An interrupt is logged and the loop keeps waiting.
        while(!future.isComplete()){
            log.debug("waiting for fetch to complete");
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                log.error("Error waiting for fetch to complete", e);
            }
        }
        if(future.succeeded()){
            log.debug("Future successfully completed");
        }else{
            log.error("Future completed with errors", future.cause());
        }
    }


    /**
     * Prints a banner and then the commons-cli usage line for all options, wrapped at 80 columns.
     */
    private static void printUsage(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        String syntax = "Main";
        System.out.println("\n=====");
        System.out.println("USAGE");
        System.out.println("=====");

        PrintWriter pw = new PrintWriter(System.out);
        formatter.printUsage(pw, 80, syntax, options);
        pw.flush();
    }

    /**
     * Treats the -c value first as a file path and reads the whole file through the "\A"
     * delimiter. If no such file exists, it parses the value itself as inline JSON. Invalid JSON
     * either way returns null, and a null argument gives an empty object.
     */
    static JsonObject getConfiguration(String config) {
        JsonObject conf = null;
        if (config != null) {
            try (Scanner scanner = new Scanner(new File(config), "UTF-8").useDelimiter("\\A")) {
                String sconf = scanner.next();
                try {
                    conf = new JsonObject(sconf);
                } catch (DecodeException de) {
                    log.error("Configuration file " + config + " does not contain a valid JSON object");
                    return null;
                }
            } catch (FileNotFoundException e) {
                try {
                    conf = new JsonObject(config);
                } catch (DecodeException e2) {
                    log.error("The -conf option does not point to an existing file or is not a valid JSON object");
                    e2.printStackTrace();
                    return null;
                }
            }
        } else {
            conf = new JsonObject();
        }
        return conf;
    }


    /**
     * Either returns true or ends the process with exit code 1, so callers never see false.
     */
    private static Boolean validateConfiguration(JsonObject config) {
        String cmd = config.getString("cmd");
        // cmd is always set, because -a is a required option and buildConfiguration copies it in.
        if(!cmd.equalsIgnoreCase("produce") && !cmd.equalsIgnoreCase("report")
           && !cmd.equalsIgnoreCase("clear")){
            log.error("Unknown command: " + cmd);
            System.exit(1);
        }

        if("produce".equalsIgnoreCase(cmd)){
            if(config.containsKey("start-date") || config.containsKey("stop-date")){
                log.error("Cannot use produce command with start or stop date options");
                System.exit(1);
            }
        }

        // The XOR is true when exactly one date is given. For example, start-date alone gives true
        // ^ false = true and the process exits.
        if((config.containsKey("start-date") ^ config.containsKey("stop-date"))){
            log.error("Need both start and stop date options or neither");
            System.exit(1);
        }

        if(config.containsKey("start-date")){
            String s = config.getString("start-date");
            try{
                // Dates must be ISO-8601 local dates such as 2020-01-31. The parsed value is
                // dropped, since only the check matters.
                LocalDate.parse(s);
            }catch(Exception e){
                log.error("Invalid start date: " + s);
                System.exit(1);
            }
        }

        if(config.containsKey("stop-date")){
            String s = config.getString("stop-date");
            try{
                LocalDate.parse(s);
            }catch(Exception e){
                log.error("Invalid end date: " + s);
                System.exit(1);
            }
        }

        String fileName = config.getString("report-file");
        // Refuses to replace an existing report file unless "overwrite-report-file" is true.
        if(fileName != null && Files.exists(Paths.get(fileName))){
            if(!config.getBoolean("overwrite-report-file", false)){
                log.error("Error output file " + fileName + " already exists, either use a different filename or set config overwrite-report-file to true");
                System.exit(1);
            }
        }
        return true;
    }

    private static JsonObject parseArgs(String[] args) throws ParseException, EncryptionException, AutoConfigFailedException {
        Options options = new Options();
        options.addRequiredOption("a", "cmd", true, "Action/cmd to be executed: produce, fetch, clear. NOTE fetch will only " +
                "output to file specified by -l, from start-time to stop-time and produce will only output to configured log file");
        options.addRequiredOption("c", "conf", true, "config file location for metrics service");

        options.addOption("o", "report-file", true, "output csv log file to save fetched results");
        options.addOption("n", "encrypt-report", false, "flag for encryption of output file");
        options.addOption("d", "daemon", false, "run in daemon mode(periodically gather metrics defined in config)");
        options.addOption("s", "start-date", true, "start date for fetch and clear command time range, optional - some say it defaults " +
                "to beginning of time itself; Need both start and stop times or neither");
        options.addOption("e", "stop-date", true, "stop date for fetch and clear command time range, optional - defaults to now; " +
                "Need both start and stop times or neither");

        //optional configuration for setting in the configuration instead of config file
        options.addOption("m", "host", true, "mongodb hostname/fqdn");
        options.addOption("p", "port", true, "mongodb port");
        options.addOption("u", "username", true, "mongodb username");
        options.addOption("w", "password", true, "mongodb encrypted user password");
        options.addOption("b", "db_name", true, "mongodb database name");
        options.addOption("t", "auto-config", false, "auto configure required fields, like emr cluster id");

        options.addOption("h", "help", false, "print this message");


        CommandLineParser parser = new DefaultParser();
        // Missing required -a or -c options make parse throw ParseException, which main
        // propagates.
        CommandLine cmd = parser.parse(options, args);
        if (cmd.hasOption("h")) {
            printUsage(options);
            System.exit(0);
        }
        return buildConfiguration(cmd);
    }

    private static JsonObject buildConfiguration(CommandLine cmd) throws EncryptionException, AutoConfigFailedException {
        // Command-line values are written over the same keys loaded from the config file, so flags
        // take precedence.
        JsonObject config = getConfiguration(cmd.getOptionValue("c"));
        if(config == null){
            System.exit(1);
        }
        config.put("cmd", cmd.getOptionValue("a"));
        if(cmd.hasOption("o")){
            config.put("report-file", cmd.getOptionValue("o"));
        }else if(config.getString("cmd").equalsIgnoreCase("report")) {
            // The name uses epoch milliseconds, e.g. metrics-report-1700000000000.csv. Only report
            // gets a default; other commands keep whatever the file config gives.
            String defaultOutFile = "metrics-report-" + System.currentTimeMillis() + ".csv";
            log.info("No output file option give, using default output file: " + defaultOutFile);
            config.put("report-file", defaultOutFile);
        }

        if(cmd.hasOption("n")){
            log.info("Output file contents will be encrypted");
            config.put("encrypt-report", true);
        }
        if(cmd.hasOption("d")){
            config.put("daemon", true);
        }
        if(cmd.hasOption("s")){
            config.put("start-date", cmd.getOptionValue("s"));
        }
        if(cmd.hasOption("e")){
            config.put("stop-date", cmd.getOptionValue("e"));
        }

        //optional configuration for setting in the configuration instead of config file
        if(cmd.hasOption("m")){
            config.put("host", cmd.getOptionValue("m"));
        }
        if(cmd.hasOption("p")){
            // A non-numeric -p value makes Integer.valueOf throw NumberFormatException.
            config.put("port", Integer.valueOf(cmd.getOptionValue("p")));
        }
        if(cmd.hasOption("u")){
            config.put("username", cmd.getOptionValue("u"));
        }
        if(cmd.hasOption("w")){
            // The -w value is Base64-decoded and then decrypted, so the config holds the plain
            // password.
            config.put("password", EncryptionHelper.decryptData(Base64.getDecoder().decode(cmd.getOptionValue("w"))));
        }
        if(cmd.hasOption("b")){
            config.put("db_name", cmd.getOptionValue("b"));
        }
        if(cmd.hasOption("t")){
            // Auto-config only fills the cluster id when the config lacks it or holds an empty
            // string.
            if(config.containsKey("emr-cluster-id") && !config.getString("emr-cluster-id").isEmpty()){
                log.info("ignoring autconfig for aws emr cluster id since value is already present in conf");
            }else{
                String thisClusterId = MetricsClient.getThisClusterId();
                log.info("got cluster id from aws metadata server: " + thisClusterId);
                config.put("emr-cluster-id", thisClusterId);
            }

        }
        return config;
    }

    private static String getThisClusterId() throws AutoConfigFailedException {
        // The instance user data must be a JSON object with a non-empty "clusterId". Otherwise
        // AutoConfigFailedException is thrown and propagates out of main.
        JsonObject items = new JsonObject(EC2MetadataUtils.getUserData());
        String clusterId = null;
        if(items.containsKey("clusterId")){
            clusterId = items.getString("clusterId");
        }
        if(clusterId != null && !clusterId.isEmpty()){
            return clusterId;
        }else{
            throw new AutoConfigFailedException("Unable to get clusterId from aws metadata server");
        }
    }

    public static void main(String[] args) throws ParseException, EncryptionException,
            AutoConfigFailedException, ServiceFailureException {
        JsonObject config = parseArgs(args);
        validateConfiguration(config);
        log.debug("Got config: " + config.encodePrettily());
        VertxOptions options = new VertxOptions();
        Vertx vertx = Vertx.vertx(options);
        // main returns right after scheduling this. The command runs later on the Vert.x context.
        vertx.runOnContext(v -> {
            try {
                executeInVertxContext(vertx, config);
            } catch (ServiceFailureException e) {
                log.error("error during execution", e);
            }
        });
        log.debug("exiting main with 0 return code");
    }

    private static void executeInVertxContext(Vertx vertx, JsonObject config) throws ServiceFailureException {
        MetricsClient metricsClient = new MetricsClient(vertx, config);
        Future<Void> runFuture = metricsClient.run();
        // Called on success or failure alike. It stops the metrics service and closes Vert.x,
        // which ends a one-shot run.
        runFuture.setHandler(ar -> {
            try {
                metricsClient.close(Future.future());
                vertx.close();
            } catch (Exception e) {
                log.error("error when shutting down", e);
            }
        });
    }
}
