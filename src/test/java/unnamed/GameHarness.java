package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import stubs.Stubs;

/** Starts the stand-ins and the real MIDlet in MicroEmulator (headless, in this JVM), presses its keys and waits. */
public final class GameHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static game.AbstractMain midlet;
    private static boolean launched;

    /** Starts the MIDlet as a user does; fresh wipes the record stores first (a new handset). */
    public static GameCanvas2 launch(boolean fresh) throws Exception {
        // a MIDlet starts once per JVM, as on a phone: its classes' static state is not reset by a second start
        if (launched) throw new IllegalStateException("launch once per test class; restart with restartAndRead()");
        launched = true;
        if (!Boolean.getBoolean("harness.child")) Stubs.start();
        File rms = new File(System.getProperty("user.home"), ".microemulator");
        if (fresh) deleteTree(rms);
        midlet = null;
        Thread t = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "file",
                "game.AbstractMain", "--propertiesjad", new File("src/main/jad/game.jad").getAbsolutePath()}), "emulator");
        t.setDaemon(true);
        t.start();
        waitFor("the MIDlet to start", () -> {
            Object m = MIDletBridge.getCurrentMIDlet();
            if (m instanceof game.AbstractMain) midlet = (game.AbstractMain) m;
            return midlet != null && canvas() != null && canvas().currentWindow != null;
        }, 30000);
        return canvas();
    }

    /**
     * A user's way in: a fresh start, the sound question answered with the default (sound on), the gate passed for
     * the carrier page's number, which the test itself makes paid, and the login up to the main menu.
     */
    public static GameClient loginToMenu() throws Exception {
        stubs.VendorServer.markPaid(stubs.CarrierPage.msisdn);
        launch(true);
        waitFor("the sound question", () -> PromptScreen.state == 2, 20000);
        press(FIRE);
        waitFor("the subscription gate's grid", () -> canvas().currentWindow instanceof ImageGrid, 20000);
        press(FIRE);
        waitFor("the main menu after the login", () -> PromptScreen.state == 3 && client().waitingReply, 20000);
        return client();
    }

    /**
     * Starts the game again in a new JVM on the same record stores, as a phone does after an exit, and returns what
     * that start read back: its settings, then the table background and the theme.
     */
    public static String[] restartAndRead() throws Exception {
        stop();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dharness.child=true",
                "-Djava.awt.headless=true", "-Duser.home=" + System.getProperty("user.home"),
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
                "-cp", System.getProperty("java.class.path"), GameHarness.class.getName())
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        p.waitFor();
        int at = out.indexOf("READ\u0001");
        if (at < 0) throw new AssertionError("the restarted game did not start:\n" + out);
        return out.substring(at + 5).trim().split("\u0001", -1);
    }

    /** The restarted game (see restartAndRead): prints what it loaded once its start-up has read the stores. */
    public static void main(String[] args) throws Exception {
        launch(false);
        StringBuilder b = new StringBuilder("READ");
        for (int i = 0; i < 63; i++) b.append('\u0001').append(client().getSetting(i));
        b.append('\u0001').append(GameRoomScreen.backgroundSkin).append('\u0001').append(BaseScreen.themeIndex);
        System.out.println(b);
        System.exit(0);
    }

    /** Ends the running MIDlet the way the phone does (destroyApp, then the launcher). */
    public static void stop() throws Exception {
        MIDletContext context = MIDletBridge.getMIDletContext();
        if (context != null && !context.isLauncher()) {
            context.getMIDletAccess().destroyApp(true);
            MIDletBridge.notifyDestroyed();
        }
    }

    /** True once the MIDlet has exited (MicroEmulator then shows its launcher). */
    public static boolean exited() {
        MIDletContext context = MIDletBridge.getMIDletContext();
        return context == null || context.isLauncher();
    }

    public static GameCanvas2 canvas() {
        return midlet == null ? null : (GameCanvas2) get(midlet, "canvas");
    }

    public static GameClient client() {
        return canvas().session;
    }

    public static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            Thread.sleep(150);
            waitBriefly(() -> exited() || canvas() == null || locked(() -> (Boolean) get(canvas(), "dialogShowing")
                    || canvas().loading || canvas().pendingMessages.isEmpty())); // a notice about to show would take the key
            org.microemu.DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
            if (display == null) return; // the MIDlet has exited
            display.keyPressed(key);
            display.keyReleased(key);
        }
        Thread.sleep(150);
        settle();
    }

    private static void waitBriefly(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    }

    /** What the phone shows now: the game's canvas, or one of its forms and text boxes. */
    public static Displayable current() { return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent(); }

    /** The screen's commands, in the order they were added. */
    public static Vector<?> commands(Displayable d) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector<?>) m.invoke(d);
    }

    /** Fires the shown screen's command with this label through its listener, as its soft key does. */
    public static void command(String label) throws Exception {
        Displayable d = current();
        ((CommandListener) get(d, "listener")).commandAction(command(d, label), d);
    }

    /** The screen's first command with this label. */
    private static Command command(Displayable d, String label) throws Exception {
        for (Object c : commands(d)) if (((Command) c).getLabel().equals(label)) return (Command) c;
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** Waits for a form, types the texts into its text fields in order, fires this command on the event thread, settles. */
    public static void submit(String label, String... texts) throws Exception {
        waitFor("a form", () -> current() instanceof Form, 5000);
        Form form = (Form) current();
        for (int i = 0, t = 0; i < form.size(); i++) if (form.get(i) instanceof TextField) ((TextField) form.get(i)).setString(texts[t++]);
        Command command = command(form, label);
        CommandListener listener = (CommandListener) get(form, "listener");
        client().display.callSerially(() -> listener.commandAction(command, form));
        settle();
    }

    /** Closes the dialogs that show (a login's 蛙號 notice, its recharge offer declined) until none comes for 1.5 s. */
    public static void dismissDialogs() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if ((Boolean) get(canvas(), "dialogShowing")) {
                press(canvas().dialogType == 15 ? RIGHT_SOFT : FIRE);
                end = System.currentTimeMillis() + 1500;
            }
        }
    }

    /** The text of the dialog showing, or "" while none shows. */
    public static String shown() {
        return Boolean.TRUE.equals(get(canvas(), "dialogShowing")) ? String.join("", canvas().body) : "";
    }

    /** The window at the table (its Account screen). */
    public static Account table() { return (Account) canvas().currentWindow; }

    /** Waits until a key reaches the window: the canvas shown, no dialog showing or queued, no loading screen. */
    public static void idle() throws InterruptedException {
        settle();
        waitFor("the screen to settle", () -> current() == canvas() && locked(() -> !(Boolean) get(canvas(), "dialogShowing")
                && canvas().pendingMessages.isEmpty() && !canvas().loading && !(Boolean) get(canvas(), "showingWaitIcon")), 15000);
    }

    /**
     * Reads the canvas's state under its lock, as its processMessages takes a notice from the queue and shows it: a
     * notice is then seen queued or showing, never in between.
     */
    private static boolean locked(BooleanSupplier read) {
        synchronized (canvas()) {
            return read.getAsBoolean();
        }
    }

    /** Returns once the event thread has handled everything queued before (keys, screen changes). */
    public static void settle() throws InterruptedException {
        if (exited()) return;
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        client().display.callSerially(done::countDown);
        if (!done.await(15, java.util.concurrent.TimeUnit.SECONDS)) throw new AssertionError("the event thread is stuck");
    }

    public static void waitFor(String what, BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** Reads a field of any visibility, declared on the object's class or a superclass. */
    public static Object get(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }
}
