// Part of the game-server stand-in (stubs/GameServer.java), not the real server: mailbox, system announcements and flash news.
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

/**
 * Mail per account (system box 2, personal box 3), the system announcements (box 1) and the flash news (蛙蛙閃報),
 * all in memory. Every request of the mailbox comes without a type, so the rules tell them apart by shape, by the
 * mail ids the account holds and by the session's state:
 * - empty payload: sendHeartbeat (我的信箱 in the hub, and after the login) and sendEmptyPacket (查看新消息 in the
 *   quick menu, 下一條 in the pop-up) are the same bytes. At a table (TableService), where the hub and its mailbox
 *   cannot be reached, it is the next new mail in the pop-up (0x04010b: the mail that came first, else the oldest
 *   unread); elsewhere the mailbox summary (0x040107; the first one after a login also brings the flash news, 0x010109);
 * - [box, 1, 100]: a list (0x040103 for box 1, 0x040102 for boxes 2 and 3);
 * - [id, box]: the detail (0x040105); the same pair again for the mail last shown (detail or pop-up) is its delete
 *   (detail and delete are the same bytes; re-opening the mail just read is therefore taken as a delete);
 *   [id, 1|2] for a request mail (type 3, kept in the personal box) accepts or rejects it;
 * - [box]: clears a box; [to, 1, text]: a mail to a player; [1|3, 1, text, cost]: a group mail to friends or team;
 * - [text, 0, 0, cost]: publishes a flash news (type-0 result 4,4,17; level 2 or more; the coins are taken).
 */
public final class MailService {
    public static final int SYSTEM_BOX = 2, PERSONAL_BOX = 3, NOTICE_BOX = 1;
    /** Items of the price table (MessageScreen:68-69): a flash news, a group mail to the friends, to the team. */
    public static final int NEWS_ITEM = 781, FRIENDS_ITEM = 786, TEAM_ITEM = 787;

    /** One mail. status: 0 unread, 2 read, 6 request answered (answer 1 accepted, 2 rejected). */
    public static final class Mail {
        public final long id, to, from;
        public final int box, type, level;
        public final String fromName, subject, text, time;
        public volatile int status, answer;

        Mail(long id, long to, int box, long from, String fromName, int type, int level, String subject, String text) {
            this.id = id;
            this.to = to;
            this.box = box;
            this.from = from;
            this.fromName = fromName;
            this.type = type;
            this.level = level;
            this.subject = subject == null ? "" : subject;
            this.text = text;
            this.time = now();
        }

        public String toString() {
            return "Mail[" + id + " box " + box + " from " + from + " type " + type + " status " + status + ": " + text + "]";
        }
    }

    /** A system announcement or a flash news. */
    public record Note(long id, String from, String title, String text, String time) {}

    /** What a session has been shown: new mail not yet popped up, the mail last shown, whether the news came. */
    private static final class State {
        final Deque<Long> fresh = new ArrayDeque<>();
        long shown = -1;
        boolean newsSent;
    }

    private static MailService current;

    private final GameServer gs;
    private final List<Mail> mail = new ArrayList<>();
    private final List<Note> notices = new ArrayList<>();
    private final List<Note> news = new ArrayList<>();
    private final Map<GameServer.Session, State> states = new WeakHashMap<>();
    private final AtomicLong nextId = new AtomicLong(5001);
    /** Told when a request mail (type 3) is accepted (answer 1) or rejected (2); FriendService may act on it. */
    public volatile java.util.function.Consumer<Mail> answered = m -> { };
    /** Who gets a group mail: group 1 = friends, 3 = team. Nobody until the feature that keeps those lists sets it. */
    public volatile Function<GameServer.Account, Collection<GameServer.Account>> friends = a -> List.of(), team = a -> List.of();

    private MailService(GameServer gs) {
        this.gs = gs;
        notices.add(new Note(101, "", "歡迎來到蛙蛙麻將", "歡迎來到蛙蛙麻將！每日登入即可與好友一同遊戲。", now()));
    }

    /** The service installed on the running game server. */
    public static MailService get() { return current; }

