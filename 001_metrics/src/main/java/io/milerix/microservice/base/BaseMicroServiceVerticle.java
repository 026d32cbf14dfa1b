/*
 * Manages a verticle's entries in Vert.x service discovery. start creates the discovery instance,
 * and publishEventBusService adds an event-bus record and remembers it once publishing succeeds.
 * stop unpublishes every remembered record and then closes discovery. A subclass must let start
 * run before it publishes, because discovery is null until then.
 */
package io.milerix.microservice.base;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.servicediscovery.Record;
import io.vertx.servicediscovery.ServiceDiscovery;
import io.vertx.servicediscovery.types.EventBusService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A verticle that publishes its services in service discovery and unpublishes them when it stops.
 */
public class BaseMicroServiceVerticle extends AbstractVerticle {

    protected ServiceDiscovery discovery;
    /**
     * A record is added only after its publish succeeds, so stop unpublishes only what was
     * actually registered.
     */
    private final List<Record> publishedRecords = new ArrayList<>();

    @Override
    public void start() {
        discovery = ServiceDiscovery.create(vertx);
    }

    /**
     * Publishes a record for the service that answers at address; the future fails when publishing
     * does.
     */
    protected Future<Void> publishEventBusService(String name, String address, Class<?> serviceClass) {
        Future<Void> future = Future.future();
        discovery.publish(EventBusService.createRecord(name, address, serviceClass), ar -> {
            if (ar.succeeded()) {
                publishedRecords.add(ar.result());
                future.complete();
            } else {
                future.fail(ar.cause());
            }
        });
        return future;
    }

    @Override
    public void stop(Future<Void> future) throws Exception {
        List<Future> unpublished = publishedRecords.stream().map(record -> {
            Future<Void> done = Future.future();
            discovery.unpublish(record.getRegistration(), done);
            return (Future) done;
        }).collect(Collectors.toList());
        // The handler runs whether or not each unpublish succeeded, so discovery is still closed
        // and stop still completes after a failure. With no records, the empty composite succeeds
        // at once.
        CompositeFuture.all(unpublished).setHandler(ar -> {
            discovery.close();
            future.complete();
        });
    }
}
