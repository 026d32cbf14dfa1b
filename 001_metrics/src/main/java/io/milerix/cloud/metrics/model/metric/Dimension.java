package io.milerix.cloud.metrics.model.metric;

/**
 * One name and value that qualifies a metric, such as the cluster it was measured on.
 */
public class Dimension {
    private final String name;
    private final String value;

    public Dimension(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