    static void install(GameServer gs) {
        MailService m = new MailService(gs);
        current = m;
        gs.prices.put(NEWS_ITEM, new Object[] {1, 100L, "蛙蛙閃報"});
        gs.prices.put(FRIENDS_ITEM, new Object[] {1, 200L, "群發好友"});
        gs.prices.put(TEAM_ITEM, new Object[] {1, 300L, "群發戰隊"});
        gs.addRule("mailbox", r -> r.untyped(0), m::summary);
        gs.addRule("new-mail", r -> r.untyped(0) && r.s().account != null && m.playing(r.uid()) && m.unread(r.uid()) > 0,
                m::popup);
        gs.addRule("mail-list", r -> r.untyped(3) && box(r, 0) > 0 && r.is(1, "1") && r.is(2, "100"), m::list);
        gs.addRule("mail-detail", r -> r.untyped(2) && m.own(r) != null && m.own(r).box == box(r, 1)
                || r.untyped(2) && box(r, 1) == NOTICE_BOX && m.notice(num(r.str(0))) != null, m::detail);
        gs.addRule("mail-delete", r -> r.untyped(2) && m.own(r) != null && m.own(r).box == box(r, 1)
                && m.state(r.s()).shown == m.own(r).id, m::delete);
        gs.addRule("mail-answer", r -> r.untyped(2) && m.own(r) != null && m.own(r).type == 3 && m.own(r).box != box(r, 1)
                && (r.is(1, "1") || r.is(1, "2")), m::answer);
        gs.addRule("mail-clear", r -> r.untyped(1) && r.s().account != null && box(r, 0) > NOTICE_BOX, m::clear);
        gs.addRule("mail-send", r -> r.untyped(3) && r.s().account != null && r.is(1, "1") && num(r.str(0)) >= 4, m::send);
        gs.addRule("mail-group", r -> r.untyped(4) && r.s().account != null && (r.is(0, "1") || r.is(0, "3")) && r.is(1, "1")
                && num(r.str(3)) >= 0, m::group);
        gs.addRule("flash-news", r -> r.untyped(4) && r.s().account != null && r.is(1, "0") && r.is(2, "0")
                && num(r.str(3)) >= 0 && !(num(r.str(0)) >= 0 && r.is(3, "0")), m::publish);
    }

    // ---------------------------------------------------------------- controls (tests and other features)

    /** Puts a mail in the account's box (personal if from a player, else system) and tells the user if online. */
    public synchronized Mail sendMail(long to, long from, String fromName, int type, String subject, String text) {
        GameServer.Account from_ = gs.account(from);
        Mail m = new Mail(nextId.getAndIncrement(), to, from > 0 || type == 3 ? PERSONAL_BOX : SYSTEM_BOX, from,
                fromName != null ? fromName : from_ != null ? from_.nickname : "", type, from_ != null ? from_.level : 0,
                subject, text);
        mail.add(m);
        GameServer.Account a = gs.account(to);
        GameServer.Session s = a == null ? null : a.session;
        if (s != null) {
            state(s).fresh.add(m.id);
            // Packet 0x04020c: top-right icon, the top-left one when field 8 is 1 (box full), scroll "新消息：" + field 5
            gs.push(to, 0x04020c, "" + m.id, "" + m.box, "" + m.type, "0", GameServer.esc(m.subject),
                    GameServer.esc(m.fromName), "" + m.level, "" + m.from, full(to, m.box) ? "1" : "0", m.time);
        }
        return m;
    }

    /** Adds a system announcement (box 1). */
    public synchronized Note announce(String title, String text) {
        Note n = new Note(nextId.getAndIncrement(), "", title, text, now());
        notices.add(0, n);
        return n;
    }

    /** Broadcasts a flash news to every user online (0x010209) and keeps it (the last 20) for later logins. */
    public Note publishNews(String from, String text) {
        Note n;
        synchronized (this) {
            n = new Note(nextId.getAndIncrement(), from, "", text, now());
            news.add(n);
            while (news.size() > 20) news.remove(0);
        }
        for (GameServer.Account a : gs.accounts()) {
            if (a.session != null) gs.push(a.uid, 0x010209, "5", "1", newsField(n));
        }
        return n;
    }

    /** The account's mail, oldest first. */
    public synchronized List<Mail> mails(long uid) {
        List<Mail> out = new ArrayList<>();
        for (Mail m : mail) if (m.to == uid) out.add(m);
        return out;
    }

    // ---------------------------------------------------------------- request handlers

