/*
 * Produces the aws-core-count metric for one EMR cluster. getMetric reads the cluster id from the
 * config, asks EMR for the ids of the cluster's running CORE and TASK instances, asks EC2 to
 * describe those instances and sums their virtual CPUs into the metric value. Both AWS clients
 * come from the SDK's default builders, so region and credentials follow the SDK's default lookup.
 * The previous reading is kept in lastKnownValue, which lets the record-changes-only option
 * suppress unchanged readings across calls.
 */
package io.milerix.cloud.metrics.client.producers;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduce;
import com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduceClientBuilder;
import com.amazonaws.services.elasticmapreduce.model.InstanceGroupType;
import com.amazonaws.services.elasticmapreduce.model.InstanceState;
import com.amazonaws.services.elasticmapreduce.model.ListInstancesRequest;
import com.amazonaws.services.elasticmapreduce.model.ListInstancesResult;
import com.google.common.collect.Lists;

import io.milerix.cloud.metrics.client.util.Constants;
import io.milerix.cloud.metrics.model.exception.ConfigurationException;
import io.milerix.cloud.metrics.model.metric.Dimension;
import io.milerix.cloud.metrics.model.metric.Metric;
import io.vertx.core.json.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AWSCoreCountProducer extends MetricProducer {

    public static final String PRODUCER_NAME = "AWS Core Count Producer";

    /**
     * Previous reading, overwritten on every getMetric call that gets past the AWS queries,
     * whether or not the change-only option is set; it is null until then, so the first reading is
     * always returned.
     */
    Metric lastKnownValue;

    @Override
    public String getProducerName() {
        return PRODUCER_NAME;
    }

    @Override
    public Metric getMetric(JsonObject config) throws ConfigurationException {
        // A key that is present with a null value is rejected as well as a missing key, because
        // getString then returns null.
        if (!config.containsKey(Constants.AWS_EMR_CLUSTER_ID) || config.getString(Constants.AWS_EMR_CLUSTER_ID) == null)
            throw new ConfigurationException("cluster id not defined for AWSCoreCount Metric");

        String clusterId = config.getString(Constants.AWS_EMR_CLUSTER_ID);
        log.debug("Initializing AWSCoreCountProducer with clusterId" + clusterId);

        List<Dimension> dimensions = new ArrayList<>();
        dimensions.add(new Dimension("environment", "aws-emr"));
        dimensions.add(new Dimension(Constants.AWS_EMR_CLUSTER_ID, clusterId));
        // The AWS calls run here, before the change check, so every call queries EMR and EC2 even
        // when the reading is later discarded.
        Metric current = new Metric(Constants.AWS_CORE_COUNT_METRIC, Instant.now(), dimensions, Double.valueOf(getCoresForEMRCluster(clusterId)));
        Metric ret = current;

        // With record-change-only set to true, a reading equal to the previous one under
        // equalsIgnoreTime makes the method return null, so callers must accept a null metric.
        if (config.getBoolean(Constants.RECORD_CHANGES_ONLY_KEY, false) && lastKnownValue != null) {
            if (lastKnownValue.equalsIgnoreTime(current)) {
                log.info("Not saving this measurement since value not changed since last measurement");
                ret = null;
            } else {
                log.info("Saving measurement since value modified since last time");
            }
        }
        lastKnownValue = current;
        return ret;
    }

    private static int getCoresForEMRCluster(String clusterId) {
        List<String> workerInstanceIds = getWorkers(clusterId);
        int coreCount = getTotalCoreCountForInstances(workerInstanceIds);
        log.debug("Got clusterId: " + clusterId);
        log.debug("Got workers(CORE + TASK): " + workerInstanceIds);
        log.debug("Got total cores: " + coreCount);
        return coreCount;
    }

    /**
     * Counts virtual CPUs as core count times threads per core for each described instance, summed
     * within each reservation and then across reservations; for example three instances with 4
     * cores and 2 threads per core give 3 × 8 = 24.
     */
    private static int getTotalCoreCountForInstances(final List<String> workerInstanceIds) {
        AmazonEC2 client = AmazonEC2ClientBuilder.defaultClient();
        final DescribeInstancesRequest request = new DescribeInstancesRequest();
        request.setInstanceIds(workerInstanceIds);
        final DescribeInstancesResult result = client.describeInstances(request);
        return result.getReservations().stream()
                .map(r -> r.getInstances().stream()
                        .map(i -> i.getCpuOptions().getCoreCount() * i.getCpuOptions().getThreadsPerCore())
                        .reduce(0, (a,b) -> a+b))
                .reduce(0, (a,b) -> a+b);
    }

    private static List<String> getWorkers(final String clusterId) {
        AmazonElasticMapReduce client = AmazonElasticMapReduceClientBuilder.defaultClient();
        ListInstancesRequest request = new ListInstancesRequest();
        request.setClusterId(clusterId);
        // Only CORE and TASK groups are listed, so master nodes are left out, and only RUNNING
        // instances are listed, so nodes that are starting or terminating add no cores.
        request.setInstanceGroupTypes(Lists.newArrayList(InstanceGroupType.CORE.toString(), InstanceGroupType.TASK.toString() ));
        request.setInstanceStates(Lists.newArrayList(InstanceState.RUNNING.toString()));
        ListInstancesResult result = client.listInstances(request);
        return result.getInstances().stream().map(com.amazonaws.services.elasticmapreduce.model.Instance::getEc2InstanceId).collect(Collectors.toList());
    }
}
