// Part of the game-server stand-in (stubs/GameServer.java), not the real server: items, chat and tasks at the table.
package stubs;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * What happens at a table besides the play (TableService): the in-game items 禁言 (606, mute) and 豬頭炮 (607, pig
 * head), the table chat, and the task room.
 * - prices: 606 and 607 go into the shared price table (GameServer.prices, sent as 0x110204 after a login);
 * - [item, price, 1, target, 1016, room] (sendGameRequest) with item 606/607: the item is used on a seated player for
 *   the rest of the hand: coins are taken, 0x110302 (result 0) answers and 0x110305 [0, item, from, to] goes to the
 *   table. A wrong price, a target not seated, a repeated use or no hand on: result -1; too few coins: result 1;
 * - chat {6,1,14} [game, uid, thread, text, nick]: relayed to the table as 0x06010e [0, sender, 0, text, nick], unless
 *   the sender is muted. The opponent opposite the user (seat 2) answers each line, unless muted;
 * - the task zone (mode 12): each deal there carries the hand's task (label/value pairs and a text).
 * The client has no request to watch a table (setting 9 is only ever cleared), so there is no watch mode here.
 */
public final class TableExtrasService {
    public static final int MUTE = 606, PIG = 607;
    /** The item prices (coins), and the line the speaking opponent answers with. */
    public static final long MUTE_PRICE = 30, PIG_PRICE = 50;
    public volatile String answer = "好牌！#41";
    public volatile long answerDelayMs = 800;

    private static TableExtrasService current;

    private final GameServer gs;
    /** Per table: the hand the effects belong to and the players muted / turned into pigs in it. */
    private final Map<TableService.Table, Object[]> effects = new WeakHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "TableExtrasService");
        t.setDaemon(true);
        return t;
    });

    private TableExtrasService(GameServer gs) { this.gs = gs; }

    /** The service installed on the running game server. */
    public static TableExtrasService get() { return current; }

    static void install(GameServer gs) {
        TableExtrasService x = new TableExtrasService(gs);
        current = x;
        gs.prices.put(MUTE, new Object[] {2, MUTE_PRICE, "禁言"});
        gs.prices.put(PIG, new Object[] {2, PIG_PRICE, "豬頭炮"});
        gs.afterLogin.add(r -> gs.sendPrices(r.s()));
        TableService.get().zones.add(new TableService.Zone(4, "任務區", 1, "完成本局任務可得獎勵", 12, 1, 0));
        gs.addRule("item-use", r -> r.untyped(6) && (r.is(0, "" + MUTE) || r.is(0, "" + PIG)) && r.is(2, "1")
                && r.s().account != null, x::use);
        gs.addRule("chat", r -> r.typed(6, 1, 14) && r.n() == 5 && r.s().account != null && r.is(1, "" + r.uid()),
                x::chat);
    }

    // ---------------------------------------------------------------- tasks (TableService.deal asks)

    /** The task fields of a deal: a count, then {label, value, text} entries; none outside the task modes. */
    static List<String> tasks(TableService.Table t) {
        int m = t.zone.mode;
        if (m != 12 && m != 22 && m != 32) return List.of("0");
        return List.of("2", GameServer.sub("任務", "自摸糊牌", ""),
                GameServer.sub("獎勵", "100蛙幣", GameServer.esc("本局以自摸糊牌，即可完成任務，獲得100蛙幣。")));
    }

    // ---------------------------------------------------------------- items

    @SuppressWarnings("unchecked")
    private Set<Long> used(TableService.Table t, int item) {
        synchronized (effects) {
            Object[] e = effects.get(t);
            if (e == null || (Integer) e[0] != t.hands) effects.put(t, e = new Object[] {t.hands, new HashSet<Long>(),
                    new HashSet<Long>()});
            return (Set<Long>) e[item == MUTE ? 1 : 2];
        }
    }

    /** True while the player is muted in the table's current hand. */
    public boolean muted(TableService.Table t, long uid) {
        synchronized (effects) { return used(t, MUTE).contains(uid); }
    }

    private void use(GameServer.Req r) throws IOException {
        GameServer.Account a = r.s().account;
        TableService.Table t = TableService.get().table(a.uid);
        int item = Integer.parseInt(r.str(0));
        long price = Long.parseLong(r.str(1)), target = Long.parseLong(r.str(3));
        int code;
        synchronized (effects) {
            if (t == null || t.state != TableService.PLAYING || price != gs.price(item) || seat(t, target) <= 0
                    || used(t, item).contains(target)) {
                code = -1;
            } else if (a.coins < price) {
                code = 1;
            } else {
                code = 0;
                used(t, item).add(target);
                a.coins -= price;
                t.user().coins -= price;
            }
        }
        // 0x110302: item, coins, -, result (0 done, 1 too few coins, -1 failed), duration
        r.s().send(0x110302, "" + item, "" + a.coins, "0", "" + code, "0");
        if (code == 0) gs.push(t.user().uid, 0x110305, "0", "" + item, "" + a.uid, "" + target);
    }

    /** The seat of the player at the table, or -1. */
    private static int seat(TableService.Table t, long uid) {
        for (int i = 0; i < t.seats.length; i++) if (t.seats[i] != null && t.seats[i].uid == uid) return i;
        return -1;
    }

    // ---------------------------------------------------------------- chat

    private void chat(GameServer.Req r) {
        TableService.Table t = TableService.get().table(r.uid());
        if (t == null || muted(t, r.uid())) return;
        relay(t, r.uid(), r.str(3), r.str(4));
        TableService.Seat s = t.seats[2];
        if (s == null || !s.bot) return;
        timer.schedule(() -> {
            if (TableService.get().table(t.user().uid) == t && !muted(t, s.uid))
                relay(t, s.uid, GameServer.esc(answer), GameServer.esc(s.name));
        }, answerDelayMs, TimeUnit.MILLISECONDS);
    }

    /** 0x06010e to the table's user: [0, sender, 0, text, nick] (text and nick escaped); the client skips its own. */
    private void relay(TableService.Table t, long sender, String text, String nick) {
        gs.push(t.user().uid, 0x06010e, "0", "" + sender, "0", text, nick);
    }
}
