package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/** The codec rules the socket jobs rest on, and text wrapping. */
public class UiUtilsTest {
    private static Font font;

    @BeforeClass
    public static void setUpFont() {
        try {
            if (org.microemu.device.DeviceFactory.getDevice() == null) {
                final org.microemu.device.FontManager fm = new org.microemu.device.j2se.J2SEFontManager();
                final org.microemu.device.InputMethod im = new org.microemu.device.j2se.J2SEInputMethod();
                final org.microemu.device.DeviceDisplay[] dd = new org.microemu.device.DeviceDisplay[1];
                org.microemu.EmulatorContext ctx = new org.microemu.EmulatorContext() {
                    public org.microemu.DisplayComponent getDisplayComponent() { return null; }
                    public org.microemu.device.InputMethod getDeviceInputMethod() { return im; }
                    public org.microemu.device.DeviceDisplay getDeviceDisplay() { return dd[0]; }
                    public org.microemu.device.FontManager getDeviceFontManager() { return fm; }
                    public java.io.InputStream getResourceAsStream(String n) { return UiUtilsTest.class.getResourceAsStream(n); }
                    public boolean platformRequest(String u) { return false; }
                };
                dd[0] = new org.microemu.device.j2se.J2SEDeviceDisplay(ctx);
                org.microemu.device.DeviceFactory.setDevice(org.microemu.device.impl.DeviceImpl.create(ctx,
                        UiUtilsTest.class.getClassLoader(), org.microemu.device.impl.DeviceImpl.DEFAULT_LOCATION,
                        org.microemu.device.j2se.J2SEDevice.class));
            }
            font = Font.getDefaultFont();
            font.getHeight();
        } catch (Throwable t) { // no MIDP implementation (e.g. the API stub jar first on the class path)
            font = null;
        }
    }

    private static String str(byte[] b) { return new String(b); }

    @Test
    public void numbersAreAsciiDecimalAndRoundTrip() {
        int[] ints = { 0, 7, -1, 125, 127, 32767, 65535, Integer.MAX_VALUE, Integer.MIN_VALUE };
        for (int i = 0; i < ints.length; i++) {
            assertEquals(String.valueOf(ints[i]), str(UiUtils.intToBytes(ints[i])));
            assertEquals(ints[i], UiUtils.parseIntBytes(UiUtils.intToBytes(ints[i])));
        }
        long[] longs = { 0L, -5L, 4294967296L, Long.MAX_VALUE, Long.MIN_VALUE };
        for (int i = 0; i < longs.length; i++) {
            assertEquals(String.valueOf(longs[i]), str(UiUtils.longToBytes(longs[i])));
            assertEquals(longs[i], UiUtils.parseLongBytes(UiUtils.longToAsciiBytes(longs[i])));
        }
        assertEquals(0, UiUtils.parseIntBytes(new byte[0]));   // empty field does not abort the packet
        assertEquals(0, UiUtils.parseIntBytes(null));
        assertEquals(42, UiUtils.parseIntBytes(" 42 ".getBytes()));
    }

    @Test
    public void frameLengthIsTwoByteBigEndian() {
        int[] lens = { 0, 9, 255, 256, 300, 4660, 65535 };
        for (int i = 0; i < lens.length; i++) {
            byte[] b = UiUtils.shortToBytes(lens[i]);
            assertEquals(2, b.length);
            assertEquals((lens[i] >> 8) & 0xFF, b[0] & 0xFF);
            assertEquals(lens[i], UiUtils.readUnsignedShort(b));
        }
    }

    @Test
    public void splitKeepsEveryEmptySegment() {
        byte[][] p = UiUtils.splitBytes("\u007fa\u007f\u007fb\u007f".getBytes(), (byte) 127);
        assertEquals(5, p.length);
        String[] want = { "", "a", "", "b", "" };
        for (int i = 0; i < want.length; i++) assertEquals(want[i], str(p[i]));
        assertEquals(1, UiUtils.splitBytes(new byte[0], (byte) 125).length);
        assertEquals(3, UiUtils.splitBytes("}}".getBytes(), (byte) '}').length);
        p = UiUtils.splitBytes("1}name}3".getBytes(), (byte) '}');
        assertEquals("name", str(p[1]));
        assertEquals(3, UiUtils.parseIntBytes(p[2]));
    }

    @Test
    public void escapeKeepsSeparatorsOutAndRoundTrips() {
        String[] texts = { "", "plain", "a}b", "}}", "100%", "%7D", "x\u007fy", "\u4f60\u597d}#45",
                "a%}%b\u007f", "\\}" };
        for (int i = 0; i < texts.length; i++) {
            String e = UiUtils.escapeString(texts[i]);
            byte[] wire = e.getBytes();
            for (int j = 0; j < wire.length; j++) {
                assertTrue(wire[j] != 127 && wire[j] != '}');
            }
            assertEquals(texts[i], UiUtils.unescapeString(e));
        }
        assertEquals("plain text", UiUtils.unescapeString("plain text"));
    }

    @Test
    public void wrapTextFitsWidthAndHonoursBreaks() {
        Assume.assumeTrue("needs a MIDP Font implementation", font != null);
        assertNull(UiUtils.wrapText(null, font, 100, false));
        assertArrayEquals(new String[] { "" }, UiUtils.wrapText("", font, 100, false));
        String text = "The quick brown fox jumps over the lazy dog \u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b";
        int width = 60;
        String[] lines = UiUtils.wrapText(text, font, width, false);
        assertTrue(lines.length > 1);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], lines[i].length() == 1 || font.stringWidth(lines[i]) <= width);
            joined.append(lines[i]);
        }
        assertEquals(text, joined.toString());
        assertArrayEquals(new String[] { "ab", "", "c" }, UiUtils.wrapText("ab\n\nc", font, 200, false));
        assertArrayEquals(new String[] { "a", "</br>", "b" }, UiUtils.wrapText("a</br>b", font, 200, false, true));
        String[] emo = UiUtils.wrapText("#45#45#45#45#45#45#45#45", font, 40, true);
        for (int i = 0; i < emo.length; i++) assertEquals(0, emo[i].length() % 3); // an emoticon code is never cut
    }
}
