package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

/**
 * Stand-in for the game server (msite.gs.server.example:5310, fallbacks server.example:5310/5320).
 * It is NOT the real game server: it only lets the client's code run. Accounts and sessions live in memory,
 * and every request is answered from what the request says.
 *
 * Wire format, as the client implements it (SocketClient, NetworkConnection, GameClient.sendFields, Packet.dispatch):
 * - handshake: the client writes "0010100000"; the server answers 8 bytes, and bytes 4..7 become the header
 *   that the client repeats in every frame.
 * - client frame: [1][length:2, whole frame][header:4][seq:2][payload]. payload = optional type (3 bytes), then
 *   (0x7F field)*. GameClient sends every request without a type, except heartbeat {18,1,1} and chat {6,1,14},
 *   so requests are told apart by the number and shape of their fields and by the session state (see rules).
 * - server frame: [length:2, whole frame][0 0][type:3][0x7F][field (0x7F field)*]. Numbers are ASCII decimal;
 *   text is UTF-8, escaped like UiUtils.escapeString; sub-fields are joined with '}'.
 *   Type 0 is the generic result: [style0, style1, style2, "", confirm, message, itemtype], where the style
 *   names the request answered.
 */
public final class GameServer {
    public static final int[] DEFAULT_PORTS = {5310, 5320};
    static final String GAME_ID = "1016";
    static final int MAIL_CAPACITY = 50;

    /** One user. Public fields, so that tests can set coins, level and the rest. */
    public static final class Account {
        public final long uid;
        public volatile String phone, password, nickname;
        public volatile long coins;
        public volatile int level, exp, gender = 1, avatar = 1, vip;
        /** 我的地盤 (ProfileService): photo key ("b11" = built-in), spectators allowed (setting 17), the pet. */
        public volatile String photoKey = "b11";
        public volatile int spectate = 1;
        public final ProfileService.Pet pet = new ProfileService.Pet();
        volatile Session session;

        Account(long uid, String phone, String password, String nickname, long coins, int level) {
            this.uid = uid;
            this.phone = phone;
            this.password = password;
            this.nickname = nickname;
            this.coins = coins;
            this.level = level;
        }

        public String toString() {
            return "Account[uid=" + uid + ", phone=" + phone + ", nickname=" + nickname + ", coins=" + coins
                    + ", level=" + level + "]";
        }
    }

    /** One logged request (in = from a client) or reply. kind: a request kind, or "0x020102" for a reply type. */
    public record Entry(boolean in, String kind, long uid, List<String> fields) {
        public String toString() {
            return (in ? "<- " : "-> ") + kind + " uid=" + uid + " " + fields;
        }
    }

    /** One parsed client request. type is null when the payload had none. */
    record Req(Session s, byte[] type, byte[][] f) {
        int n() { return f.length; }
        String str(int i) { return new String(f[i], StandardCharsets.UTF_8); }
        boolean is(int i, String v) { return i < f.length && str(i).equals(v); }
        boolean typed(int a, int b, int c) { return type != null && type[0] == a && type[1] == b && type[2] == c; }
        boolean untyped(int count) { return type == null && f.length == count; }
        long uid() { Account a = s.account; return a == null ? -1 : a.uid; }
    }

    @FunctionalInterface
    interface Handler { void handle(Req r) throws IOException; }

    /** The dispatch table: the first rule whose shape matches names the request and handles it. */
    record Rule(String kind, Predicate<Req> shape, Handler handler) {}

    private final List<Rule> rules = new java.util.concurrent.CopyOnWriteArrayList<>(List.of(
            new Rule("heartbeat", r -> r.typed(18, 1, 1), r -> { }),
            // sendLogin: acct, pwd, mode, sp, op, 1016, 2, 1016111, "2.5.3", "", "1", "0", 3
            new Rule("login", r -> r.untyped(13) && r.is(5, GAME_ID) && r.is(7, "1016111") && r.is(8, "2.5.3"),
                    this::login),
            // sendRegister: 1, 0, pwd, nick?, phone?, 2, "", 0, 0, 2, op, sp, token, phone, 2
            new Rule("register", r -> r.untyped(15), this::register),
            // sendPing(): uid, "1"
            new Rule("logout", r -> r.untyped(2) && r.s.account != null && r.is(0, "" + r.uid()) && r.is(1, "1"),
                    this::logout),
            // sendItemTrade(id, kind, x): id, kind, x, "0"
            new Rule("profile", r -> r.untyped(4) && r.is(1, "0") && r.is(2, "0") && r.is(3, "0"), this::profile),
            new Rule("balance", r -> r.untyped(4) && r.is(1, "4") && r.is(2, "0") && r.is(3, "0"), this::balance)));

