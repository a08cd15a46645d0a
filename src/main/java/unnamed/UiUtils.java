/*
 * Low-level helpers for the client: a codec for protocol fields, string and array utilities,
 * storage of byte blobs in the device's record stores, text measuring and wrapping, and drawing
 * routines built on the MIDP Graphics API. Almost every method is a stateless static function. The
 * exceptions are the emoticon width, cached lazily from the first font passed in, and the
 * translucent fill tile, cached per ARGB value; both are static fields shared by every caller.
 * Text width and wrapping agree on emoticon codes: each counts three characters as one icon-wide
 * glyph. The draw helpers change the Graphics colour, and some change its font, without restoring
 * them, but they put back any clip they narrow.
 */
package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class UiUtils {
    public static final String RES_PATH = "/res.bin";
    /**
     * Negative means not yet measured; emoticonWidth(Font) fills it in once and then keeps it,
     * even for later calls with a different font.
     */
    private static int emoticonWidth = -1;
    /**
     * Colour of the cached tile; a different ARGB value makes drawTiledBackground build a new
     * tile, so alternating two translucent colours rebuilds on every call.
     */
    private static int tileArgb;
    private static Image tile;

    // ---- wire codec: numbers are ASCII decimal; only the frame length is binary ----
    public static byte[] intToBytes(int v) { return String.valueOf(v).getBytes(); }
    public static byte[] longToBytes(long v) { return String.valueOf(v).getBytes(); }
    /**
     * Big-endian two-byte length, the inverse of readUnsignedShort; only the low 16 bits of v
     * survive, so 65536 encodes like 0.
     */
    public static byte[] shortToBytes(int v) { return new byte[] { (byte) (v >> 8), (byte) v }; }
    public static int readUnsignedShort(byte[] b) { return ((b[0] & 0xFF) << 8) | (b[1] & 0xFF); }

    /**
     * The cast keeps only the low 32 bits: "4294967297" parses to 4294967297L and comes back as 1.
     */
    public static int parseIntBytes(byte[] b) { return (int) parseLongBytes(b); }

    /**
     * Null, blank, non-numeric and out-of-range input all give 0, because Long.parseLong throws
     * NumberFormatException on overflow and that is caught here.
     */
    public static long parseLongBytes(byte[] b) {
        if (b == null) return 0;
        String s = new String(b).trim();
        if (s.length() == 0) return 0;
        try { return Long.parseLong(s); } catch (NumberFormatException e) { return 0; }
    }

    /**
     * Always returns separators + 1 pieces, so empty fields survive: with sep '|', "1||2|" gives
     * "1", "", "2", "". Null input gives a single empty piece, never an empty array.
     */
    public static byte[][] splitBytes(byte[] data, byte sep) {
        if (data == null) return new byte[][] { new byte[0] };
        int n = 1;
        for (int i = 0; i < data.length; i++) if (data[i] == sep) n++;
        byte[][] out = new byte[n][];
        int start = 0, k = 0;
        // Running i up to data.length, with i == data.length treated as a separator, flushes the
        // last field with no extra pass after the loop.
        for (int i = 0; i <= data.length; i++) {
            if (i == data.length || data[i] == sep) {
                out[k] = new byte[i - start];
                System.arraycopy(data, start, out[k++], 0, i - start);
                start = i + 1;
            }
        }
        return out;
    }

    public static byte toByte(int v) { return (byte) v; }

    // Free text: '%', '}' and DEL (and other control chars) become %XX, so a field never holds 0x7D or 0x7F.
    public static String escapeString(String s) {
        if (s == null) return null;
        StringBuffer sb = new StringBuffer(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' || c == '}' || c == 127 || c < 32) {
                sb.append('%').append("0123456789ABCDEF".charAt((c >> 4) & 15)).append("0123456789ABCDEF".charAt(c & 15));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String unescapeString(String s) {
        // With no '%' the same reference is returned without copying.
        if (s == null || s.indexOf('%') < 0) return s;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int hi, lo;
            // Decodes only a complete "%XX" with two valid hex digits (either case). A lone or
            // truncated '%', as in "50%" or "%G1", is copied through unchanged.
            if (c == '%' && i + 2 < s.length() && (hi = hexValue(s.charAt(i + 1))) >= 0
                    && (lo = hexValue(s.charAt(i + 2))) >= 0) {
                sb.append((char) ((hi << 4) | lo));
                i += 2;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static int hexValue(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        return -1;
    }

    public static String decodeText(String s) { return unescapeString(s); }

    // Drops "<...>" markup; text without a closing '>' is kept.
    public static String stripMetaTag(String s) {
        if (s == null || s.indexOf('<') < 0) return s;
        StringBuffer sb = new StringBuffer(s.length());
        int i = 0, open;
        while ((open = s.indexOf('<', i)) >= 0) {
            int close = s.indexOf('>', open);
            if (close < 0) break;
            sb.append(s.substring(i, open));
            i = close + 1;
        }
        sb.append(s.substring(i));
        return sb.toString();
    }

    // ---- strings ----
    public static String replace(String s, String from, String to) {
        // An empty or null pattern returns s unchanged; without this, indexOf("") would match at
        // every position and the loop would never end.
        if (s == null || from == null || from.length() == 0) return s;
        int i = s.indexOf(from);
        if (i < 0) return s;
        StringBuffer sb = new StringBuffer(s.length() + 16);
        int start = 0;
        // Matches are taken left to right and do not overlap: replace("aaa", "aa", "b") gives
        // "ba". A null replacement deletes the matches.
        for (; i >= 0; i = s.indexOf(from, start)) {
            sb.append(s.substring(start, i)).append(to == null ? "" : to);
            start = i + from.length();
        }
        sb.append(s.substring(start));
        return sb.toString();
    }


    /**
     * Keeps empty pieces: split("a,,b,", ",") gives "a", "", "b", "". A null or empty delimiter
     * gives the whole string as the one element, and null input gives an empty array.
     */
    public static String[] split(String s, String delim) {
        if (s == null) return new String[0];
        Vector v = new Vector();
        int start = 0, i;
        while (delim != null && delim.length() > 0 && (i = s.indexOf(delim, start)) >= 0) {
            v.addElement(s.substring(start, i));
            start = i + delim.length();
        }
        v.addElement(s.substring(start));
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    /**
     * A null array is treated as empty, so the result is never null.
     */
    public static String[] concat(String[] a, String[] b) {
        if (a == null) a = new String[0];
        if (b == null) b = new String[0];
        String[] out = new String[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * Copies into a new array one longer each call, so building a list of n values this way costs
     * O(n²) copying.
     */
    public static int[] appendInt(int[] a, int v) {
        int n = a == null ? 0 : a.length;
        int[] out = new int[n + 1];
        if (n > 0) System.arraycopy(a, 0, out, 0, n);
        out[n] = v;
        return out;
    }

    // ---- array search: index or -1 ----
    public static int indexOf(long v, long[] a) {
        for (int i = 0; a != null && i < a.length; i++) if (a[i] == v) return i;
        return -1;
    }

    public static int indexOf(int v, int[] a) {
        for (int i = 0; a != null && i < a.length; i++) if (a[i] == v) return i;
        return -1;
    }


    /**
     * The index is returned cast to a byte.
     */
    public static byte indexOfByte(byte v, byte[] a) {
        for (int i = 0; a != null && i < a.length; i++) if (a[i] == v) return (byte) i;
        return -1;
    }

    // ---- misc ----
    public static boolean isAlphanumeric(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))) return false;
        }
        return true;
    }

    public static boolean isWithinLength(String s, int max) { return s != null && s.length() <= max; }

    // Milliseconds (Packet 0x00110304 shows value/1000/60 as minutes) → "X小時Y分鐘".
    public static String formatDuration(long ms) {
        long min = ms / 60000L;
        if (min < 0) min = 0;
        return new StringBuffer().append(min / 60).append("\u5c0f\u6642").append(min % 60).append("\u5206\u9418").toString();
    }

    /**
     * An interrupt ends the sleep early and the interrupt is swallowed, so callers cannot tell a
     * short sleep from a full one.
     */
    public static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { }
    }

    // n points on a circle; point i at angle start + sweep*i/n degrees (y grows downward).
    public static int[][] circlePoints(int cx, int cy, int r, int startDeg, int sweepDeg, int n) {
        int[][] pts = new int[n][2];
        for (int i = 0; i < n; i++) {
            double a = Math.toRadians(startDeg + (double) sweepDeg * i / n);
            pts[i][0] = cx + round(r * Math.cos(a));
            pts[i][1] = cy + round(r * Math.sin(a));
        }
        return pts;
    }

    /**
     * Rounds half away from zero, so −2.5 gives −3 and 2.5 gives 3, and the point sets stay
     * symmetric about the centre.
     */
    private static int round(double d) { return (int) (d < 0 ? d - 0.5 : d + 0.5); }

    // ---- resources and record stores ----
    public static Image[] loadImages(int[] ids) {
        byte[][] blobs = ResourceReader.loadResources(ids, RES_PATH);
        if (blobs == null) return null;
        Image[] out = new Image[ids.length];
        for (int i = 0; i < ids.length; i++) {
            try {
                out[i] = Image.createImage(blobs[i], 0, blobs[i].length);
            } catch (Exception e) {
                out[i] = Image.createImage(1, 1);
            }
        }
        return out;
    }

    /**
     * Reads record 1, the only record saveRecord writes. A missing store or any failure gives
     * null, and the store is closed in every case.
     */
    public static byte[] loadRecord(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            return rs.getRecord(1);
        } catch (Throwable t) {
            return null;
        } finally {
            try { if (rs != null) rs.closeRecordStore(); } catch (Throwable t) { }
        }
    }

    /**
     * Deletes the whole store first, so the new record is the only one and gets record id 1, the
     * id loadRecord reads. Failures are silently ignored.
     */
    public static void saveRecord(byte[] data, String name) {
        RecordStore rs = null;
        try { RecordStore.deleteRecordStore(name); } catch (Throwable t) { }
        try {
            rs = RecordStore.openRecordStore(name, true);
            rs.addRecord(data, 0, data == null ? 0 : data.length);
        } catch (Throwable t) {
        } finally {
            try { if (rs != null) rs.closeRecordStore(); } catch (Throwable t) { }
        }
    }

    // ---- text measuring and wrapping ("#40".."#67" are emoticons, one icon wide) ----
    private static boolean isEmoticon(String s, int i) {
        // Needs '#' plus two more characters. Codes 40–49, 50–59 and 60–67 are accepted, 28 in
        // all, which matches the sheet being divided into 28 cells.
        if (s.charAt(i) != '#' || i + 2 >= s.length()) return false;
        char a = s.charAt(i + 1), b = s.charAt(i + 2);
        return a >= '4' && a <= '6' && b >= '0' && b <= '9' && (a != '6' || b <= '7');
    }

    private static int emoticonWidth(Font f) {
        if (emoticonWidth < 0) {
            Image[] sheet = loadImages(new int[] { 26 });
            // If the sheet cannot be loaded, the font height stands in for the icon width.
            emoticonWidth = sheet == null || sheet[0] == null ? f.getHeight() : sheet[0].getWidth() / 28;
        }
        return emoticonWidth;
    }

    /**
     * Emoticon codes are always counted here as one icon, unlike wrapText, where that is switched
     * by a flag.
     */
    public static int measureWidth(String s, Font f) {
        if (s == null) return 0;
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            if (isEmoticon(s, i)) {
                w += emoticonWidth(f);
                i += 2;
            } else {
                w += f.charWidth(s.charAt(i));
            }
        }
        return w;
    }

    // A name cut to at most max characters.
    public static String trimToWidth(Font f, String s, int max) {
        if (s == null || s.length() <= max) return s;
        return s.substring(0, max);
    }

    // Longest prefix whose pixel width fits.
    public static String trimToWidth(String s, Font f, int widthPx) {
        // Shrinks one character at a time from the end, so the cost grows with the overshoot. The
        // result can be empty when even the first character is wider than widthPx.
        if (s == null || f.stringWidth(s) <= widthPx) return s;
        int n = s.length();
        while (n > 0 && f.substringWidth(s, 0, n) > widthPx) n--;
        return s.substring(0, n);
    }


    public static String[] wrapText(String text, Font f, int width, boolean emoticons) {
        return wrapText(text, f, width, emoticons, false);
    }

    // Character wrap; '\n' always breaks; with markup "</br>" is returned as a line of its own.
    public static String[] wrapText(String text, Font f, int width, boolean emoticons, boolean markup) {
        if (text == null) return null;
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int w = 0, n = text.length();
        for (int i = 0; i < n; ) {
            char c = text.charAt(i);
            if (markup && text.startsWith("</br>", i)) {
                // A "</br>" at the start of a line does not add an empty line before the marker.
                if (line.length() > 0) lines.addElement(line.toString());
                lines.addElement("</br>");
                line.setLength(0);
                w = 0;
                i += 5;
                continue;
            }
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
                w = 0;
                i++;
                continue;
            }
            if (c == '\r') {
                i++;
                continue;
            }
            int len = emoticons && isEmoticon(text, i) ? 3 : 1;
            int tw = len == 3 ? emoticonWidth(f) : f.charWidth(c);
            // The line.length() > 0 guard stops an over-wide first glyph from producing an empty
            // line and then being placed anyway.
            if (w + tw > width && line.length() > 0) {
                lines.addElement(line.toString());
                line.setLength(0);
                w = 0;
            }
            line.append(text.substring(i, i + len));
            w += tw;
            i += len;
        }
        lines.addElement(line.toString());
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    // ---- images ----
    // Frame of a sheet of fw x fh cells laid out in rows.
    public static void drawImageTile(Graphics g, Image sheet, int frame, int x, int y, int fw, int fh) {
        if (sheet == null || fw <= 0 || fh <= 0 || frame < 0) return;
        int cols = sheet.getWidth() / fw;
        if (cols < 1) cols = 1;
        int sx = (frame % cols) * fw, sy = (frame / cols) * fh;
        if (sx + fw > sheet.getWidth() || sy + fh > sheet.getHeight()) return;
        g.drawRegion(sheet, sx, sy, fw, fh, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }


    /**
     * A negative source offset moves the destination instead. With srcX=−3, the image is drawn 3
     * pixels further right and 3 pixels narrower. The region is then cut at the image edges, and
     * nothing is drawn if nothing is left.
     */
    public static void drawImageClipped(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h) {
        if (img == null) return;
        if (srcX < 0) { x -= srcX; w += srcX; srcX = 0; }
        if (srcY < 0) { y -= srcY; h += srcY; srcY = 0; }
        if (srcX + w > img.getWidth()) w = img.getWidth() - srcX;
        if (srcY + h > img.getHeight()) h = img.getHeight() - srcY;
        if (w <= 0 || h <= 0) return;
        g.drawRegion(img, srcX, srcY, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // ---- panels and buttons ----
    public static void drawButton(Graphics g, int x, int y, int w, int h, int cOuter, int cHighlight, int cInner, int arc, int fill, String label, int labelColor) {
        fillBevelRoundRect(g, x, y, w, h, cOuter, cHighlight, cInner, arc, fill);
        if (label != null) {
            g.setColor(labelColor);
            // Vertical centring uses the font already set on g, so the caller must set that font
            // before calling.
            g.drawString(label, x + w / 2, y + (h - g.getFont().getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Three outlines, each inset one more pixel. The outer one spans x to x+w−2, since
     * drawRoundRect covers width+1 pixels.
     */
    public static void drawBevelRoundRect(Graphics g, int x, int y, int w, int h, int cOuter, int cHighlight, int cInner, int arc) {
        g.setColor(cOuter);
        g.drawRoundRect(x, y, w - 2, h - 2, arc, arc);
        g.setColor(cHighlight);
        g.drawRoundRect(x + 1, y + 1, w - 4, h - 4, arc, arc);
        g.setColor(cInner);
        g.drawRoundRect(x + 2, y + 2, w - 6, h - 6, arc, arc);
    }

    public static void fillBevelRoundRect(Graphics g, int x, int y, int w, int h, int cOuter, int cHighlight, int cInner, int arc, int fill) {
        // Passing −1 as fill leaves the interior untouched and draws only the bevel.
        if (fill != -1) {
            g.setColor(fill);
            g.fillRoundRect(x, y, w - 2, h - 2, arc, arc);
        }
        drawBevelRoundRect(g, x, y, w, h, cOuter, cHighlight, cInner, arc);
    }

    // colors: track fill, track border, thumb fill, thumb border.
    public static void drawScrollBar(Graphics g, int x, int y, int w, int trackH, int offset, int content, int[] colors) {
        if (trackH <= 0) return;
        g.setColor(colors[0]);
        g.fillRect(x, y, w, trackH);
        g.setColor(colors[1]);
        g.drawRect(x, y, w - 1, trackH - 1);
        int total = content > trackH ? content : trackH;
        int len = trackH * trackH / total;
        if (len < 4) len = 4;
        int pos = offset * trackH / total;
        if (pos > trackH - len) pos = trackH - len;
        if (pos < 0) pos = 0;
        g.setColor(colors[2]);
        g.fillRect(x, y + pos, w, len);
        g.setColor(colors[3]);
        g.drawRect(x, y + pos, w - 1, len - 1);
    }

    // ---- text drawing ----
    public static void drawOutlinedString(Graphics g, String s, int x, int y, int textColor, int outlineColor, int anchor) {
        if (s == null) return;
        g.setColor(outlineColor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(s, x, y, anchor);
    }

    public static void drawBaselineString(Graphics g, String s, int x, int y, int anchor) {
        if (s != null) g.drawString(s, x, y, anchor);
    }

    public static void drawBaselineString(Graphics g, String s, int x, int y, int textColor, int outlineColor, int anchor) {
        drawOutlinedString(g, s, x, y, textColor, outlineColor, anchor);
    }

    // ---- fills ----
    // Translucent ARGB fill: a cached RGB tile drawn over the area.
    public static void drawTiledBackground(Graphics g, int x, int y, int w, int h, int argb) {
        // Fully transparent does nothing, and fully opaque is a plain fill. Only partial alpha
        // goes through the tile, because fillRect cannot blend.
        if ((argb >>> 24) == 0 || w <= 0 || h <= 0) return;
        if ((argb >>> 24) == 0xFF) {
            g.setColor(argb & 0xFFFFFF);
            g.fillRect(x, y, w, h);
            return;
        }
        if (tile == null || tileArgb != argb) {
            int[] px = new int[32 * 32];
            for (int i = 0; i < px.length; i++) px[i] = argb;
            tile = Image.createRGBImage(px, 32, 32, true);
            tileArgb = argb;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // clipRect only intersects, so the tiles outside the area are cut off. Restoring the saved
        // clip afterwards keeps later drawing unaffected.
        g.clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += 32)
            for (int tx = x; tx < x + w; tx += 32)
                g.drawImage(tile, tx, ty, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }


    /**
     * Steps each RGB channel linearly: i=0 gives c1 and i=n−1 gives c2. With black to 0xFF0000,
     * n=3 and i=1, the red channel is 255*1/2 = 127, giving 0x7F0000. The alpha byte is dropped.
     */
    private static int blend(int c1, int c2, int i, int n) {
        if (n <= 1) return c1;
        int r = ((c1 >> 16) & 0xFF) + (((c2 >> 16) & 0xFF) - ((c1 >> 16) & 0xFF)) * i / (n - 1);
        int gr = ((c1 >> 8) & 0xFF) + (((c2 >> 8) & 0xFF) - ((c1 >> 8) & 0xFF)) * i / (n - 1);
        int b = (c1 & 0xFF) + ((c2 & 0xFF) - (c1 & 0xFF)) * i / (n - 1);
        return (r << 16) | (gr << 8) | b;
    }

    // vertical: colour runs c1 (top) to c2 (bottom); otherwise left to right.
    public static void drawGradientRect(Graphics g, int x, int y, int w, int h, int c1, int c2, boolean vertical) {
        // One-pixel line per step, so the gradient reaches c2 exactly on the last row or column.
        int n = vertical ? h : w;
        for (int i = 0; i < n; i++) {
            g.setColor(blend(c1, c2, i, n));
            if (vertical) g.drawLine(x, y + i, x + w - 1, y + i);
            else g.drawLine(x + i, y, x + i, y + h - 1);
        }
    }

    // Text centred at x+w/2, top y, coloured line by line from cTop to cBottom.
    public static void drawGradientText(Graphics g, int x, int y, int w, int h, int cTop, int cBottom, String text) {
        if (text == null) return;
        int fh = g.getFont().getHeight();
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // The whole string is drawn once per pixel row of the font. Each pass is clipped to that
        // single row in the colour for that row. The saved clip is reset before every clipRect,
        // because clipRect would otherwise keep narrowing the previous row's clip to nothing.
        for (int i = 0; i < fh; i++) {
            g.setClip(cx, cy, cw, ch);
            g.clipRect(x, y + i, w, 1);
            g.setColor(blend(cTop, cBottom, i, fh));
            g.drawString(text, x + w / 2, y, Graphics.HCENTER | Graphics.TOP);
        }
        g.setClip(cx, cy, cw, ch);
    }

    // "< text >": arrows either side of a textW-wide area, gap px apart; hAnchor LEFT puts the left arrow at x,
    // HCENTER centres the text area on x. y is the top. Text uses the current colour.
    public static void drawIconLabel(Graphics g, AnimatedSprite left, AnimatedSprite right, String text, int x, int y, int textW, int hAnchor, Font f, int gap) {
        int aw = left.getWidth();
        // In both modes the text area starts at textX. The left arrow sits gap pixels left of it
        // and the right arrow gap pixels right of its end.
        int textX = (hAnchor & Graphics.HCENTER) != 0 ? x - textW / 2 : x + aw + gap;
        // The arrows are vertically centred on the font's line height, not on the text's own ink.
        int ay = y + (f.getHeight() - left.getHeight()) / 2;
        left.setPosition(textX - gap - aw, ay);
        left.paint(g);
        right.setPosition(textX + textW + gap, ay);
        right.paint(g);
        if (text != null) {
            g.setFont(f);
            g.drawString(text, textX + textW / 2, y, Graphics.HCENTER | Graphics.TOP);
        }
    }

    // value drawn with a 10-glyph digit sheet (cell d at d*dw); y is the top.
    public static void drawNumber(Graphics g, Image digits, int dw, int dh, int value, int x, int y, int hAnchor, boolean flag) {
        if (digits == null) return;
        // The sign is dropped, so −305 draws as 305. With dw=8, the three digits are 24 pixels
        // wide, and HCENTER moves x left by 12.
        String s = String.valueOf(value < 0 ? -value : value);
        int total = s.length() * dw;
        if ((hAnchor & Graphics.HCENTER) != 0) x -= total / 2;
        else if ((hAnchor & Graphics.RIGHT) != 0) x -= total;
        for (int i = 0; i < s.length(); i++) {
            // A digit's cell starts at digit*dw in the sheet, so '3' is read from x = 3*dw.
            drawImageClipped(g, digits, x + i * dw, y, (s.charAt(i) - '0') * dw, 0, dw, dh);
        }
    }

    public static void drawTable(Graphics g, String[][] rows, int x, int y, int w, Font f, int rowH, int[] colPercents) {
        if (rows == null || rows.length == 0) return;
        if (colPercents == null) {
            // Default columns come from the first row and split the width evenly with integer
            // division, so three columns get 33% each and 1% is left unused on the right.
            colPercents = new int[rows[0].length];
            for (int i = 0; i < colPercents.length; i++) colPercents[i] = 100 / colPercents.length;
        }
        // The text is drawn at y. Rule lines sit pad pixels above it, so the text is vertically
        // centred in a rowH-tall band.
        int pad = (rowH - f.getHeight()) / 2;
        g.setFont(f);
        for (int i = 0; i < rows.length; i++) {
            g.drawLine(x, y - pad, x + w, y - pad);
            int off = 0;
            for (int j = 0; rows[i] != null && j < rows[i].length; j++) {
                // A row with a single cell is centred across the full width, whatever the column
                // percentages.
                int half = rows[i].length == 1 ? 50 : colPercents[j] / 2;
                if (rows[i][j] != null) g.drawString(rows[i][j], x + w * (off + half) / 100, y, Graphics.HCENTER | Graphics.TOP);
                if (j != 0) g.drawLine(x + w * off / 100, y - pad, x + w * off / 100, y + rowH - pad);
                off += colPercents[j];
            }
            // The step is pad*2 plus the font height, which equals rowH only when rowH minus the
            // font height is even.
            y += pad * 2 + f.getHeight();
            if (i == rows.length - 1) g.drawLine(x, y - pad, x + w, y - pad);
        }
    }
}
