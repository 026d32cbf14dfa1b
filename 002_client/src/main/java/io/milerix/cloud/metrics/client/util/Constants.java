/*
 * Shared string keys for command-line options and config entries, plus command names, the metric
 * name and report-encryption settings. The MONGO and INTERNAL_MONGO groups hold identical key
 * strings, so they name the same fields.
 */
package io.milerix.cloud.metrics.client.util;

public class Constants {

    public final static String CLI_CMD_KEY = "cmd";
    public final static String REPORT_CMD = "report";
    public final static String PRODUCE_CMD = "produce";
    public final static String CLEAR_CMD = "clear";

    public final static String OUTPUT_CSV_FILE_KEY = "report-file";
    public final static String OUTPUT_CSV_FILE_ENCRYPT_KEY = "encrypt-report";
    public final static String OUTPUT_CSV_OVERWRITE = "overwrite-report-file";
    public final static String CSV_LOG_FILE_WRITE_HEADER_KEY = "write-csv-header";

    public final static String CONFIG_FILE_KEY = "conf";
    public final static String DAEMON_MODE_KEY = "daemon";
    public final static String DAEMON_MODE_INTVL_KEY = "poll-intvl-mins";
    /**
     * Used as the config key for the cluster id and also as the dimension name on the produced
     * metric.
     */
    public final static String AWS_EMR_CLUSTER_ID = "emr-cluster-id";

    public final static String START_DATE_KEY = "start-date";
    public final static String STOP_DATE_KEY = "stop-date";
    public final static String REPORT_TIMEZONE = "report-timezone";

    public final static String AUTO_CONFIG_KEY = "auto-config";

    /**
     * Read by the core count producer with a default of false; when true, a reading that matches
     * the previous one is returned as null.
     */
    public final static String RECORD_CHANGES_ONLY_KEY = "record-change-only";

    // Encryption key for the reports generated
    public final static byte[] ENC_KEY = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    public final static String ENC_PADDING_CHARACTER = "{";
    public final static int ENC_BLOCK_SIZE = 32;

    /**
     * Serves both as the name on produced metrics and as the key for the producer registry.
     */
    public final static String AWS_CORE_COUNT_METRIC = "aws-core-count";

    public final static String MONGO_HOSTNAME_KEY = "host";
    public final static String MONGO_HOSTPORT_KEY = "port";
    public final static String MONGO_USERNAME_KEY = "username";
    public final static String MONGO_PASSWORD_KEY = "password";
    public final static String MONGO_DATABASE_KEY = "db_name";

    public final static String INTERNAL_MONGO_HOSTNAME_KEY = "host";
    public final static String INTERNAL_MONGO_HOSTPORT_KEY = "port";
    public final static String INTERNAL_MONGO_USERNAME_KEY = "username";
    public final static String INTERNAL_MONGO_PASSWORD_KEY = "password";
    public final static String INTERNAL_MONGO_DATABASE_KEY = "db_name";

    public final static String HELP_KEY = "help";
}
