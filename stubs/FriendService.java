// Part of the game-server stand-in (not the real server): battle list, friends, challenges and invitations.
package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A few other players (accounts in GameServer) with a state each, the friends of every account, and the requests of
 * FriendScreen (its senders in GameClient have lost their type, so the rules go by shape):
 * - [uid, 12|3, region] (sendUserOption, FriendScreen.requestData): the battle list (0x030102 kind 2: everybody else
 *   known to the server) or the friends (kind 3); an empty battle list is the type-0 result (6,1,12) instead;
 * - [uid, 1, s5, s6, s7, 99] (sendScore, 我的蛙友 in the hub): the friends, online ones first (kind 4);
 * - [region, uid, target] (sendRangeQuery, a player chosen in the battle list): the player's details (0x030107);
 * - [uid, target, game, zone, ""] with a target (sendNote, a challenge): the challenger waits at a table of the zone
 *   (TableService.challenge); a free server player who takes challenges sits down there, a free online client gets
 *   the invitation 0x060107, the others refuse (0x060108 to the challenger);
 * - [game, zone, sentAt, uid, 0|1] (sendJoinRoom) answering an invitation this server sent: 0 accepts (the invitee
 *   sits at a table of the zone with the inviter), 1 declines (0x060108 to the inviter);
 * - [uid, target, 0, 1, 1|0, text] (sendMessage, 加為好友 / 解除): adds or removes a friend, type-0 result (3,1,5);
 *   adding a friend twice is refused with the result (6,1,12), which FriendScreen shows as its status text.
 * Test controls: invite() sends an invitation, cameOnline() tells the friends (0x020105).
 */
public final class FriendService {
    /** Player states, shown in the lists: offline, free, at a table. */
    public static final int OFFLINE = 0, FREE = 1, PLAYING = 2;
    static final String[] STATE_TEXT = {"離線", "空閒", "遊戲中"};

    /** An invitation sent and not answered yet. */
    public record Invitation(long from, long to, int game, int zone, int sentAt) {}

    private static FriendService current;

    private final GameServer gs;
    /** The state of the server's own players; a client's state follows its session. */
    private final Map<Long, Integer> states = new ConcurrentHashMap<>();
    /** The server's own players who refuse every challenge. */
    private final Set<Long> refusing = ConcurrentHashMap.newKeySet();
    private final Map<Long, Set<Long>> friends = new ConcurrentHashMap<>();
    private final List<Invitation> invitations = new ArrayList<>();
    private final AtomicInteger nextSentAt = new AtomicInteger(700001);
    /** The players every new account has as friends. */
    private final List<Long> starters = new ArrayList<>();
    public final long ming, mei, hung, chun;

    private FriendService(GameServer gs) {
        this.gs = gs;
        ming = player("阿明", 12, FREE, false, true);
        mei = player("小美", 8, FREE, true, true);
        hung = player("大雄", 20, PLAYING, false, false);
        chun = player("阿珍", 5, OFFLINE, false, true);
    }

    private long player(String name, int level, int state, boolean refuses, boolean starter) {
        GameServer.Account a = gs.addAccount("", "", name, 5000, level);
        states.put(a.uid, state);
        if (refuses) refusing.add(a.uid);
        if (starter) starters.add(a.uid);
        return a.uid;
    }

    /** The service installed on the running game server. */
    public static FriendService get() { return current; }

    static void install(GameServer gs) {
        FriendService f = new FriendService(gs);
        current = f;
        gs.addRule("player-list", r -> r.untyped(3) && f.me(r, 0) && (r.is(1, "12") || r.is(1, "3")), f::list);
        gs.addRule("online-friends", r -> r.untyped(6) && f.me(r, 0) && r.is(1, "1") && r.is(5, "99"), f::online);
        gs.addRule("player-detail", r -> r.untyped(3) && f.me(r, 1) && f.other(r, 2) != null, f::detail);
        gs.addRule("challenge", r -> r.untyped(5) && f.me(r, 0) && f.other(r, 1) != null && r.is(4, ""), f::challenge);
        gs.addRule("invitation-answer", r -> r.untyped(5) && f.pending(r) != null && (r.is(4, "0") || r.is(4, "1")),
                f::answer);
        gs.addRule("friend-change", r -> r.untyped(6) && f.me(r, 0) && f.other(r, 1) != null && r.is(2, "0")
                && r.is(3, "1") && (r.is(4, "0") || r.is(4, "1")), f::change);
        MailService mail = MailService.get();
        if (mail != null) mail.friends = a -> {
            List<GameServer.Account> out = new ArrayList<>();
            for (long id : f.friendsOf(a.uid)) if (gs.account(id) != null) out.add(gs.account(id));
            return out;
        };
    }

