// Part of the game-server stand-in (not the real server): 我的地盤 (profile, pet, avatars) and 個人設置.
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.imageio.ImageIO;

/**
 * The requests of PetScreen and ProfileSettingsScreen, answered from the account's stored profile and pet:
 * - pet profile: sendItemTrade(petId, 1, 0) -> 0x010103;
 * - pet image: sendTrade(1, 3, petId, imageId, 0, 0) -> 0x010107 mode 1 (the client keeps it in its record store);
 * - avatars: sendTrade(2, 3, 0, "0", start, 8) -> 0x010107 mode 2, one page of the price list from start (1-based);
 *   sendTrade(2, 3, id, "0", 0, 0) (GameClient.markSeen) -> the one avatar with that id;
 * - saves: sendProfile(11 values) -> type-0 result (1,1,4); a success has already changed the stored profile, so the
 *   next profile request (0x010102, built by GameServer.profile with fill below) shows it.
 */
public final class ProfileService {
    /** A pet: every account has one. Public fields, so that tests can set them. */
    public static final class Pet {
        public volatile String nickname = "";
        /** 1..5 = 金木水火土; type picks the built-in pet picture 91+type-1 (1..8). */
        public volatile int element = 1, type = 1, level = 1, exp = 0, life = 100, wins, losses, draws;
        /** 0 hatching, 1 online (掛線), 2 sleeping, 8 impounded, 9 missing; feed 1 by hand, 2 automatic. */
        public volatile int status = 2, feedMode = 2;
        /** Play for coins while online: -1 not allowed, 0 no limit, else the coin limit. */
        public volatile int autoLimit = -1;
        /** The pet's picture, sent by 0x010107 mode 1. */
        public volatile int image = 201;
    }

    /** The avatar shop's price list: {avatar id, price in coins}. Ids up to 11 are the built-in ones. */
    static final int[][] AVATARS = {{12, 300}, {13, 300}, {14, 500}, {15, 500}, {16, 800}, {17, 800}, {18, 1000},
            {19, 1000}, {20, 1500}, {21, 1500}, {22, 2000}, {23, 2000}, {24, 3000}, {25, 3000}, {26, 5000},
            {27, 5000}, {28, 8000}};

    /**
     * Some answers come after a phone network's delay, as the client relies on one: it sends before it is ready for
     * the answer. PetScreen asks for the own profile (我的檔案) before init() resets the list that the answer fills,
     * and after a save it puts its canvas back (Display.setCurrent, which takes effect later) and drops a (1,1,4)
     * result that arrives while its form is still current. Answered at once, both are lost now and then.
     */
    static final long DELAY_MS = 300;

