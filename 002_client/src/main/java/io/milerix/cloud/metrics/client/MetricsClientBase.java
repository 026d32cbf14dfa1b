/*
 * Holds the state and asynchronous operations shared by metrics clients: a metrics service built
 * in-process from the config, a service-backed store and a CSV log store. Saving writes either
 * only to the CSV file, for reports, or to the CSV file and then the service, for produced
 * metrics. Fetch and clear build a query from a name, a JSON dimension filter and the optional
 * configured date range.
 */
package io.milerix.cloud.metrics.client;

import io.milerix.cloud.metrics.MetricsService;
import io.milerix.cloud.metrics.MetricsServiceImpl;
import io.milerix.cloud.metrics.client.producers.MetricProducerManager;
import io.milerix.cloud.metrics.client.store.CSVLogStore;
import io.milerix.cloud.metrics.client.store.MetricsServiceStore;
import io.milerix.cloud.metrics.model.common.TimeRange;
import io.milerix.cloud.metrics.model.exception.ConfigurationException;
import io.milerix.cloud.metrics.model.exception.MetricValueException;
import io.milerix.cloud.metrics.model.exception.ReportGenerationExcpetion;
import io.milerix.cloud.metrics.model.exception.ServiceFailureException;
import io.milerix.cloud.metrics.model.metric.Metric;
import io.milerix.cloud.metrics.model.request.DimensionFilter;
import io.milerix.cloud.metrics.model.request.MetricsQuery;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Base common props and methods for metric clients.
 */
@Slf4j
public class MetricsClientBase {

    MetricsService metricsService;
    MetricsServiceStore metricsServiceStore;
    CSVLogStore csvLogStore;
    Vertx vertx;
    JsonObject config;
    private final String endDate;
    private final String startDate;

    MetricsClientBase(Vertx vertx, JsonObject config) throws ServiceFailureException {
        this.vertx = vertx;
        this.config = config;
        try {
            log.debug("Falling back to standalone mode");
            metricsService = new MetricsServiceImpl(vertx, config);
            // The init result goes to a fresh future that nothing reads, so construction does not
            // wait for initialisation or see it fail.
            metricsService.init(Future.<Void>future().completer());
            metricsServiceStore = new MetricsServiceStore(metricsService);
            csvLogStore = new CSVLogStore(config.getString("report-file"),
                    config.getBoolean("write-csv-header", true), config.getBoolean("encrypt-report", false));
            // Dates are kept only when both are present; otherwise both stay null and queries
            // carry no time range.
            if(config.containsKey("start-date") && config.containsKey("stop-date")){
                startDate = config.getString("start-date");
                endDate = config.getString("stop-date");
            }else{
                endDate = null;
                startDate = null;
            }
        } catch (Exception e) {
            // Any setup failure, including CSV store creation, is wrapped so callers handle a
            // single exception type.
            throw new ServiceFailureException(e);
        }
    }

    void close(Future<Void> future) throws Exception{
        metricsService.stop(future);
    }

    /**
     * Collects one metric from each available producer. Producers that return null or throw
     * ConfigurationException or MetricValueException are logged and skipped, so the list may be
     * shorter or empty.
     */
    List<Metric> produceMetrics(JsonObject config) {
        MetricProducerManager producerManager = new MetricProducerManager();
        List<Metric> metrics = new ArrayList<>();
        producerManager.getAvailableProducers().forEach(p -> {
            try {
                Metric metric = p.getMetric(config);
                if (metric != null) {
                    metrics.add(metric);
                }else{
                    log.warn("got null metric from producer " + p.getProducerName());
                }
            } catch (ConfigurationException | MetricValueException e) {
                log.error("Error while trying to get metric", e);
            }
        });
        return metrics;
    }


    /**
     * A null or empty list yields an already failed future and writes nothing. For reports the
     * file is written synchronously and the future completes at once. Otherwise the file is
     * written first and the future completes when the service write reports its result.
     */
    Future<Void> saveMetrics(List<Metric> metrics, Boolean isReport) throws IOException {
        if(metrics == null || metrics.isEmpty()){
            return Future.failedFuture(new ReportGenerationExcpetion("Cannot save empty metrics list"));
        }
        Future<Void> saveFuture = Future.future();
        if(isReport){
            saveMetricsToFile(metrics, true);
            saveFuture.complete();
        }else{
            saveMetricsToFile(metrics, false);
            saveMetricsToService(metrics, saveFuture.completer());
        }
        return saveFuture;
    }

    void saveMetricsToFile(List<Metric> metrics, Boolean isReport) throws IOException {
        log.info("Creating report with " + metrics.size() + " records");
        csvLogStore.write(metrics, isReport);
    }

    void saveMetricsToService(List<Metric> metrics, Handler<AsyncResult<Void>> resultHandler) throws IOException {
        log.info("Writing " + metrics.size() + " records to metrics service");
        metricsServiceStore.write(metrics, resultHandler);
    }

    /**
     * The result goes to resultHandler as raw JSON objects, one per stored metric record.
     */
    void fetchMetrics(String name, String filter, Handler<AsyncResult<List<JsonObject>>> resultHandler) {
        DimensionFilter dimensionFilter = new DimensionFilter(filter);
        MetricsQuery query = new MetricsQuery(name, dimensionFilter,
                buildTimeRange());
        metricsService.getMetrics(query, resultHandler);
    }

    Future<Void> clearMetrics(String name, String filter) {
        Future<Void> clearFuture = Future.future();
        log.info("Clearing metrics records from metrics service");
        DimensionFilter dimensionFilter = new DimensionFilter(filter);
        MetricsQuery query = new MetricsQuery(name, dimensionFilter,
                buildTimeRange());
        metricsService.clearMetrics(query, clearFuture.completer());
        return clearFuture;
    }

    /**
     * Returns null unless both dates were configured.
     */
    private TimeRange buildTimeRange() {
        if(startDate != null && endDate != null){
            return new TimeRange(startDate, endDate);
        }else{
            return null;
        }
    }



}
