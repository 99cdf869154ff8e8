package stubs;

/**
 * Starts every stand-in of stubs/ on the ports application.yml names: by main() for the start command (with
 * MongoDB on 27017), by start() for the tests.
 */
public class StandIns {

    public static final PlatformStandIn PLATFORM = new PlatformStandIn();
    public static final WebStandIn WEB = new WebStandIn();
    public static final BotStandIn BOT = new BotStandIn();
    public static final BrandApiStandIn BRAND = new BrandApiStandIn();
    public static final SmsStandIn SMS = new SmsStandIn();
    public static final KdniaoStandIn KDNIAO = new KdniaoStandIn();
    public static final PushStandIn PUSH = new PushStandIn();

    public static void main(String[] args) throws Exception {
        new MongoStandIn().start("127.0.0.1", 27017);
        start();
        System.out.println("stand-ins started");
        Thread.currentThread().join();
    }

    public static void start() throws Exception {
        PLATFORM.start();
        WEB.start(18120);
        BOT.start(8080, 8081);
        BRAND.start(18121);
        SMS.start(18122);
        KDNIAO.start(18123);
        PUSH.start(18124);
    }
}
