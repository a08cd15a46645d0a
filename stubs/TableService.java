// Part of the game-server stand-in (stubs/GameServer.java), not the real server: the game hall, its zones and tables.
package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The game hall (zones), its tables and a hand of Hong Kong mahjong. A table seats the user and three opponents that
 * the stand-in plays (bots: they discard what they draw and win when a draw or the user's discard completes their
 * hand). All requests come without a type; the rules tell them apart by shape and by the user's table:
 * - [1016, uid, mode, pwd]: the zone list (0x060103);
 * - [1016, uid, zone, mode, pwd]: a speed match (mode 0) or super speed match (mode 3, pwd = 口令) in a zone: type-0
 *   (6,1,4), then a seat record 0x06010a per seat and the deal 0x0F0101 (confirm 2 when coins are short);
 * - [uid, 0, 1016, zone, ""]: speed match (允許速配 or the 15 s after 繼續): fills the user's table and deals; a
 *   challenge (a target instead of 0) is FriendService's rule, which opens the table here with challenge();
 * - [room, uid, tile]: a discard, answered by 0x0F0103; [room, uid, code, 1|0, tile, tiles]: a claim or a pass
 *   (0x0F0104; a win ends the hand with 0x0F0106);
 * - [1016, uid]: after a result "continue" (the next deal follows when the opponents continue); while waiting,
 *   leave the table: type-0 (6,1,9); [1016|0, uid, 1016]: leave the room, type-0 (6,1,2).
 * After a login it sends 0x020106 (the hub's 戰隊賽區 entry and 比賽排行 links) from its state.
 */
public final class TableService {
    /** A zone of the hall. type: 1 normal, 2 free/event (no challenge or super speed match; setting 44). */
    public static final class Zone {
        public final int id, type, seats = 4, mode, multiplier;
        public final String name, desc;
        public volatile long minCoins;

        Zone(int id, String name, int type, String desc, int mode, int multiplier, long minCoins) {
            this.id = id;
            this.type = type;
            this.mode = mode;
            this.multiplier = multiplier;
            this.name = name;
            this.desc = desc;
            this.minCoins = minCoins;
        }
    }

    /** One seat: the user, or a bot. melds hold {first tile, claim code 1..5}. */
    public static final class Seat {
        public final long uid;
        public final String name;
        public final int gender, avatar, level;
        public final boolean bot;
        public volatile long coins;
        public final List<Integer> hand = new CopyOnWriteArrayList<>();
        public final List<int[]> melds = new CopyOnWriteArrayList<>();
        public volatile boolean ready;

        Seat(GameServer.Account a, boolean bot) {
            uid = a.uid;
            name = a.nickname;
            gender = a.gender;
            avatar = a.avatar;
            level = a.level;
            coins = a.coins;
            this.bot = bot;
        }
    }

    public static final int WAITING = 0, PLAYING = 1, RESULT = 2, CONTINUED = 3;

    /** A table. seats[0] is the user; seat i+1 plays after seat i. Guarded by its own monitor. */
    public final class Table {
        public final Zone zone;
        public final String password;
        public final int room = nextRoom.getAndIncrement();
        public final Seat[] seats = new Seat[4];
        public final List<Integer> wall = new ArrayList<>();
        public volatile int state = WAITING, dealer, streak, wind = 1, hands, turn = -1, discarder = -1, lastTile;
        /** Claim codes (as chars) offered to the user on lastTile; empty when none is pending. */
        volatile String offered = "";
        int gen;

        Table(Zone zone, String password, GameServer.Account user) {
            this.zone = zone;
            this.password = password;
            seats[0] = new Seat(user, false);
        }

        public Seat user() { return seats[0]; }
    }

    private static TableService current;

    private final GameServer gs;
    private final Map<Long, Table> tables = new ConcurrentHashMap<>();
    private final AtomicInteger nextRoom = new AtomicInteger(501);
    private final List<GameServer.Account> bots = new ArrayList<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "TableService");
        t.setDaemon(true);
        return t;
    });
    private volatile List<Integer> fixedWall;

    /** The zones of the hall. */
    public final List<Zone> zones = new CopyOnWriteArrayList<>(List.of(
            new Zone(1, "新手區", 1, "港式十三張，一番起糊", 1, 1, 0),
            new Zone(2, "活動區", 2, "免費試玩，不扣蛙幣", 21, 2, 0),
            new Zone(3, "高手區", 1, "底分加倍，入場需5000蛙幣", 1, 5, 5000)));
    /** Turn time (s) sent with a deal; pauses (ms) of the opponents: sitting down, each move, continuing. */
    public volatile int turnTimeout = 15, seatDelayMs = 500, botDelayMs = 1600, continueDelayMs = 5000;
    /** What 0x020106 brings after a login: the 戰隊賽區 entry, and the 比賽排行 links as {label, url}. */
    public volatile boolean teamZone;
    public final List<String[]> rankingLinks = new CopyOnWriteArrayList<>();

    private TableService(GameServer gs) { this.gs = gs; }

    /** The service installed on the running game server. */
    public static TableService get() { return current; }

    static void install(GameServer gs) {
        TableService t = new TableService(gs);
        current = t;
        gs.afterLogin.add(t::links);
        gs.addRule("zones", r -> r.untyped(4) && r.is(0, GameServer.GAME_ID) && mine(r, 1), t::zones);
        gs.addRule("join", r -> r.untyped(5) && r.is(0, GameServer.GAME_ID) && mine(r, 1), t::join);
        gs.addRule("match", r -> r.untyped(5) && mine(r, 0) && r.is(1, "0") && r.is(2, GameServer.GAME_ID) && r.is(4, ""),
                t::match);
        gs.addRule("leave-room", r -> r.untyped(3) && mine(r, 1) && r.is(2, GameServer.GAME_ID), t::leaveRoom);
        gs.addRule("again", r -> r.untyped(2) && r.is(0, GameServer.GAME_ID) && mine(r, 1) && t.table(r) != null,
                t::again);
        gs.addRule("discard", r -> r.untyped(3) && mine(r, 1) && r.f()[2].length == 1 && t.table(r) != null
                && r.is(0, "" + t.table(r).room), t::discard);
        gs.addRule("claim", r -> r.untyped(6) && mine(r, 1) && r.f()[4].length == 1 && t.table(r) != null
                && r.is(0, "" + t.table(r).room), t::claim);
    }

    private static boolean mine(GameServer.Req r, int field) {
        return r.s().account != null && r.is(field, "" + r.uid());
    }

    // ---------------------------------------------------------------- controls (tests and other features)

    /** The user's table, or null. */
    public Table table(long uid) { return tables.get(uid); }

    /**
     * The next deal takes its tiles from this wall, in dealing order: the dealer's 13, then 13 for each following
     * seat, the dealer's 14th, then the draws. A wall shorter than 136 tiles ends the hand sooner (a draw).
     */
    public void fixWall(int[]... parts) {
        List<Integer> w = new ArrayList<>();
        for (int[] p : parts) for (int x : p) w.add(x);
        fixedWall = w;
    }

    // ---------------------------------------------------------------- hall

    private void links(GameServer.Req r) throws IOException {
        List<String> f = new ArrayList<>(List.of(teamZone ? "1" : "0", "0", "" + rankingLinks.size()));
        int i = 0;
        for (String[] l : rankingLinks) f.add(GameServer.sub(i, i++, 0, GameServer.esc(l[1]), l[0], ""));
        r.s().send(0x020106, f.toArray(new String[0]));
    }

    private void zones(GameServer.Req r) throws IOException {
        List<String> f = new ArrayList<>(List.of("0", "" + zones.size()));
        for (Zone z : zones) {
            int players = 0;
            for (Table t : tables.values()) if (t.zone == z) players += z.seats;
            // sub-fields: id, name, type, -, description, players, seats (setting 33), mode (45), multiplier (46), -
            f.add(GameServer.sub(z.id, GameServer.esc(z.name), z.type, 0, GameServer.esc(z.desc), players, z.seats,
                    z.mode, z.multiplier, 0));
        }
        r.s().send(0x060103, f.toArray(new String[0]));
    }

    private Zone zone(String id) {
        for (Zone z : zones) if (("" + z.id).equals(id)) return z;
        return null;
    }

    private void join(GameServer.Req r) throws IOException {
        GameServer.Account a = r.s().account;
        Zone z = zone(r.str(2));
        if (z == null) {
            GameServer.result(r.s(), 6, 1, 4, 1, "遊戲區已關閉，請重新選擇", 0);
            return;
        }
        if (a.coins < z.minCoins) {
            GameServer.result(r.s(), 6, 1, 4, 2, "您的蛙幣不足" + z.minCoins + "，請先充值", 0);
            return;
        }
        Table t = open(a.uid, z, r.is(3, "3") ? r.str(4) : "");
        GameServer.result(r.s(), 6, 1, 4, 0, "", 0);
        synchronized (t) { later(t, seatDelayMs, () -> fillAndDeal(t)); }
    }

    private void match(GameServer.Req r) throws IOException {
        Table t = table(r);
        if (t == null) t = open(r.uid(), zone(r.str(3)), "");
        synchronized (t) {
            if (t.state == WAITING) fillAndDeal(t);
            else if (t.state == CONTINUED || t.state == RESULT) deal(t);
        }
    }

    /** A challenge's table: the user waits there (until 允許速配) with the opponent seated when it is not 0. */
    public void challenge(long uid, int zone, long opponent) {
        Table t = open(uid, zone("" + zone), "");
        synchronized (t) {
            if (opponent == 0) return;
            t.seats[2] = new Seat(gs.account(opponent), true);
            seat(t, 2, 0);
        }
    }

    /** A new table for the user in the zone (the first zone if unknown), the user seated. */
    private Table open(long uid, Zone z, String password) {
        drop(uid);
        Table t = new Table(z == null ? zones.get(0) : z, password, gs.account(uid));
        tables.put(uid, t);
        synchronized (t) { seat(t, 0, 0); }
        return t;
    }

    private void again(GameServer.Req r) throws IOException {
        Table t = table(r);
        synchronized (t) {
            if (t.state == RESULT) {
                t.state = CONTINUED;
                later(t, continueDelayMs, () -> deal(t));
                return;
            }
            if (t.state == PLAYING) {
                GameServer.result(r.s(), 6, 1, 9, 1, "", 0);
                return;
            }
        }
        drop(r.uid());
        GameServer.result(r.s(), 6, 1, 9, 0, "", 0);
    }

    private void leaveRoom(GameServer.Req r) throws IOException {
        drop(r.uid());
        GameServer.result(r.s(), 6, 1, 2, 0, "", 0);
    }

    private Table table(GameServer.Req r) { return tables.get(r.uid()); }

    private void drop(long uid) {
        Table t = tables.remove(uid);
        if (t != null) synchronized (t) { t.gen++; }
    }

    // ---------------------------------------------------------------- seats and deal

    /** 0x06010a: a seat record (kind 0 = sat down, 1 = left). */
    private void seat(Table t, int i, int kind) {
        Seat s = t.seats[i];
        send(t, 0x06010a, "0", "" + i, "" + s.uid, GameServer.esc(s.name), "" + s.avatar, "" + s.coins, "" + kind,
                "" + s.level, "0");
    }

    private void fillAndDeal(Table t) {
        t.gen++;
        for (int i = 1; i < 4; i++) {
            if (t.seats[i] == null) {
                t.seats[i] = new Seat(bot(i - 1), true);
                seat(t, i, 0);
            }
        }
        later(t, seatDelayMs, () -> deal(t));
    }

    private GameServer.Account bot(int i) {
        synchronized (bots) {
            while (bots.size() <= i) {
                GameServer.Account a = gs.addAccount("", null, "電腦" + (bots.size() + 1), 100000, 3);
                a.gender = 1 + bots.size() % 2;
                a.avatar = 2 + bots.size();
                bots.add(a);
            }
            return bots.get(i);
        }
    }

    private void deal(Table t) {
        t.gen++;
        t.hands++;
        t.state = PLAYING;
        t.offered = "";
        t.discarder = -1;
        t.lastTile = 0;
        List<Integer> w = fixedWall;
        fixedWall = null;
        if (w == null) {
            w = new ArrayList<>();
            for (int x = 11; x <= 47; x++) for (int k = 0; k < 4 && x % 10 != 0 && (x < 40 || x % 10 <= 7); k++) w.add(x);
            Collections.shuffle(w);
        }
        t.wall.clear();
        t.wall.addAll(w);
        for (Seat s : t.seats) {
            s.hand.clear();
            s.melds.clear();
            s.ready = false;
        }
        for (int i = 0; i < 4; i++) for (int k = 0; k < 13; k++) t.seats[(t.dealer + i) % 4].hand.add(t.wall.remove(0));
        t.seats[t.dealer].hand.add(t.wall.remove(0));
        t.turn = t.dealer;
        Seat d = t.seats[t.dealer];
        String[] self = t.dealer == 0 ? options(t.user()) : new String[] {"", "", "", ""};
        List<String> f = new ArrayList<>(List.of("" + t.hands, "" + t.room, "" + d.uid, "" + d.uid, "" + turnTimeout,
                tiles(t.user().hand), "", self[0], self[2], self[1], self[3], "", "" + t.streak, "" + t.zone.mode,
                "" + t.wall.size(), "0", "" + t.wind, "0", "", "4"));
        // seats: id, name, gender, avatar, level, flags, -, -, -, -, -, coins, meld tiles, meld codes, double item,
        // seat wind, title id
        for (int i = 0; i < 4; i++) {
            Seat s = t.seats[i];
            f.add(GameServer.sub(s.uid, GameServer.esc(s.name), s.gender, s.avatar, s.level, 0, 0, 0, 0, "", 0, s.coins,
                    "", "", 0, (i - t.dealer + 4) % 4 + 1, 0));
        }
        f.addAll(TableExtrasService.tasks(t)); // the hand's task in a task room (TableExtrasService)
        send(t, 0x0F0101, f.toArray(new String[0]));
        if (t.dealer != 0) later(t, 2000 + botDelayMs, () -> botTurn(t, t.dealer));
    }

    // ---------------------------------------------------------------- play

    private void botTurn(Table t, int i) {
        Seat b = t.seats[i];
        if (b.hand.size() % 3 != 2 && t.wall.isEmpty()) {
            finish(t, 3, -1, -1, 0);
            return;
        }
        if (b.hand.size() % 3 != 2) b.hand.add(t.wall.remove(0)); // the dealer's first discard is its 14th tile
        int x = b.hand.get(b.hand.size() - 1);
        if (wins(b.hand)) {
            act(t, i, 8, x, "");
            finish(t, 1, i, -1, x);
            return;
        }
        b.hand.remove((Integer) x);
        discarded(t, i, x);
    }

    /** Seat i has discarded x: a bot may win on the user's discard; the user may claim a bot's. */
    private void discarded(Table t, int i, int x) {
        t.discarder = i;
        t.lastTile = x;
        if (i == 0) {
            for (int j = 1; j < 4; j++) {
                List<Integer> h = new ArrayList<>(t.seats[j].hand);
                h.add(x);
                if (wins(h)) {
                    send103(t, 0, j, x, 0, "", "", "", "");
                    t.seats[j].hand.add(x);
                    act(t, j, 7, x, "");
                    finish(t, 2, j, 0, x);
                    return;
                }
            }
        } else {
            String codes = claims(t, x);
            if (!codes.isEmpty()) {
                t.offered = codes;
                t.turn = 0;
                send103(t, i, 0, x, 0, codes, "", "", "");
                return;
            }
        }
        moveOn(t, x);
    }

    /** The turn passes to the seat after the discarder; shown = the discard to announce (0 when already shown). */
    private void moveOn(Table t, int shown) {
        t.offered = "";
        int next = (t.discarder + 1) % 4;
        if (next == 0) {
            draw(t, t.discarder, shown);
            return;
        }
        if (shown != 0) send103(t, t.discarder, next, shown, 0, "", "", "", "");
        t.turn = next;
        later(t, botDelayMs, () -> botTurn(t, next));
    }

    /** The user draws (after a discard of seat from, or a kong) and gets the options of a full hand. */
    private void draw(Table t, int from, int shown) {
        if (t.wall.isEmpty()) {
            if (shown != 0) send103(t, from, 1, shown, 0, "", "", "", "");
            finish(t, 3, -1, -1, 0);
            return;
        }
        int d = t.wall.remove(0);
        t.user().hand.add(d);
        t.turn = 0;
        String[] o = options(t.user());
        // 0x0F0103 field 6 = added-kong tiles (code 4), 7 = concealed-kong tiles (code 5), as Account.buildOptions uses them
        send103(t, from, 0, shown, d, o[0], o[1], o[2], o[3]);
    }

    private void send103(Table t, int from, int to, int discarded, int drawn, String codes, String added,
            String concealed, String ready) {
        send(t, 0x0F0103, "" + t.seats[from].uid, "" + t.seats[to].uid, tile(discarded), tile(drawn), "", codes, added,
                concealed, ready, "" + t.wall.size(), "0");
    }

    /** 0x0F0104: seat i did code with tile x. */
    private void act(Table t, int i, int code, int x, String tiles) {
        send(t, 0x0F0104, "0", "" + t.seats[i].uid, "" + code, "1", tile(x), tiles);
    }

    private void discard(GameServer.Req r) {
        Table t = table(r);
        synchronized (t) {
            Seat u = t.user();
            int x = r.f()[2][0];
            if (t.state != PLAYING || t.turn != 0 || !t.offered.isEmpty() || u.hand.size() % 3 != 2
                    || !u.hand.contains(x)) return;
            u.hand.remove((Integer) x);
            discarded(t, 0, x);
        }
    }

    private void claim(GameServer.Req r) {
        Table t = table(r);
        synchronized (t) {
            Seat u = t.user();
            int code = Integer.parseInt(r.str(2)), x = r.f()[4][0], y = t.lastTile;
            boolean take = r.is(3, "1");
            if (t.state != PLAYING || t.turn != 0) return;
            if (code == 1 || code == 2 || code == 3 || code == 7) {
                if (t.offered.indexOf(code) < 0) return;
                t.offered = "";
                if (!take) {
                    moveOn(t, 0);
                } else if (code == 7) {
                    u.hand.add(y);
                    act(t, 0, 7, y, "");
                    finish(t, 2, 0, t.discarder, y);
                } else if (code == 1) {
                    List<Integer> ts = new ArrayList<>();
                    for (byte b : r.f()[5]) ts.add((int) b);
                    Collections.sort(ts);
                    for (int k : ts) if (k != y) u.hand.remove((Integer) k);
                    u.melds.add(new int[] {ts.get(0), 1});
                    act(t, 0, 1, y, tiles(ts));
                } else {
                    for (int k = 0; k < code; k++) u.hand.remove((Integer) y);
                    u.melds.add(new int[] {y, code});
                    act(t, 0, code, y, tiles(Collections.nCopies(code + 1, y)));
                    if (code == 3) draw(t, 0, 0);
                }
                return;
            }
            if (!take || u.hand.size() % 3 != 2 || !u.hand.contains(x)) return;
            if (code == 8 && wins(u.hand)) {
                act(t, 0, 8, x, "");
                finish(t, 1, 0, -1, x);
            } else if (code == 5 && Collections.frequency(u.hand, x) == 4 || code == 4 && pung(u, x) != null) {
                for (int k = 0; k < (code == 5 ? 4 : 1); k++) u.hand.remove((Integer) x);
                if (code == 5) u.melds.add(new int[] {x, 5});
                else pung(u, x)[1] = 4;
                act(t, 0, code, x, tiles(Collections.nCopies(4, x)));
                draw(t, 0, 0);
            } else if (code == 6 && ready(u.hand).indexOf(x) >= 0) {
                u.ready = true;
                act(t, 0, 6, x, "");
                u.hand.remove((Integer) x);
                discarded(t, 0, x);
            }
        }
    }

    /** The codes (as chars) the user may claim on a bot's discard x. */
    private String claims(Table t, int x) {
        Seat u = t.user();
        List<Integer> h = new ArrayList<>(u.hand);
        h.add(x);
        StringBuilder c = new StringBuilder();
        int n = Collections.frequency(u.hand, x);
        if (!u.ready && t.discarder == 3 && t.zone.mode != 41 && x < 40 && (has(u, x - 2, x - 1) && x % 10 > 2
                || has(u, x - 1, x + 1) && x % 10 > 1 && x % 10 < 9 || has(u, x + 1, x + 2) && x % 10 < 8)) c.append((char) 1);
        if (!u.ready && n >= 2) c.append((char) 2);
        if (!u.ready && n >= 3) c.append((char) 3);
        if (wins(h)) c.append((char) 7);
        return c.toString();
    }

    private static boolean has(Seat s, int a, int b) { return s.hand.contains(a) && s.hand.contains(b); }

    private static int[] pung(Seat s, int x) {
        for (int[] m : s.melds) if (m[0] == x && m[1] == 2) return m;
        return null;
    }

    /** For a full hand: {codes, added-kong tiles (4), concealed-kong tiles (5), ready tiles (6)}, each as chars. */
    private static String[] options(Seat s) {
        StringBuilder codes = new StringBuilder(), added = new StringBuilder(), concealed = new StringBuilder();
        String ready = s.ready ? "" : ready(s.hand);
        for (int x : s.ready ? List.<Integer>of() : distinct(s.hand)) {
            if (Collections.frequency(s.hand, x) == 4) concealed.append((char) x);
            if (pung(s, x) != null) added.append((char) x);
        }
        if (added.length() > 0) codes.append((char) 4);
        if (concealed.length() > 0) codes.append((char) 5);
        if (!ready.isEmpty()) codes.append((char) 6);
        if (wins(s.hand)) codes.append((char) 8);
        return new String[] {codes.toString(), added.toString(), concealed.toString(), ready};
    }

    /** The tiles of a full hand whose discard leaves it one tile from a win. */
    private static String ready(List<Integer> hand) {
        StringBuilder out = new StringBuilder();
        for (int x : distinct(hand)) {
            int[] c = counts(hand);
            c[x]--;
            for (int k = 11; k <= 47; k++) {
                c[k]++;
                boolean w = k % 10 != 0 && complete(c, true, true, true);
                c[k]--;
                if (w) {
                    out.append((char) x);
                    break;
                }
            }
        }
        return out.toString();
    }

    // ---------------------------------------------------------------- hands

    static boolean wins(List<Integer> hand) {
        return hand.size() % 3 == 2 && complete(counts(hand), true, true, true);
    }

    /** True when the counts split into sets (pungs and/or chows) and, if pair, exactly one pair. */
    private static boolean complete(int[] c, boolean pair, boolean pungs, boolean chows) {
        int i = 0;
        while (i < c.length && c[i] == 0) i++;
        if (i == c.length) return !pair;
        return pair && c[i] >= 2 && take(c, i, 2, 0, false, pungs, chows)
                || pungs && c[i] >= 3 && take(c, i, 3, 0, pair, pungs, chows)
                || chows && i < 40 && i % 10 <= 7 && c[i + 1] > 0 && c[i + 2] > 0 && take(c, i, 1, 1, pair, pungs, chows);
    }

    /** Takes n of tile i (and one each of i+1 and i+2 for a run), tries the rest, and puts them back. */
    private static boolean take(int[] c, int i, int n, int run, boolean pair, boolean pungs, boolean chows) {
        c[i] -= n;
        c[i + 1] -= run;
        c[i + 2] -= run;
        boolean ok = complete(c, pair, pungs, chows);
        c[i] += n;
        c[i + 1] += run;
        c[i + 2] += run;
        return ok;
    }

    private static int[] counts(List<Integer> hand) {
        int[] c = new int[50];
        for (int x : hand) c[x]++;
        return c;
    }

    private static List<Integer> distinct(List<Integer> hand) { return new ArrayList<>(new java.util.TreeSet<>(hand)); }

    /** The winner's patterns {name, fan}. */
    private static List<String[]> patterns(Seat s, boolean selfDrawn) {
        List<String[]> p = new ArrayList<>();
        List<Integer> all = new ArrayList<>(s.hand);
        boolean chows = true, pungs = true;
        for (int[] m : s.melds) {
            for (int k = 0; k < (m[1] == 1 ? 3 : m[1] == 2 ? 3 : 4); k++) all.add(m[1] == 1 ? m[0] + k : m[0]);
            if (m[1] == 1) pungs = false;
            else chows = false;
        }
        if (selfDrawn) p.add(new String[] {"自摸", "1"});
        if (s.melds.isEmpty()) p.add(new String[] {"門前清", "1"});
        List<Integer> suits = new ArrayList<>();
        boolean honours = false;
        for (int x : all) {
            if (x > 40) honours = true;
            else if (!suits.contains(x / 10)) suits.add(x / 10);
        }
        if (suits.isEmpty()) p.add(new String[] {"字一色", "10"});
        else if (suits.size() == 1) p.add(honours ? new String[] {"混一色", "3"} : new String[] {"清一色", "7"});
        if (pungs && complete(counts(s.hand), true, true, false)) p.add(new String[] {"對對糊", "3"});
        if (chows && complete(counts(s.hand), true, false, true)) p.add(new String[] {"平糊", "1"});
        for (int x = 45; x <= 47; x++) if (Collections.frequency(all, x) >= 3) p.add(new String[] {"三元牌", "1"});
        if (p.isEmpty()) p.add(new String[] {"雞糊", "0"});
        return p;
    }

    /** Ends the hand: kind 1 self-drawn, 2 won on loser's discard, 3 draw (empty wall); sends 0x0F0106. */
    private void finish(Table t, int kind, int winner, int loser, int winTile) {
        t.state = RESULT;
        t.turn = -1;
        t.gen++;
        int[] points = new int[4];
        List<String[]> pats = new ArrayList<>();
        List<Integer> order = new ArrayList<>();
        String hand = "";
        if (kind != 3) {
            Seat w = t.seats[winner];
            pats = patterns(w, kind == 1);
            int fan = 0;
            for (String[] p : pats) fan += Integer.parseInt(p[1]);
            int pay = 10 * t.zone.multiplier * (fan + 1);
            for (int i = 0; i < 4; i++) {
                int p = i == winner ? 0 : kind == 1 ? pay : i == loser ? 3 * pay : 0;
                points[i] -= p;
                points[winner] += p;
            }
            List<Integer> h = new ArrayList<>(w.hand);
            h.remove((Integer) winTile);
            hand = tiles(h);
            if (kind == 2) order.add(loser);
            order.add(winner);
        }
        for (int i = 0; i < 4; i++) if (!order.contains(i)) order.add(i);
        List<String> f = new ArrayList<>(List.of("" + kind, hand, tile(winTile), "", "蛙幣", "", "4"));
        for (int i : order) {
            Seat s = t.seats[i];
            if (t.zone.type != 2) s.coins += points[i];
            GameServer.Account a = gs.account(s.uid);
            if (a != null && !s.bot) a.coins = s.coins;
            // rows: id, points, balance, -, name, -, doubled, detail
            f.add(GameServer.sub(s.uid, points[i], s.coins, 0, GameServer.esc(s.name), 0, 0, ""));
        }
        f.add("" + pats.size());
        for (String[] p : pats) f.add(GameServer.sub(p[0], p[1]));
        f.addAll(List.of("", "", "", "", "0"));
        send(t, 0x0F0106, f.toArray(new String[0]));
        if (kind == 3 || winner == t.dealer) {
            t.streak++;
        } else {
            t.streak = 0;
            t.dealer = (t.dealer + 1) % 4;
            if (t.dealer == 0) t.wind = t.wind % 4 + 1;
        }
    }

    // ---------------------------------------------------------------- sending

    private static String tile(int x) { return "" + (char) x; }

    private static String tiles(List<Integer> ts) {
        StringBuilder b = new StringBuilder();
        for (int x : ts) b.append((char) (int) x);
        return b.toString();
    }

    /** Sends to the table's user; a user who is gone loses the table. */
    private void send(Table t, int type, String... fields) {
        if (!gs.push(t.user().uid, type, fields)) drop(t.user().uid);
    }

    /** Runs step under the table's monitor after ms, unless the table moved on (left, dealt, ended) meanwhile. */
    private void later(Table t, long ms, Runnable step) {
        int gen = t.gen;
        timer.schedule(() -> {
            synchronized (t) {
                if (t.gen != gen || tables.get(t.user().uid) != t) return;
                try {
                    step.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }, ms, TimeUnit.MILLISECONDS);
    }
}
