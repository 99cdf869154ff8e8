package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stand-in for MongoDB: mongo-java-server, in memory, on the given port (0 = a free one).
 */
public class MongoStandIn {

    private final MongoServer server = new MongoServer(new MemoryBackend());

    /** Starts the server and returns the port it listens on. */
    public int start(String host, int port) {
        server.bind(host, port);
        return server.getLocalAddress().getPort();
    }
}
