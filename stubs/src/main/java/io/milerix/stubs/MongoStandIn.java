/*
 * Stand-in for a MongoDB server: de.bwaldvogel's mongo-java-server with its in-memory backend,
 * bound on the host and port given as arguments (localhost 27017 when none are given). It has no
 * authentication and keeps nothing after it stops.
 */
package io.milerix.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {

    public static void main(String[] args) {
        String host = args.length > 0 ? args[0] : "localhost";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 27017;
        new MongoServer(new MemoryBackend()).bind(host, port);
        System.out.println("MongoDB stand-in listening on " + host + ":" + port);
    }
}