    /** Run after a successful login's 0x020102, in order (a feature's messages that the server sends unasked). */
    final List<Handler> afterLogin = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * The item price table: item id -> {kind, price, name}. Each feature service puts its items when it installs.
     * 0x110204 replaces the client's whole table (ItemCatalog.valueMap), so send it only through sendPrices.
     */
    final Map<Integer, Object[]> prices = new java.util.concurrent.ConcurrentSkipListMap<>();

    /** Sends the whole price table: 0x110204 n, then n x "item}kind}price}name". */
    void sendPrices(Session s) throws IOException {
        List<String> f = new ArrayList<>();
        f.add("" + prices.size());
        for (Map.Entry<Integer, Object[]> e : prices.entrySet())
            f.add(sub(e.getKey(), e.getValue()[0], e.getValue()[1], esc((String) e.getValue()[2])));
        s.send(0x110204, f.toArray(new String[0]));
    }

    /** The price of an item from the table, or -1. */
    long price(int item) {
        Object[] p = prices.get(item);
        return p == null ? -1 : ((Number) p[1]).longValue();
    }

    /** Adds a rule ahead of the ones above: the features of later issues install theirs this way. */
    void addRule(String kind, Predicate<Req> shape, Handler handler) {
        rules.add(0, new Rule(kind, shape, handler));
    }

