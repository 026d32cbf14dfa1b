/*
 * Writes metrics as CSV rows either to a named logger or to a report file. The Store write path
 * always takes the logger route, one info line per metric, and then completes the handler. The
 * report route rebuilds the whole file, with an optional header, as plain or encrypted bytes.
 */
package io.milerix.cloud.metrics.client.store;

import io.milerix.cloud.metrics.client.util.EncryptionHelper;
import io.milerix.cloud.metrics.model.exception.EncryptionException;
import io.milerix.cloud.metrics.model.metric.Metric;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Slf4j
public class CSVLogStore extends Store {

    private String logFileName;
    private Boolean shouldWriteHeader;
    private Boolean shouldEncrypt;
    private Logger csvLogger;

    public CSVLogStore(String logFileName, Boolean shouldWriteHeader, Boolean shouldEncrypt) {
        this.logFileName = logFileName;
        this.shouldWriteHeader = shouldWriteHeader;
        this.shouldEncrypt = shouldEncrypt;
        // Rows go to this fixed logger name rather than the class logger, so where they land
        // depends on the logging configuration for that name.
        this.csvLogger = LoggerFactory.getLogger("io.milerix.metrics-logger");
    }

    @Override
    public void write(List<Metric> metrics, Handler<AsyncResult<Void>> resultHandler) throws IOException {
        // The handler runs only when complete is called after the synchronous write; if the write
        // throws, the handler is never invoked and the caller sees the IOException instead.
        Future<Void> writeFuture = Future.<Void>future().setHandler(resultHandler);
        write(metrics, false);
        writeFuture.complete();
    }

    public void write(List<Metric> metrics, Boolean isReport) throws IOException {
       if (isReport)
           writeUserFriendly(metrics);
       else
           writeLog(metrics);
    }

    private void writeLog(List<Metric> metrics) {
        for (Metric metric: metrics)
            csvLogger.info(metric.toCSVString());
    }

    private void writeUserFriendly(List<Metric> metrics) throws IOException {
        log.info("Writing metrics to file");
        File logFile = new File(logFileName);
        StringBuilder sb = new StringBuilder();
        // Opening without append truncates the file, so each report replaces the previous one; for
        // example two metrics with the header enabled yield three lines, each ending in the line
        // separator.
        try (FileOutputStream fos = new FileOutputStream(logFile)) {
            if (shouldWriteHeader) {
                log.debug("writing header to file");
                sb.append(Metric.getCSVHeader() + System.lineSeparator());
            }
            for (Metric metric: metrics)
                sb.append(metric.toCSVString() + System.lineSeparator());

            if (shouldEncrypt)
                fos.write(EncryptionHelper.encryptData(sb.toString()));
            else
                fos.write(sb.toString().getBytes());
        } catch (IOException | EncryptionException e) {
            log.error("Error while trying to write to csv log");
            throw new IOException(e);
        }
    }
}