    private synchronized void summary(GameServer.Req r) throws IOException {
        long uid = r.uid();
        if (r.s().account == null) return;
        int[] total = new int[2], unread = new int[2];
        for (Mail m : mails(uid)) {
            total[m.box - SYSTEM_BOX]++;
            if (m.status < 2) unread[m.box - SYSTEM_BOX]++;
        }
        // Packet 0x040107: n, then 4 columns of n sub-fields: box id, total, unread, capacity (MessageScreen.loadData)
        r.s().send(0x040107, "2", GameServer.sub(SYSTEM_BOX, PERSONAL_BOX), GameServer.sub(total[0], total[1]),
                GameServer.sub(unread[0], unread[1]), GameServer.sub(GameServer.MAIL_CAPACITY, GameServer.MAIL_CAPACITY));
        State st = state(r.s());
        if (!st.newsSent && !news.isEmpty()) {
            String[] f = new String[2 + news.size()];
            f[0] = "5";
            f[1] = "" + news.size();
            for (int i = 0; i < news.size(); i++) f[2 + i] = newsField(news.get(i));
            r.s().send(0x010109, f);
        }
        st.newsSent = true;
    }

    private synchronized void popup(GameServer.Req r) throws IOException {
        State st = state(r.s());
        Mail m = null;
        while (m == null && !st.fresh.isEmpty()) m = byId(r.uid(), st.fresh.poll());
        for (Mail u : mails(r.uid())) if (m == null && u.status < 2) m = u;
        m.status = 2;
        st.shown = m.id;
        // Packet 0x04010b → NoticeScreen.showNotice: msgId, box, sender id, sender, type, time, subject, text, -, more
        r.s().send(0x04010b, "" + m.id, "" + m.box, "" + m.from, GameServer.esc(m.fromName), "" + m.type, m.time,
                GameServer.esc(m.subject), GameServer.esc(m.text), "" + m.status, unread(r.uid()) > 0 ? "1" : "0");
    }

    private synchronized void list(GameServer.Req r) throws IOException {
        int box = box(r, 0);
        if (box == NOTICE_BOX) {
            // Packet 0x040103: n, then columns id, int, long, time, title
            String[][] c = new String[5][notices.size()];
            for (int i = 0; i < notices.size(); i++) {
                Note n = notices.get(i);
                c[0][i] = "" + n.id();
                c[1][i] = "0";
                c[2][i] = "0";
                c[3][i] = n.time();
                c[4][i] = GameServer.esc(n.title());
            }
            r.s().send(0x040103, "" + notices.size(), join(c[0]), join(c[1]), join(c[2]), join(c[3]), join(c[4]));
            return;
        }
        List<Mail> in = new ArrayList<>();
        for (Mail m : mails(r.uid())) if (m.box == box) in.add(0, m);
        // Packet 0x040102: n, then columns id, sender id, flag, status, type, level, time, source, sender
        String[][] c = new String[9][in.size()];
        for (int i = 0; i < in.size(); i++) {
            Mail m = in.get(i);
            String[] row = {"" + m.id, "" + m.from, "0", "" + m.status, "" + m.type, "" + m.level, m.time,
                    GameServer.esc(m.subject), GameServer.esc(m.fromName)};
            for (int k = 0; k < 9; k++) c[k][i] = row[k];
        }
        String[] f = new String[10];
        f[0] = "" + in.size();
        for (int k = 0; k < 9; k++) f[1 + k] = join(c[k]);
        r.s().send(0x040102, f);
    }

    private synchronized void detail(GameServer.Req r) throws IOException {
        Mail m = own(r);
        if (m == null || m.box != box(r, 1)) {
            Note n = notice(num(r.str(0)));
            r.s().send(0x040105, GameServer.esc(n.text()), "0", "-1");
            return;
        }
        if (m.status < 2) m.status = 2;
        State st = state(r.s());
        st.shown = m.id;
        st.fresh.remove(m.id);
        // Packet 0x040105: text, flag (1 = the request was answered), top-right icon (1 while unread mail is left)
        r.s().send(0x040105, GameServer.esc(m.text), m.status >= 6 ? "1" : "0", unread(r.uid()) > 0 ? "1" : "0");
    }

    private synchronized void delete(GameServer.Req r) {
        Mail m = own(r);
        mail.remove(m);
        State st = state(r.s());
        st.shown = -1;
        st.fresh.remove(m.id);
    }

    private synchronized void answer(GameServer.Req r) {
        Mail m = own(r);
        m.status = 6;
        m.answer = Integer.parseInt(r.str(1));
        answered.accept(m);
    }

    private synchronized void clear(GameServer.Req r) {
        int box = box(r, 0);
        State st = state(r.s());
        for (Mail m : mails(r.uid())) {
            if (m.box == box) {
                mail.remove(m);
                st.fresh.remove(m.id);
            }
        }
    }