    // ---------------------------------------------------------------- state and test controls

    /** The friends of an account: the server's starter players until it adds or removes one. */
    public Set<Long> friendsOf(long uid) {
        return friends.computeIfAbsent(uid, k -> {
            Set<Long> s = ConcurrentHashMap.newKeySet();
            for (long id : starters) if (id != uid) s.add(id);
            return s;
        });
    }

    public int state(long uid) {
        if (gs.isOnline(uid)) return states.getOrDefault(uid, FREE) == PLAYING ? PLAYING : FREE;
        return states.getOrDefault(uid, OFFLINE);
    }

    public void setState(long uid, int state) { states.put(uid, state); }

    /** Sends the invitation 0x060107 from one player to another (game id 1016 = this game); returns its sentAt. */
    public int invite(long from, long to, int game, int zone) {
        int sentAt = nextSentAt.getAndIncrement();
        synchronized (invitations) { invitations.add(new Invitation(from, to, game, zone, sentAt)); }
        GameServer.Account a = gs.account(from);
        // game, zone, sentAt, inviter, quota, room, game name, -, seats (the client keeps it as setting 33)
        gs.push(to, 0x060107, "" + game, "" + zone, "" + sentAt, GameServer.esc(a.nickname), "4",
                GameServer.esc("麻雀館" + zone + "號桌"), GameServer.esc("蛙蛙麻將"), "", "4");
        return sentAt;
    }

    /** The player comes online: every online account that has them as a friend gets 0x020105. */
    public void cameOnline(long uid) {
        if (state(uid) == OFFLINE) states.put(uid, FREE);
        GameServer.Account a = gs.account(uid);
        for (GameServer.Account other : gs.accounts()) {
            if (other.uid != uid && gs.isOnline(other.uid) && friendsOf(other.uid).contains(uid)) {
                gs.push(other.uid, 0x020105, "" + uid, "1", "0", "", "0", GameServer.esc(a.nickname));
            }
        }
    }

    // ---------------------------------------------------------------- request shapes

    private boolean me(GameServer.Req r, int i) {
        return r.s().account != null && r.is(i, "" + r.uid());
    }

    private GameServer.Account other(GameServer.Req r, int i) {
        GameServer.Account a = gs.account(r.str(i));
        return a == null || a.uid == r.uid() || !r.str(i).equals("" + a.uid) ? null : a;
    }

