package io.milerix.cloud.metrics.model.common;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;

/**
 * The whole days from startDate to stopDate (yyyy-MM-dd, UTC), both included: start is the first
 * instant inside the range, end the first one after it.
 */
public class TimeRange {
    private final Instant start;
    private final Instant end;

    public TimeRange(String startDate, String stopDate) {
        this.start = LocalDate.parse(startDate).atStartOfDay(ZoneOffset.UTC).toInstant();
        this.end = LocalDate.parse(stopDate).plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant();
    }

    public Instant getStart() {
        return start;
    }

    public Instant getEnd() {
        return end;
    }
}
