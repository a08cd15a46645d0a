package stubs;

/**
 * Starts every stand-in on this machine: the game server (GameServer), the carrier's phone-number page (CarrierPage),
 * the vendor's subscription and billing server (VendorServer) and the operator's subscribe endpoint (OperatorEndpoint).
 * The client reaches them by their names through stubs/hosts.
 */
public class Stubs {
    private static boolean started;
    /** The running game-server stand-in, for tests' own calls. */
    public static GameServer game;

    public static synchronized void start() throws Exception {
        if (started) return;
        game = GameServer.start();
        new CarrierPage().listen(80);
        new VendorServer().listen(9566);
        new OperatorEndpoint().listen(8088);
        started = true;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-ins running: game server :5310/:5320, carrier :80, vendor :9566, operator :8088");
        Thread.currentThread().join();
    }
}
