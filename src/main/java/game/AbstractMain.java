/*
 * MIDlet entry point that builds the canvas and game client, runs the canvas on its own thread,
 * shows the game menu on first start, and on destroy stops the canvas loop before tearing down the
 * client's connection, screens and session.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas2;
import unnamed.GameClient;

public class AbstractMain extends MIDlet {

	private GameClient engine = null;

	private GameCanvas2 canvas = null;

	public boolean paused;

	/**
	 * Read from the application descriptor while the object is built; null when the property is
	 * absent, which the getters replace with defaults.
	 */
	private String userUid = getAppProperty("User-UID");

	private String userPwd = getAppProperty("User-PWD");

	public AbstractMain() {
		canvas = new GameCanvas2();
		engine = new GameClient(Display.getDisplay(this), this, canvas);
		canvas.session = engine;
		new Thread(canvas).start();
	}

	public void startApp() throws MIDletStateChangeException {
		Display display = Display.getDisplay(this);
		Displayable shown;
		this.paused = false;

		// A current screen that is already set means this is a resume after pauseApp, so that
		// screen is shown again instead of resetting to the menu.
		if (display.getCurrent() != null) {
			shown = display.getCurrent();
		} else {
			canvas.setWindow(engine.getGameMenu());
			shown = canvas;
		}

		display.setCurrent(shown);
	}

	public void pauseApp() {
		this.paused = true;
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		// Clearing the flag and notifying while holding the canvas lock wakes a canvas thread
		// waiting on it, so that thread sees running is false and can end.
		synchronized (canvas) {
			canvas.running = false;

			canvas.notify();
		}

		engine.disconnect();

		engine.clearScreens();

		engine.refreshSession();

		notifyDestroyed();
	}

	public final String getUserUid() {
		if (userUid == null) {
			userUid = "-1";
		}
		return userUid;
	}

	public final String getUserPwd() {
		if (userPwd == null) {
			userPwd = "";
		}
		return userPwd;
	}
}
