// Part of the game-server stand-in (stubs/GameServer.java), not the real server: match betting (賽事競猜) and its message boards.
package stubs;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Matches with options and odds, the bets of each account, the coins taken on a bet and paid when a match is settled,
 * and one message board per match. MatchMenuScreen's own requests come without a type (told apart by shape and ids):
 * - [0, 1, 50]: 當前焦點賽事, the featured matches (0x780102); [group, 1, 50]: a group's matches (the stand-in has
 *   no groups: an empty list);
 * - [1, 50]: 我的競猜明細, the user's bets (0x78010a). 當前賽事一覽 sends the same body, so it gets this answer too;
 * - [match id]: the bet page of a match (0x780104); [bet id]: the result page of the user's bet (0x78010c).
 * The pages' buttons send typed requests (BrowserPage SENDMSG and LeaveWord):
 * - 0x780105 [match, option, bets]: a bet of bets x 50 coins, answered by the balance 0x78010f;
 * - 0x780106 [match, page, size] opens the match's board, 0x780108 [match, text] posts to it (both answered by 0x780107).
 */
public final class BettingService {
    /** Coins per bet (注): MatchMenuScreen allows balance / 50 bets. */
    public static final int PRICE = 50;

    /** A match. odds are percent of the stake that a winning bet pays back. state: 1 open, 4 settled. */
    public static final class Match {
        public final int id;
        public final String title, note, closes;
        public final String[] options;
        public final int[] odds;
        public volatile int state = 1, winner = -1;
        public final List<String[]> board = new CopyOnWriteArrayList<>();

        Match(int id, String title, String note, String closes, String[] options, int[] odds) {
            this.id = id;
            this.title = title;
            this.note = note;
            this.closes = closes;
            this.options = options;
            this.odds = odds;
        }
    }

    /** A user's bet on a match: one option (more bets may be added to it), the bets and the coins paid out. */
    public static final class Bet {
        public final int id;
        public final long uid;
        public final Match match;
        public final int option;
        public volatile int bets;
        public volatile long paid;

        Bet(int id, long uid, Match match, int option) {
            this.id = id;
            this.uid = uid;
            this.match = match;
            this.option = option;
        }
    }

    private static BettingService current;
    private final GameServer gs;
    private final AtomicInteger nextBet = new AtomicInteger(79001);
    public final List<Match> matches = new CopyOnWriteArrayList<>();
    private final Map<Integer, Bet> bets = new ConcurrentHashMap<>();

    private BettingService(GameServer gs) {
        this.gs = gs;
        String[] sides = {"主勝", "和局", "客勝"};
        matches.add(new Match(78001, "曼聯 對 利物浦", "英超第12輪", "11-30 20:00", sides, new int[] {210, 320, 250}));
        matches.add(new Match(78002, "阿仙奴 對 車路士", "英超第12輪", "11-30 22:00", sides, new int[] {180, 330, 300}));
        matches.add(new Match(78003, "皇馬 對 巴塞", "西甲第14輪", "12-01 03:00", sides, new int[] {240, 310, 220}));
        matches.get(0).board.add(new String[] {"球迷阿強", "曼聯今晚必勝!", "11-28 10:15"});
        matches.get(0).board.add(new String[] {"紅軍小美", "利物浦客場都唔怕", "11-28 11:02"});
    }

    /** The service installed on the running game server. */
    public static BettingService get() { return current; }

    static void install(GameServer gs) {
        BettingService b = new BettingService(gs);
        current = b;
        gs.addRule("bet-matches", r -> r.untyped(3) && r.s().account != null && num(r.str(0)) >= 0 && r.is(1, "1")
                && r.is(2, "50"), b::matchList);
        gs.addRule("bet-mine", r -> r.untyped(2) && r.s().account != null && r.is(0, "1") && r.is(1, "50"), b::mine);
        gs.addRule("bet-page", r -> r.untyped(1) && r.s().account != null && b.match(r.str(0)) != null, b::page);
        gs.addRule("bet-result", r -> r.untyped(1) && b.own(r, 0) != null, b::result);
        gs.addRule("bet", r -> r.typed(0x78, 1, 5) && r.n() == 3 && r.s().account != null, b::bet);
        gs.addRule("board", r -> r.typed(0x78, 1, 6) && r.n() == 3 && b.match(r.str(0)) != null, b::board);
        gs.addRule("board-post", r -> r.typed(0x78, 1, 8) && r.n() == 2 && r.s().account != null
                && b.match(r.str(0)) != null, b::post);
    }