    private final List<ServerSocket> listeners = new ArrayList<>();
    private final Map<Long, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> refusals = new ConcurrentHashMap<>();
    private final List<Session> sessions = new ArrayList<>();
    private final List<Entry> log = new ArrayList<>();
    private final Map<String, Integer> cursors = new HashMap<>();
    private final AtomicLong nextUid = new AtomicLong(1000001); // 7 digits: the card form takes a 蛙號 of 7 at most
    private final AtomicInteger nextSession = new AtomicInteger(1);
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "GameServer-keepalive");
        t.setDaemon(true);
        return t;
    });
    private volatile long keepAliveMillis = 30000;
    private volatile boolean running = true;

    private GameServer() { }

    /** Listens on 127.0.0.1 at the given ports (default 5310 and 5320) and returns the running server. */
    public static GameServer start(int... ports) throws IOException {
        GameServer gs = new GameServer();
        // feature services: each installs its rules (one line each)
        RechargeService.install(gs);
        ProfileService.install(gs);
        MailService.install(gs);
        FriendService.install(gs);
        TableService.install(gs);
        TableExtrasService.install(gs);
        BettingService.install(gs);
        for (int port : ports.length == 0 ? DEFAULT_PORTS : ports) {
            ServerSocket ss = new ServerSocket();
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            gs.listeners.add(ss);
            Thread t = new Thread(() -> gs.accept(ss), "GameServer-" + port);
            t.setDaemon(true);
            t.start();
        }
        return gs;
    }

    public void stop() {
        running = false;
        for (ServerSocket ss : listeners) {
            try { ss.close(); } catch (IOException ignored) { }
        }
        for (Session s : sessions()) s.close();
        timer.shutdownNow();
    }

    // ---------------------------------------------------------------- accounts and test controls

    /** Adds an account and returns it; its uid (蛙號) is the next free number. */
    public Account addAccount(String phone, String password, String nickname, long coins, int level) {
        Account a = new Account(nextUid.getAndIncrement(), phone == null ? "" : phone, password, nickname, coins, level);
        accounts.put(a.uid, a);
        return a;
    }

    /** The account with this phone number or uid, or null. */
    public Account account(String phoneOrUid) {
        if (phoneOrUid == null || phoneOrUid.isEmpty()) return null;
        for (Account a : accounts.values()) {
            if (phoneOrUid.equals(a.phone) || phoneOrUid.equals("" + a.uid)) return a;
        }
        return null;
    }

    public Account account(long uid) { return accounts.get(uid); }

    public List<Account> accounts() { return new ArrayList<>(accounts.values()); }

    /** Logins with this phone number (or uid) get a type-0 (2,1,1) refusal carrying message; null lifts it. */
    public void refuseLogin(String phone, String message) {
        if (message == null) refusals.remove(phone); else refusals.put(phone, message);
    }

    /** True while the user has a logged-in connection. */
    public boolean isOnline(long uid) { return session(uid) != null; }

    /** Sends 0x020102 sub 2: the client stores url as homeUrl and offers to open it. */
    public boolean kick(long uid, String url, String message) {
        return push(uid, 0x020102, "2", esc(url), esc(message));
    }

    /** Sends the type-0 result (0,0,127): the client stores address (host:port) as its server address. */
    public boolean redirect(long uid, int recordVersion, String address) {
        return push(uid, 0, "0", "0", "127", "", "" + recordVersion, esc(address), "0");
    }

    /** Closes the user's socket, as a lost connection. */
    public boolean dropConnection(long uid) {
        Session s = session(uid);
        if (s == null) return false;
        s.close();
        return true;
    }

    /** A silent session gets no keep-alive messages (a table that went quiet). */
    public boolean setSilent(long uid, boolean silent) {
        Session s = session(uid);
        if (s == null) return false;
        s.silent = silent;
        return true;
    }

    /** Interval of the keep-alive message for sessions opened from now on; 0 turns it off. */
    public void setKeepAlive(long millis) { keepAliveMillis = millis; }

    /** Sends one message of any type to the user. Text fields must be passed through esc() by the caller. */
    public boolean push(long uid, int type, String... fields) {
        Session s = session(uid);
        if (s == null) return false;
        try {
            s.send(type, fields);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Snapshot of every request received and reply sent, oldest first. */
    public List<Entry> log() {
        synchronized (log) { return new ArrayList<>(log); }
    }

    /**
     * Waits for the next entry of this kind ("login", "logout", "0x020104", ...) that no earlier waitFor of the
     * same kind returned, so successive calls read successive entries. Returns null on timeout.
     */
    public Entry waitFor(String kind, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (log) {
            while (true) {
                for (int i = cursors.getOrDefault(kind, 0); i < log.size(); i++) {
                    if (log.get(i).kind.equals(kind)) {
                        cursors.put(kind, i + 1);
                        return log.get(i);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                log.wait(left);
            }
        }
    }

    // ---------------------------------------------------------------- request handlers (one per kind)

    private void login(Req r) throws IOException {
        String acct = r.str(0), pwd = r.str(1);
        int mode = Integer.parseInt(r.str(2));
        Account a = account(acct);
        String refusal = refusals.get(acct);
        if (refusal == null && a != null) refusal = refusals.getOrDefault(a.phone, refusals.get("" + a.uid));
        if (refusal != null) {
            result(r.s, 2, 1, 1, 1, refusal, -1);
        } else if (a == null && mode == 8 && !acct.isEmpty()) {
            result(r.s, 2, 1, 1, 1, "", -3); // unknown number: the client registers it
        } else if (a == null) {
            result(r.s, 2, 1, 1, 1, "帳號不存在", -1);
        } else if (mode != 8 && !pwd.equals(a.password)) {
            result(r.s, 2, 1, 1, 1, "密碼錯誤", -1);
        } else {
            Session old = a.session;
            if (old != null && old != r.s) old.close();
            a.session = r.s;
            r.s.account = a;
            r.s.loginAt = System.currentTimeMillis();
            r.s.coinsAtLogin = a.coins;
            r.s.expAtLogin = a.exp;
            // Packet 0x020102: sub, -, -, uid, nickname, gender(setting 3), vip(setting 28), -, -
            r.s.send(0x020102, "1", "", "", "" + a.uid, esc(a.nickname), "" + a.gender, "" + a.vip, "0", "0");
            for (Handler h : afterLogin) h.handle(r);
        }
    }

    private void register(Req r) throws IOException {
        String pwd = r.str(2), nick = r.str(3);
        String phone = r.str(13).isEmpty() ? r.str(4) : r.str(13);
        if (!phone.isEmpty() && account(phone) != null) {
            result(r.s, 1, 1, 5, 1, "", 0);
            return;
        }
        Account a = addAccount(phone, pwd, "", 1000, 1);
        a.nickname = nick.isEmpty() ? "" + a.uid : nick;
        result(r.s, 1, 1, 5, 0, "", 0);
    }

    private void logout(Req r) throws IOException {
        Account a = r.s.account;
        long minutes = (System.currentTimeMillis() - r.s.loginAt) / 60000;
        // Packet 0x020104 reads 2..8 (GameClient.buildStatusText); which number is which is not settled by the code
        r.s.send(0x020104, "" + a.uid, "0", "" + (a.coins - r.s.coinsAtLogin), "" + (a.exp - r.s.expAtLogin), "0",
                "" + r.s.games, "0", "" + minutes, "0");
        a.session = null;
        r.s.account = null;
    }

    private void profile(Req r) throws IOException {
        Account a = accounts.get(Long.parseLong(r.str(0)));
        if (a == null) return;
        if (a == r.s().account) ProfileService.networkDelay(); // the own profile: see there
        String[] f = new String[36];
        Arrays.fill(f, "0");
        f[0] = "" + a.uid;
        f[3] = esc(a.nickname);
        f[4] = "" + a.gender;     // setting 3; PetScreen shows 1 as 男
        f[5] = "" + a.avatar;     // setting 4; > 11 makes the client fetch the image
        f[6] = "";                // setting 29
        f[7] = "" + a.vip;        // setting 28
        f[8] = "" + a.level;      // setting 15
        f[9] = "" + a.exp;        // PetScreen: level[exp/next]
        f[10] = "" + (a.level * 100);
        f[12] = "" + a.coins;     // setting 21 (蛙幣)
        f[19] = "1";              // setting 17, spectators allowed
        f[21] = f[22] = f[23] = f[26] = f[34] = "";
        f[27] = "" + a.exp;       // setting 47
        ProfileService.fill(a, f);
        r.s.send(0x010102, f);
    }

    private void balance(Req r) throws IOException {
        Account a = accounts.get(Long.parseLong(r.str(0)));
        if (a == null) return;
        r.s.send(0x010108, "" + a.uid, "4", "1", "", "" + a.coins); // Packet 0x010108 kind 4: ok != 0 sets coins
    }

    /** Sends the type-0 result: style names the request answered. */
    static void result(Session s, int s0, int s1, int s2, int confirm, String message, int itemtype)
            throws IOException {
        s.send(0, "" + s0, "" + s1, "" + s2, "", "" + confirm, esc(message), "" + itemtype);
    }

    // ---------------------------------------------------------------- encoding helpers

    /** Escapes text like UiUtils.escapeString: '%', '}', 0x7F and control characters become %XX. */
    public static String esc(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '%' || c == '}' || c == 127 || c < 32) sb.append(String.format("%%%02X", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    /** Joins values into one field of '}'-separated sub-fields. */
    public static String sub(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) sb.append(i > 0 ? "}" : "").append(parts[i]);
        return sb.toString();
    }

    /** Shows a field for the log: text as is, other bytes (tiles) as \xNN. */
    private static String show(byte[] b) {
        String s = new String(b, StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) sb.append(c < 32 || c == 127 ? String.format("\\x%02X", (int) c) : "" + c);
        return sb.toString();
    }

    private static byte[][] split(byte[] p, int from) {
        List<byte[]> out = new ArrayList<>();
        int start = from;
        for (int i = from; i <= p.length; i++) {
            if (i == p.length || p[i] == 127) {
                byte[] f = new byte[i - start];
                System.arraycopy(p, start, f, 0, f.length);
                out.add(f);
                start = i + 1;
            }
        }
        return out.toArray(new byte[0][]);
    }

    // ---------------------------------------------------------------- connections

    private void accept(ServerSocket ss) {
        while (running) {
            try {
                Socket sock = ss.accept();
                Session s = new Session(sock, ss.getLocalPort());
                synchronized (sessions) { sessions.add(s); }
                Thread t = new Thread(s, "GameServer-session-" + s.id);
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) e.printStackTrace();
            }
        }
    }

    private List<Session> sessions() {
        synchronized (sessions) { return new ArrayList<>(sessions); }
    }

    private Session session(long uid) {
        Account a = accounts.get(uid);
        return a == null ? null : a.session;
    }

    private void record(boolean in, String kind, long uid, List<String> fields) {
        synchronized (log) {
            log.add(new Entry(in, kind, uid, fields));
            log.notifyAll();
        }
    }

    private void handle(Session s, byte[] payload) throws IOException {
        byte[] type = null;
        byte[][] fields;
        if (payload.length == 0) {
            fields = new byte[0][];
        } else if (payload[0] == 127) {
            fields = split(payload, 1);
        } else {
            type = new byte[3];
            System.arraycopy(payload, 0, type, 0, Math.min(3, payload.length));
            fields = payload.length > 4 ? split(payload, 4) : new byte[0][];
        }
        Req r = new Req(s, type, fields);
        List<String> shown = new ArrayList<>();
        for (byte[] f : fields) shown.add(show(f));
        for (Rule rule : rules) {
            if (rule.shape.test(r)) {
                record(true, rule.kind, r.uid(), shown);
                try {
                    rule.handler.handle(r);
                } catch (RuntimeException e) {
                    System.err.println("GameServer: " + rule.kind + " failed on " + shown + ": " + e);
                }
                return;
            }
        }
        String kind = type == null ? "unknown" : String.format("unknown:%02X%02X%02X", type[0], type[1], type[2]);
        record(true, kind, r.uid(), shown);
        System.err.println("GameServer: no handler for " + kind + " " + shown);
    }

    /** One client connection: handshake, then frames until the socket closes. */
    final class Session implements Runnable {
        final int id = nextSession.getAndIncrement(), port;
        final Socket socket;
        final byte[] header = {(byte) 0x5A, (byte) (id >> 16), (byte) (id >> 8), (byte) id};
        volatile Account account;
        volatile boolean silent;
        long loginAt, coinsAtLogin;
        int expAtLogin, games;
        private OutputStream out;
        private ScheduledFuture<?> keepAlive;

        Session(Socket socket, int port) {
            this.socket = socket;
            this.port = port;
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                out = socket.getOutputStream();
                byte[] hello = new byte[10];
                in.readFully(hello);
                if (!"0010100000".equals(new String(hello, StandardCharsets.ISO_8859_1))) {
                    System.err.println("GameServer: bad handshake " + show(hello));
                    return;
                }
                synchronized (this) {
                    out.write(new byte[] {0, 8, 0, 0, header[0], header[1], header[2], header[3]});
                    out.flush();
                }
                long every = keepAliveMillis;
                if (every > 0) keepAlive = timer.scheduleAtFixedRate(this::keepAlive, every, every, TimeUnit.MILLISECONDS);
                while (true) {
                    int marker = in.read();
                    if (marker < 0) break;
                    int length = in.readUnsignedShort();
                    if (marker != 1 || length < 9) throw new IOException("bad frame: marker " + marker + " length " + length);
                    byte[] rest = new byte[length - 3];
                    in.readFully(rest);
                    for (int i = 0; i < 4; i++) {
                        if (rest[i] != header[i]) System.err.println("GameServer: frame header differs on session " + id);
                    }
                    byte[] payload = new byte[rest.length - 6];
                    System.arraycopy(rest, 6, payload, 0, payload.length);
                    handle(this, payload);
                }
            } catch (EOFException | java.net.SocketException e) {
                // the client went away
            } catch (IOException | RuntimeException e) {
                if (running) e.printStackTrace();
            } finally {
                close();
            }
        }

        /** The keep-alive message: type 0x120101 (the heartbeat's own type), which Packet.dispatch ignores. */
        private void keepAlive() {
            if (silent || account == null) return;
            try {
                send(0x120101);
            } catch (IOException e) {
                close();
            }
        }

        synchronized void send(int type, String... fields) throws IOException {
            if (out == null) throw new IOException("session closed");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int i = 0; i < fields.length; i++) {
                if (i > 0) body.write(127);
                body.writeBytes(fields[i].getBytes(StandardCharsets.UTF_8));
            }
            int length = 8 + body.size();
            byte[] frame = new byte[length];
            frame[0] = (byte) (length >> 8);
            frame[1] = (byte) length;
            frame[4] = (byte) (type >> 16);
            frame[5] = (byte) (type >> 8);
            frame[6] = (byte) type;
            frame[7] = 127;
            System.arraycopy(body.toByteArray(), 0, frame, 8, body.size());
            out.write(frame);
            out.flush();
            if (type != 0x120101) record(false, String.format("0x%06X", type), account == null ? -1 : account.uid,
                    List.of(fields));
        }

        void close() {
            synchronized (this) {
                if (out == null && socket.isClosed()) return;
                out = null;
            }
            if (keepAlive != null) keepAlive.cancel(false);
            Account a = account;
            if (a != null && a.session == this) a.session = null;
            try { socket.close(); } catch (IOException ignored) { }
            synchronized (sessions) { sessions.remove(this); }
            record(false, "closed", a == null ? -1 : a.uid, List.of("session " + id, "port " + port));
        }
    }
}
