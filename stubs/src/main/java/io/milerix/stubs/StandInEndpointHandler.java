/*
 * Part of the AWS stand-in: listed in com/amazonaws/global/handlers/request.handler2s, so the SDK
 * runs it for every request when this jar is on the classpath. When the system property
 * stubs.aws.endpoint is set (http://127.0.0.1:PORT), it sends the request there over plain HTTP.
 */
package io.milerix.stubs;

import com.amazonaws.Request;
import com.amazonaws.handlers.RequestHandler2;

import java.net.URI;

public class StandInEndpointHandler extends RequestHandler2 {

    public static final String ENDPOINT_PROPERTY = "stubs.aws.endpoint";

    @Override
    public void beforeRequest(Request<?> request) {
        String endpoint = System.getProperty(ENDPOINT_PROPERTY);
        if (endpoint != null) {
            request.setEndpoint(URI.create(endpoint));
        }
    }
}