    // ---------------------------------------------------------------- controls (tests)

    /** Ends a match with the option at index winner: each bet on it is paid bets x 50 x odds / 100 (pushed 0x78010f). */
    public void settle(int matchId, int winner) throws IOException {
        Match m = match("" + matchId);
        m.winner = winner;
        m.state = 4;
        for (Bet b : bets.values()) {
            if (b.match != m || b.option != winner) continue;
            b.paid = (long) b.bets * PRICE * m.odds[winner] / 100;
            GameServer.Account a = gs.account(b.uid);
            a.coins += b.paid;
            gs.push(a.uid, 0x78010f, "0", GameServer.esc(m.title + " " + m.options[winner] + "：派彩" + b.paid + "蛙幣"),
                    "" + a.coins);
        }
    }

    /** The user's bets, oldest first. */
    public List<Bet> bets(long uid) {
        List<Bet> out = new ArrayList<>();
        for (Bet b : bets.values()) if (b.uid == uid) out.add(b);
        out.sort((x, y) -> x.id - y.id);
        return out;
    }

    // ---------------------------------------------------------------- requests

    private void matchList(GameServer.Req r) throws IOException {
        // group 0 = the featured matches (all of them); the stand-in keeps no other groups, so those are empty
        List<Match> list = r.is(0, "0") ? matches : new ArrayList<>();
        // 0x780102: -, -, n, ids, titles, flags (1 = red: still open for bets)
        String[][] c = new String[3][list.size()];
        for (int i = 0; i < list.size(); i++) {
            Match m = list.get(i);
            c[0][i] = "" + m.id;
            c[1][i] = GameServer.esc(m.title);
            c[2][i] = m.state == 1 ? "1" : "0";
        }
        r.s().send(0x780102, r.str(0), "1", "" + list.size(), GameServer.sub((Object[]) c[0]),
                GameServer.sub((Object[]) c[1]), GameServer.sub((Object[]) c[2]));
    }

    private void mine(GameServer.Req r) throws IOException {
        // 0x78010a: -, n, bet ids, titles
        List<Bet> list = bets(r.uid());
        String[][] c = new String[2][list.size()];
        for (int i = 0; i < list.size(); i++) {
            c[0][i] = "" + list.get(i).id;
            c[1][i] = GameServer.esc(list.get(i).match.title);
        }
        r.s().send(0x78010a, "0", "" + list.size(), GameServer.sub((Object[]) c[0]), GameServer.sub((Object[]) c[1]));
    }

    private void page(GameServer.Req r) throws IOException {
        Match m = match(r.str(0));
        Bet mine = find(r.uid(), m);
        long pool = 0;
        for (Bet b : bets.values()) if (b.match == m) pool += b.bets;
        String[][] c = new String[3][m.options.length];
        for (int i = 0; i < m.options.length; i++) {
            c[0][i] = "" + (i + 1);
            c[1][i] = GameServer.esc(m.options[i]);
            c[2][i] = "" + m.odds[i];
        }
        // 0x780104: match, title, note, bets allowed per user (options), pool, -, closes, n, option ids, labels, odds,
        // the user's options: k, option ids, bets; 1 = open for bets
        r.s().send(0x780104, "" + m.id, GameServer.esc(m.title), GameServer.esc(m.note), "1", "" + pool, "0",
                GameServer.esc(m.closes), "" + m.options.length, GameServer.sub((Object[]) c[0]),
                GameServer.sub((Object[]) c[1]), GameServer.sub((Object[]) c[2]), mine == null ? "0" : "1",
                mine == null ? "" : "" + (mine.option + 1), mine == null ? "" : "" + mine.bets, m.state == 1 ? "1" : "0");
    }

