/*
 * Plays one bundled MIDI or WAV resource at a time through MIDP media, closing any earlier player
 * first, and does nothing while the MIDlet is paused or sound is disabled.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	private Player player = null;

	private GameClient owner = null;

	private VolumeControl volumeControl;

	private int volume;

	public SoundPlayer(GameClient owner) {
		this.owner = owner;
	}

	public final void play(String name, int loopCount) {
		this.playInternal(name, loopCount, true);
	}

	/**
	 * Only stored; the new level is applied when the next player is created.
	 */
	public final void setVolume(int volume) {
		this.volume = volume;
	}

	private synchronized void playInternal(String name, int loopCount, boolean restart) {
		if (!this.owner.midlet.paused) {
			// Setting 8 set to "0" turns sound off
			if (!this.owner.getSetting(8).equals("0")) {
				// Names are turned into resource paths, e.g. "win" becomes "/win.mid", while
				// "/hit.wav" is kept and played as WAV.
				if (!name.startsWith("/")) {
					name = new StringBuffer().append("/").append(name).toString();
				}

				if (name.indexOf(".") == -1) {
					name = new StringBuffer().append(name).append(".mid").toString();
				}

				String mimeType;
				if (name.endsWith(".wav")) {
					mimeType = "audio/x-wav";
				} else {
					mimeType = "audio/midi";
				}

				// play always passes restart as true, so each call closes the current player and
				// starts a new one.
				if (restart || this.player == null || this.player.getState() != Player.STARTED) {
					if (this.player != null) {
						this.player.deallocate();
						this.player.close();
						this.player = null;
					}

					try {
						InputStream stream;
						// A missing resource or any media error leaves player null and plays
						// nothing.
						if ((stream = this.getClass().getResourceAsStream(name)) != null) {
							this.player = Manager.createPlayer(stream, mimeType);
							this.player.realize();
							this.player.prefetch();
							this.volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
							this.volumeControl.setLevel(this.volume);
							// Counts of 1 or less keep the player's default single playback.
							if (loopCount > 1) {
								this.player.setLoopCount(loopCount);
							}

							this.player.start();
							return;
						}
					} catch (Exception e) {
					}
				}
			}
		}
	}
}