    static void networkDelay() {
        try {
            Thread.sleep(DELAY_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private ProfileService() { }

    static void install(GameServer gs) {
        // sendItemTrade(petId, 1, 0): petId, 1, 0, "0"
        gs.addRule("pet", r -> r.untyped(4) && r.is(1, "1") && r.is(2, "0") && r.is(3, "0"), r -> pet(gs, r));
        // sendTrade(1|2, 3, id, key, start, size): 7 fields ending in "0"
        gs.addRule("photo", r -> r.untyped(7) && (r.is(0, "1") || r.is(0, "2")) && r.is(1, "3") && r.is(6, "0"),
                r -> photo(gs, r));
        // sendProfile: uid, password, nickname, gender, buyAvatar, spectate, petNickname, 0, status, feed, null, limit
        gs.addRule("save", r -> r.untyped(12) && r.s().account != null && r.is(0, "" + r.uid()) && r.is(7, "0"),
                r -> save(r));
    }

    /** The pet id of an account (kept below 2^31, as the client parses it as an int). */
    public static long petId(GameServer.Account a) {
        return a.uid + 60000000L;
    }

    /** Fills the 0x010102 fields that PetScreen shows (GameServer.profile calls this). */
    static void fill(GameServer.Account a, String[] f) {
        Pet p = a.pet;
        f[6] = GameServer.esc(a.photoKey); // photo: "b11" or "s..." = built-in picture 112
        f[11] = "" + (a.level * 10);       // 魅力
        f[15] = "" + petId(a);             // setting 20: has a pet
        f[19] = "" + a.spectate;           // setting 17
        f[21] = GameServer.esc(p.nickname); // 寵物
        f[29] = "" + p.type;               // pet show id, <= 66: built-in
        f[31] = "1";
        f[32] = "" + p.type;               // built-in pet picture 91+type-1
        f[33] = p.status == 0 ? "0" : "1"; // 0 = hatching
    }

    private static void pet(GameServer gs, GameServer.Req r) throws IOException {
        GameServer.Account a = owner(gs, Long.parseLong(r.str(0)));
        if (a == null) return;
        Pet p = a.pet;
        r.s().send(0x010103, "", "" + petId(a), GameServer.esc(p.nickname), "" + p.element, "" + p.status,
                "" + p.image, "", "", "" + p.level, "" + (p.level * 100), "" + p.life, "" + p.exp, "" + p.wins,
                "" + p.losses, "" + p.draws, "" + p.feedMode, "" + p.autoLimit, "0");
    }

    private static void photo(GameServer gs, GameServer.Req r) throws IOException {
        if (r.is(0, "1")) {
            GameServer.Account a = owner(gs, Long.parseLong(r.str(2)));
            if (a == null || !r.is(3, "" + a.pet.image)) {
                r.s().send(0x010107, "1", "0", "0");
                return;
            }
            r.s().send(0x010107, "1", "1", GameServer.sub(a.pet.image, 0, png(a.pet.image, 60, 80), 0), "0");
            return;
        }
        long id = Long.parseLong(r.str(2));
        int start = Integer.parseInt(r.str(4)), size = Integer.parseInt(r.str(5));
        int from = 0, to = 0;
        if (id > 0) {
            for (int i = 0; i < AVATARS.length; i++) if (AVATARS[i][0] == id) { from = i; to = i + 1; }
        } else {
            from = Math.max(start - 1, 0);
            to = Math.min(from + size, AVATARS.length);
        }
        String[] f = new String[Math.max(to - from, 0) + 3];
        f[0] = "2";
        f[1] = "" + (f.length - 3);
        for (int i = from; i < to; i++) f[2 + i - from] = GameServer.sub(AVATARS[i][0], 0, png(AVATARS[i][0], 25, 25), AVATARS[i][1]);
        f[f.length - 1] = id <= 0 && to < AVATARS.length ? "1" : "0";
        r.s().send(0x010107, f);
    }

    private static void save(GameServer.Req r) throws IOException {
        networkDelay();
        GameServer.Account a = r.s().account;
        Pet p = a.pet;
        String pwd = r.str(1), nick = unesc(r.str(2)), petNick = unesc(r.str(6));
        int gender = Integer.parseInt(r.str(3)), buy = Integer.parseInt(r.str(4)), spectate = Integer.parseInt(r.str(5));
        int status = Integer.parseInt(r.str(8)), feed = Integer.parseInt(r.str(9)), limit = Integer.parseInt(r.str(11));
        if (buy > 0) {
            int price = -1;
            for (int[] av : AVATARS) if (av[0] == buy) price = av[1];
            if (price < 0) {
                GameServer.result(r.s(), 1, 1, 4, 1, "頭像不存在", 0);
                return;
            }
            if (a.vip == 1) price = price * 4 / 5;
            if (a.coins < price) {
                GameServer.result(r.s(), 1, 1, 4, 1, "蛙幣不足", 0);
                return;
            }
            a.coins -= price;
            a.avatar = buy;
        }
        if (!pwd.isEmpty()) a.password = pwd;
        if (!nick.isEmpty()) a.nickname = nick;
        if (gender > 0) a.gender = gender;
        if (spectate >= 0) a.spectate = spectate;
        if (!petNick.isEmpty()) p.nickname = petNick;
        if (status >= 0) p.status = status;
        if (feed >= 0) p.feedMode = feed;
        if (limit >= -1) p.autoLimit = limit;
        GameServer.result(r.s(), 1, 1, 4, 0, "", 0);
    }

    private static GameServer.Account owner(GameServer gs, long petId) {
        return gs.account(petId - 60000000L);
    }

    /** Undoes UiUtils.escapeString (%XX). */
    static String unesc(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < b.length; i++) {
            if (b[i] == '%' && i + 2 < b.length) {
                out.write(Integer.parseInt(new String(b, i + 1, 2, StandardCharsets.US_ASCII), 16));
                i += 2;
            } else {
                out.write(b[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** A small PNG, its colour taken from the id, base64-encoded as 0x010107 carries it. */
    static String png(int id, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((id % 17) / 17f, 0.6f, 0.9f)));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.BLACK);
        g.drawRect(0, 0, w - 1, h - 1);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