    private void result(GameServer.Req r) throws IOException {
        Bet b = own(r, 0);
        Match m = b.match;
        String[][] c = new String[3][m.options.length];
        for (int i = 0; i < m.options.length; i++) {
            c[0][i] = GameServer.esc(m.options[i]);
            c[1][i] = "" + (i == b.option ? b.bets : 0);
            c[2][i] = "" + (i == b.option ? b.paid : 0);
        }
        // 0x78010c: bet, title, note, state (4 = settled), winning option, coins staked, price per bet, n,
        // labels, the user's bets per option, coins paid per option
        r.s().send(0x78010c, "" + b.id, GameServer.esc(m.title), GameServer.esc(m.note), "" + m.state,
                m.winner < 0 ? "" : GameServer.esc(m.options[m.winner]), "" + (long) b.bets * PRICE, "" + PRICE,
                "" + m.options.length, GameServer.sub((Object[]) c[0]), GameServer.sub((Object[]) c[1]),
                GameServer.sub((Object[]) c[2]));
    }

    private void bet(GameServer.Req r) throws IOException {
        GameServer.Account a = r.s().account;
        Match m = match(r.str(0));
        int option = num(r.str(1)) - 1, count = num(r.str(2));
        Bet mine = m == null ? null : find(a.uid, m);
        String notice;
        if (m == null || m.state != 1 || option < 0 || option >= m.options.length || count < 1) {
            notice = "投注無效";
        } else if (mine != null && mine.option != option) {
            notice = "只可以加注" + m.options[mine.option];
        } else if ((long) count * PRICE > a.coins) {
            notice = "蛙幣不足";
        } else {
            if (mine == null) {
                mine = new Bet(nextBet.getAndIncrement(), a.uid, m, option);
                bets.put(mine.id, mine);
            }
            mine.bets += count;
            a.coins -= (long) count * PRICE;
            notice = "投注成功：" + m.title + " " + m.options[option] + " " + count + "注";
        }
        // 0x78010f: -, notice, coins (setting 21)
        r.s().send(0x78010f, "0", GameServer.esc(notice), "" + a.coins);
    }

    private void board(GameServer.Req r) throws IOException {
        Match m = match(r.str(0));
        int size = Math.max(0, num(r.str(2)));
        List<String[]> all = m.board;
        List<String[]> shown = all.subList(Math.max(0, all.size() - size), all.size());
        String[][] c = new String[4][shown.size()];
        for (int i = 0; i < shown.size(); i++) {
            c[0][i] = "" + (all.size() - shown.size() + i + 1);
            for (int k = 0; k < 3; k++) c[k + 1][i] = GameServer.esc(shown.get(i)[k]);
        }
        // 0x780107: board (the client sends it back with a post), -, n, ids, names, texts, dates
        r.s().send(0x780107, "" + m.id, "1", "" + shown.size(), GameServer.sub((Object[]) c[0]),
                GameServer.sub((Object[]) c[1]), GameServer.sub((Object[]) c[2]), GameServer.sub((Object[]) c[3]));
    }

    private void post(GameServer.Req r) throws IOException {
        Match m = match(r.str(0));
        m.board.add(new String[] {r.s().account.nickname, MailService.unesc(r.f()[1]),
                new SimpleDateFormat("MM-dd HH:mm").format(new Date())});
        board(new GameServer.Req(r.s(), r.type(), new byte[][] {r.f()[0], "1".getBytes(), "30".getBytes()}));
    }

    // ---------------------------------------------------------------- helpers

    private Match match(String id) {
        for (Match m : matches) if (("" + m.id).equals(id)) return m;
        return null;
    }

    private Bet find(long uid, Match m) {
        for (Bet b : bets.values()) if (b.uid == uid && b.match == m) return b;
        return null;
    }

    private Bet own(GameServer.Req r, int field) {
        Bet b = bets.get(num(r.str(field)));
        return b != null && r.s().account != null && b.uid == r.uid() ? b : null;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