    private Invitation pending(GameServer.Req r) {
        if (r.s().account == null) return null;
        synchronized (invitations) {
            for (Invitation i : invitations) {
                if (i.to == r.uid() && r.is(0, "" + i.game) && r.is(1, "" + i.zone) && r.is(2, "" + i.sentAt)) return i;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- handlers

    private void list(GameServer.Req r) throws IOException {
        long me = r.uid();
        List<GameServer.Account> players = new ArrayList<>();
        if (r.is(1, "12")) {
            for (GameServer.Account a : gs.accounts()) if (a.uid != me) players.add(a);
            players.sort((x, y) -> Long.compare(x.uid, y.uid));
            if (players.isEmpty()) {
                GameServer.result(r.s(), 6, 1, 12, 1, "暫時沒有可約戰的玩家", 0);
                return;
            }
            sendList(r, 2, players);
        } else {
            for (long id : friendsOf(me)) if (gs.account(id) != null) players.add(gs.account(id));
            players.sort((x, y) -> Long.compare(x.uid, y.uid));
            sendList(r, 3, players);
        }
    }

    private void online(GameServer.Req r) throws IOException {
        List<GameServer.Account> players = new ArrayList<>();
        for (long id : friendsOf(r.uid())) if (gs.account(id) != null) players.add(gs.account(id));
        players.sort(java.util.Comparator.comparing((GameServer.Account a) -> state(a.uid) == OFFLINE)
                .thenComparing(a -> a.uid));
        sendList(r, 4, players);
    }

    /** 0x030102: kind, n, then per player id, name, level, -, gender, avatar, level, state, coins, exp, state text, -, state. */
    private void sendList(GameServer.Req r, int kind, List<GameServer.Account> players) throws IOException {
        String[] f = new String[2 + players.size()];
        f[0] = "" + kind;
        f[1] = "" + players.size();
        for (int i = 0; i < players.size(); i++) {
            GameServer.Account a = players.get(i);
            int st = state(a.uid);
            f[2 + i] = GameServer.sub(a.uid, GameServer.esc(a.nickname), a.level, "", a.gender, a.avatar, a.level, st,
                    a.coins, a.exp, GameServer.esc(STATE_TEXT[st]), "", st);
        }
        r.s().send(0x030102, f);
    }

    /** 0x030107: id, level, exp, gender, coins, -, avatar, state, 0, -, 0, 0, wins, losses, 0, draws (16 fields). */
    private void detail(GameServer.Req r) throws IOException {
        GameServer.Account a = other(r, 2);
        ProfileService.Pet p = a.pet;
        r.s().send(0x030107, "" + a.uid, "" + a.level, "" + a.exp, "" + a.gender, "" + a.coins, "", "" + a.avatar,
                "" + state(a.uid), "0", "", "0", "0", "" + p.wins, "" + p.losses, "0", "" + p.draws);
    }

    private void challenge(GameServer.Req r) throws IOException {
        GameServer.Account target = other(r, 1);
        int game = Integer.parseInt(r.str(2)), zone = Integer.parseInt(r.str(3));
        boolean client = gs.isOnline(target.uid), takes = !client && state(target.uid) == FREE
                && !refusing.contains(target.uid);
        long me = r.uid();
        // the challenger waits at a table of the zone (once the client has built it: it shows the table right after
        // sending); a server player who takes the challenge sits down there
        later(() -> {
            TableService t = TableService.get();
            if (takes || t.table(me) == null) t.challenge(me, zone, takes ? target.uid : 0);
            if (client && state(target.uid) == FREE) invite(me, target.uid, game, zone);
            else if (!takes) refuse(me, game, zone, target.uid);
        });
    }

    private static void later(Runnable step) {
        CompletableFuture.delayedExecutor(TableService.get().seatDelayMs, TimeUnit.MILLISECONDS).execute(step);
    }

    private void answer(GameServer.Req r) throws IOException {
        Invitation i = pending(r);
        synchronized (invitations) { invitations.remove(i); }
        if (r.is(4, "1")) refuse(i.from, i.game, i.zone, i.to);
        // accepted: the invitee sits down at a table of the zone with the inviter (a server player)
        else later(() -> TableService.get().challenge(i.to, i.zone, gs.isOnline(i.from) ? 0 : i.from));
    }

    /** 0x060108 to the challenger: game, zone, 0, the one who refused, 1. */
    private void refuse(long to, int game, int zone, long who) {
        gs.push(to, 0x060108, "" + game, "" + zone, "0", "" + who, "1");
    }

    private void change(GameServer.Req r) throws IOException {
        GameServer.Account target = other(r, 1);
        Set<Long> mine = friendsOf(r.uid());
        if (r.is(4, "1")) {
            if (mine.contains(target.uid)) {
                GameServer.result(r.s(), 6, 1, 12, 1, target.nickname + "已經是您的好友", 0);
                return;
            }
            mine.add(target.uid);
            friendsOf(target.uid).add(r.uid());
            GameServer.result(r.s(), 3, 1, 5, 0, "已將" + target.nickname + "加為好友", 0);
        } else {
            mine.remove(target.uid);
            friendsOf(target.uid).remove(r.uid());
            GameServer.result(r.s(), 3, 1, 5, 0, "已解除與" + target.nickname + "的好友關係", 0);
        }
    }
}
