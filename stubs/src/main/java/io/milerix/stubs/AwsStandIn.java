/*
 * Stand-in for the three AWS calls the client makes: EMR ListInstances, EC2 DescribeInstances and
 * the EC2 instance metadata (token and user data). It answers over plain HTTP from a JSON data
 * file: {"userData": "...", "instances": [{"clusterId", "ec2InstanceId", "instanceGroupType",
 * "state", "coreCount", "threadsPerCore"}]}. StandInEndpointHandler points the SDK at it.
 * Usage: AwsStandIn DATA_FILE [PORT]
 */
package io.milerix.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AwsStandIn {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8000);
        System.out.println("AWS stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(File dataFile, int port) throws IOException {
        JsonNode data = MAPPER.readTree(dataFile);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, data);
            } catch (Exception e) {
                reply(exchange, 500, "text/plain", e.toString());
            }
        });
        server.start();
        return server;
    }

    /**
     * No request signature or credential is checked in this stub, whereas AWS rejects unsigned or
     * wrongly signed calls.
     */
    private static void answer(HttpExchange exchange, JsonNode data) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        // Any PUT to this path gets a fixed token here, while the real metadata service requires a
        // TTL header on this request.
        if ("PUT".equals(method) && path.equals("/latest/api/token")) {
            reply(exchange, 200, "text/plain", "stand-in-token");
        } else if ("GET".equals(method) && path.startsWith("/latest/user-data")) {
            reply(exchange, 200, "text/plain", data.path("userData").asText());
        } else if ("ElasticMapReduce.ListInstances".equals(target)) {
            reply(exchange, 200, "application/x-amz-json-1.1", listInstances(data, MAPPER.readTree(body)));
        } else if (body.contains("Action=DescribeInstances")) {
            reply(exchange, 200, "text/xml", describeInstances(data, body));
        } else {
            reply(exchange, 400, "text/plain", "not answered by the stand-in: " + method + " " + path);
        }
    }

    private static String listInstances(JsonNode data, JsonNode request) {
        ObjectNode result = MAPPER.createObjectNode();
        ArrayNode instances = result.putArray("Instances");
        for (JsonNode instance : data.path("instances")) {
            if (instance.path("clusterId").asText().equals(request.path("ClusterId").asText())
                    && contains(request.path("InstanceGroupTypes"), instance.path("instanceGroupType").asText())
                    && contains(request.path("InstanceStates"), instance.path("state").asText())) {
                // This stub returns only Ec2InstanceId and never pages, while EMR's ListInstances
                // returns fuller instance records and may page with a Marker.
                instances.addObject().put("Ec2InstanceId", instance.path("ec2InstanceId").asText());
            }
        }
        return result.toString();
    }

    /**
     * A filter the request leaves out matches everything.
     */
    private static boolean contains(JsonNode values, String value) {
        if (values.isMissingNode()) {
            return true;
        }
        for (JsonNode v : values) {
            if (v.asText().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static String describeInstances(JsonNode data, String form) {
        List<String> ids = new ArrayList<>();
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].startsWith("InstanceId.") && kv.length == 2) {
                ids.add(URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        StringBuilder xml = new StringBuilder("<DescribeInstancesResponse xmlns=\"http://ec2.amazonaws.com/doc/2016-11-15/\">"
                + "<requestId>stand-in</requestId><reservationSet><item><instancesSet>");
        for (JsonNode instance : data.path("instances")) {
            // Unknown ids are silently left out, while EC2 answers an unknown instance id with an
            // error. Here every match also shares one reservation.
            if (ids.contains(instance.path("ec2InstanceId").asText())) {
                xml.append("<item><instanceId>").append(instance.path("ec2InstanceId").asText())
                        .append("</instanceId><cpuOptions><coreCount>").append(instance.path("coreCount").asInt())
                        .append("</coreCount><threadsPerCore>").append(instance.path("threadsPerCore").asInt())
                        .append("</threadsPerCore></cpuOptions></item>");
            }
        }
        return xml.append("</instancesSet></item></reservationSet></DescribeInstancesResponse>").toString();
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