    private void send(GameServer.Req r) throws IOException {
        GameServer.Account a = r.s().account, to = gs.account(num(r.str(0)));
        if (to == null) {
            GameServer.result(r.s(), 4, 1, 4, 1, "對方蛙號不存在", 0);
        } else if (full(to.uid, PERSONAL_BOX)) {
            GameServer.result(r.s(), 4, 1, 4, 1, "對方信箱已滿", 0);
        } else {
            sendMail(to.uid, a.uid, a.nickname, 1, "", unesc(r.f()[2]));
            GameServer.result(r.s(), 4, 1, 4, 0, "", 0);
        }
    }

    private void group(GameServer.Req r) throws IOException {
        GameServer.Account a = r.s().account;
        long cost = cost(a, r.is(0, "1") ? FRIENDS_ITEM : TEAM_ITEM);
        Collection<GameServer.Account> to = (r.is(0, "1") ? friends : team).apply(a);
        if (a.coins < cost) {
            GameServer.result(r.s(), 4, 1, 4, 1, "蛙幣不足", 0);
            return;
        }
        a.coins -= cost;
        String text = unesc(r.f()[2]);
        for (GameServer.Account b : to) if (!full(b.uid, PERSONAL_BOX)) sendMail(b.uid, a.uid, a.nickname, 1, "", text);
        GameServer.result(r.s(), 4, 1, 4, 0, "", 0);
    }

    private void publish(GameServer.Req r) throws IOException {
        GameServer.Account a = r.s().account;
        long cost = cost(a, NEWS_ITEM);
        if (a.level < 2) {
            GameServer.result(r.s(), 4, 4, 17, 1, "2級以上玩家才可發送閃報", 0);
        } else if (a.coins < cost) {
            GameServer.result(r.s(), 4, 4, 17, 1, "蛙幣不足", 0);
        } else {
            a.coins -= cost;
            GameServer.result(r.s(), 4, 4, 17, 0, "", 0);
            publishNews(a.nickname, unesc(r.f()[0]));
        }
    }

    // ---------------------------------------------------------------- helpers

    private State state(GameServer.Session s) {
        synchronized (states) {
            return states.computeIfAbsent(s, k -> new State());
        }
    }

    /** The account's mail whose id is field 0, or null. */
    private Mail own(GameServer.Req r) {
        return r.s().account == null ? null : byId(r.uid(), num(r.str(0)));
    }

    private synchronized Mail byId(long uid, long id) {
        for (Mail m : mail) if (m.id == id && m.to == uid) return m;
        return null;
    }

    private synchronized Note notice(long id) {
        for (Note n : notices) if (n.id() == id) return n;
        return null;
    }

    /** True while the user sits at a table (TableService): the quick menu's 查看新消息 is then the only empty request. */
    private boolean playing(long uid) {
        TableService t = TableService.get();
        return t != null && t.table(uid) != null;
    }

    private int unread(long uid) {
        int n = 0;
        for (Mail m : mails(uid)) if (m.status < 2) n++;
        return n;
    }

    private boolean full(long uid, int box) {
        int n = 0;
        for (Mail m : mails(uid)) if (m.box == box) n++;
        return n >= GameServer.MAIL_CAPACITY;
    }

    private static String newsField(Note n) {
        // Packet 0x010109/0x010209 entry: id, kind, time, sender, time text (shown as 發佈時間), text, flag (1 = hidden)
        return GameServer.sub(n.id(), 0, System.currentTimeMillis() / 1000, GameServer.esc(n.from()), n.time(),
                GameServer.esc(n.text()), 0);
    }

    /** The item's price from the table, with the VIP discount the client applies (MessageScreen:71-77). */
    private long cost(GameServer.Account a, int item) {
        long p = Math.max(0, gs.price(item));
        return a.vip == 1 ? p * 8 / 10 : p;
    }

    /** Field i as a box id 1..3, else 0. */
    private static int box(GameServer.Req r, int i) {
        long b = i < r.n() ? num(r.str(i)) : -1;
        return b >= 1 && b <= 3 ? (int) b : 0;
    }

    /** A decimal number, or -1. */
    private static long num(String s) {
        if (s.isEmpty() || s.length() > 18) return -1;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) < '0' || s.charAt(i) > '9') return -1;
        return Long.parseLong(s);
    }

    private static String join(String[] parts) { return String.join("}", parts); }

    /** Undoes UiUtils.escapeString (%XX) on a field as the client sends it. */
    static String unesc(byte[] f) {
        String s = new String(f, StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 3 <= s.length()) {
                sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }
}
