package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stand-in for a MongoDB server: mongo-java-server with its in-memory backend, listening on
 * 127.0.0.1 at the port given as the first argument (default 27017) until the process is stopped.
 * What it stores lives only as long as the process.
 */
public class MongoServerStub
{

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        System.out.println("In-memory MongoDB stand-in listening on " + server.getConnectionString());
        Thread.currentThread().join();
    }
}
