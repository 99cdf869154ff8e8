package stubs;

/**
 * Starts every stand-in of stubs/ for the start command, on the ports application.yml names.
 */
public class StandIns {

    public static void main(String[] args) throws Exception {
        new MongoStandIn().start("127.0.0.1", 27017);
        System.out.println("stand-ins started");
        Thread.currentThread().join();
    }
}
