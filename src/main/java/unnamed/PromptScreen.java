/*
 * Runs the startup front end as a state machine kept in the static state field. State 0 fades in
 * an intro image, 1 shows a second image, 2 asks whether to turn sound on and at what volume, 3
 * shows a four-entry menu, and 16 ends these screens, where paint draws nothing. onEnter drives
 * the timed fades and the move from 1 to 2 or 16. handleKey and paint act on the current state,
 * and finishPrompt writes the sound choice into the listener's settings. The same class also
 * builds the account and password login form and handles its commands.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class PromptScreen extends BaseScreen implements CommandListener {
	/**
	 * Static, so the state outlives any single instance; a screen built while it is not 0 skips
	 * loading the intro images.
	 */
	public static int state = 0;
	private int titleY;
	private int checkX;
	/**
	 * Also static and shared by the prompt rows (0 to 2) and the menu entries (0 to 3); it is
	 * reset to 0 when the prompt closes.
	 */
	static int selectedIndex = 0;
	private int volume;
	private int[] volumeSteps;
	private int volumeIndex;
	private int rowHeight;
	private int menuStartY;
	/**
	 * Alpha of the black overlay on the intro image, counted down from 255 by fadeStep; in state 1
	 * it only times the wait.
	 */
	private int fadeAlpha;
	/**
	 * Toggled by the checkbox on prompt row 2 and stored inverted in setting 36.
	 */
	private boolean suppressPrompt;
	private Image introImage;
	private Image outroImage;
	private Image titleImage;
	private AnimatedSprite[] menuItems;
	private AnimatedSprite cursor;
	private Image cursorSheet;
	private Image background;
	private Image selectIcon;
	public Form loginForm;
	private TextField accountField;
	private TextField passwordField;

	public PromptScreen(GameClient client, GameCanvas2 canvas) {
		super(client, canvas);
		fadeAlpha = 255;
		volumeSteps = new int[]{20, 40, 60, 80, 100};
		suppressPrompt = false;
		introImage = null;
		outroImage = null;
		titleImage = null;
		menuItems = new AnimatedSprite[4];
		cursor = new AnimatedSprite();
		background = null;
		selectIcon = null;
		loginForm = null;
		accountField = null;
		passwordField = null;
		if (state == 0) {
			loadIntroImages();
		}

		Image[] images = UiUtils.loadImages(new int[]{38, 44, 99, 100, 45});
		titleImage = images[0];
		cursorSheet = images[1];
		Image itemImage = images[2];
		Image cursorImage = images[3];
		background = images[4];

		for (int i = 0; i < menuItems.length; ++i) {
			menuItems[i] = new AnimatedSprite();
			menuItems[i].setImage(itemImage, 1);
		}

		cursor.setImage(cursorImage, 1);
		// Menu rows start 2 pixels below a title drawn at y 5, or at 5 when there is no title.
		menuStartY = titleImage != null ? 5 + titleImage.getHeight() + 2 : 5;
		volume = Integer.parseInt(client.getSetting(51));
		// volume comes from setting 51, and volumeIndex is its position in volumeSteps, which the
		// left and right keys then step through.
		volumeIndex = UiUtils.indexOf(volume, volumeSteps);
	}

	private void loadIntroImages() {
		Image[] images = UiUtils.loadImages(new int[]{113, 114});
		introImage = images[0];
		outroImage = images[1];
		// The first step is taken here, so the fade starts from 250 rather than 255.
		fadeStep();
		selectedIndex = 0;
	}

	private void releaseIntroImages() {
		introImage = null;
		outroImage = null;
	}

	public final void release() {
		active = false;
		releaseIntroImages();
		loginForm = null;
		titleImage = null;
		menuItems = null;
		cursor = null;
		cursorSheet = null;
		accountField = null;
		passwordField = null;
		background = null;
	}

	/**
	 * Lowers the overlay alpha by 5 and clamps it at 0; starting from 255 it reaches 0 after 51
	 * calls.
	 */
	private int fadeStep() {
		fadeAlpha -= 5;
		if (fadeAlpha <= 0) {
			fadeAlpha = 0;
		}

		return fadeAlpha;
	}

	private void initPrompt() {
		// Row height is the display's height field; titleY vertically centres four rows of
		// rowHeight plus 10 pixels of spacing each.
		rowHeight = display.height;
		titleY = (display.getHeight() - (rowHeight + 10) * 4) / 2;
		// Places the 10-pixel checkbox so its right edge sits 3 pixels left of the centred
		// checkbox label.
		checkX = (display.getWidth() - UiUtils.measureWidth("以後不再提示", GameCanvas2.getFont())) / 2 - 10 - 3;
		if (selectIcon == null) {
			Image[] images = UiUtils.loadImages(new int[]{27});
			selectIcon = images[0];
		}

	}

	public final void paint(Graphics g) {
		if (active) {
			if (state != 0 && state != 1) {
				if (state != 2) {
					if (state == 3) {
						// These offsets centre one label tile, half the sheet wide and a quarter
						// of it high, inside the cursor frame, so the sheet holds two columns and
						// four rows.
						int labelOffsetX = cursor.getWidth() - cursorSheet.getWidth() / 2 >> 1;
						int labelOffsetY = cursor.getHeight() - cursorSheet.getHeight() / 4 >> 1;
						if (background != null) {
							g.drawImage(background, 0, 0, 20);
						}

						g.drawImage(titleImage, display.getWidth() / 2, 5, 17);

						for (int row = 0; row < 4; ++row) {
							int x = display.getWidth() - cursor.getWidth() >> 1;
							// Rows are spaced by the cursor height plus 5 pixels and start 5
							// pixels below menuStartY.
							int y = menuStartY + row * (cursor.getHeight() + 5) + 5;
							menuItems[row].setPosition(x, y);
							// the label sheet holds a highlighted and a normal frame per entry
							if (selectedIndex == row) {
								g.drawString("", 0, 0, 20);
								cursor.setPosition(x, y);
								cursor.paint(g);
								// For entry 2, tile 4 is drawn when it is selected and tile 5 when
								// it is not.
								UiUtils.drawImageTile(g, cursorSheet, row << 1, x + labelOffsetX, y + labelOffsetY, cursorSheet.getWidth() >> 1, cursorSheet.getHeight() / 4);
							} else {
								menuItems[row].paint(g);
								UiUtils.drawImageTile(g, cursorSheet, (row << 1) + 1, x + labelOffsetX, y + labelOffsetY, cursorSheet.getWidth() >> 1, cursorSheet.getHeight() / 4);
							}
						}
					}
				} else {
					g.setColor(0);
					g.fillRect(0, 0, display.getWidth(), display.getHeight());
					int y = titleY;
					g.setColor(16777215);
					g.drawString("是否打開聲音？", display.getWidth() / 2, y, 17);
					int rowY = y + (rowHeight + 10);
					// The icon goes on the first row when row 0 is selected and on the second row
					// when row 1 is; row 2 gets no icon.
					int iconY = selectedIndex == 0 ? rowY : 0;
					g.setColor(16711680);
					String yesLabel = "是 (";
					g.drawString(yesLabel, display.getWidth() / 2, rowY, 20);
					// The number is right-aligned to three digits: for 60 it starts after the
					// width of "是 (0", filling the last two digit places of "100", while "%)"
					// always starts after the width of "是 (100".
					g.drawString(volume + "", display.getWidth() / 2 + UiUtils.measureWidth(yesLabel + (volume != 100 ? "0" : ""), GameCanvas2.getFont()), rowY, 20);
					g.drawString("%)", display.getWidth() / 2 + UiUtils.measureWidth(yesLabel + 100, GameCanvas2.getFont()), rowY, 20);
					y = rowY + (rowHeight + 10);
					if (selectedIndex == 1) {
						iconY = y;
					}

					g.drawString("否", display.getWidth() / 2, y, 20);
					if (selectedIndex == 0 || selectedIndex == 1) {
						g.drawImage(selectIcon, display.getWidth() / 2 - 3, iconY + (rowHeight - selectIcon.getHeight()) / 2, 24);
					}

					y += rowHeight + 20;
					// rowY centres the 10-pixel checkbox vertically on this line.
					rowY = y + (rowHeight - 10) / 2;
					g.setColor(16777215);
					if (selectedIndex == 2) {
						// Highlights row 2, then switches to black so the label stays readable on
						// the white fill.
						g.fillRoundRect(checkX - 3, y - 3, 10 + UiUtils.measureWidth("以後不再提示", GameCanvas2.getFont()) + 9, rowHeight + 6, 3, 3);
						g.setColor(0);
					}

					g.drawRect(checkX, rowY, 10, 10);
					g.drawString("以後不再提示", display.getWidth() / 2, y, 17);
					if (suppressPrompt) {
						g.fillRect(checkX + 3, rowY + 3, 5, 5);
					}

					y += rowHeight + 20;
					// The volume hint shows only while the volume row is selected.
					if (selectedIndex == 0) {
						g.drawString("左右方向鍵調節音量", display.getWidth() / 2, y, 17);
					}
				}
			} else {
				// onEnter releases outroImage once state 1 ends, so from then on nothing is drawn
				// here.
				if (outroImage == null) {
					return;
				}

				g.setColor(0);
				g.fillRect(0, 0, display.getWidth(), display.getHeight());
				Image image = null;
				if (state == 0) {
					image = introImage;
				} else if (state == 1) {
					image = outroImage;
				}

				if (image != null) {
					g.drawImage(image, (display.getWidth() - image.getWidth()) / 2, (display.getHeight() - image.getHeight()) / 2, 20);
					if (state == 0) {
						// black overlay whose alpha fades the intro image in
						UiUtils.drawTiledBackground(g, (display.getWidth() - image.getWidth()) / 2, (display.getHeight() - image.getHeight()) / 2, image.getWidth(), image.getHeight(), fadeAlpha << 24 | 0);
					}
				}
			}
		}

	}

	/**
	 * In state 2, UP and DOWN (game actions 1 and 6) cycle the three rows. FIRE or the left soft
	 * key toggles the checkbox on row 2 and otherwise closes the prompt with the selected row. In
	 * state 3, DOWN or key 8 and UP or key 2 move the cursor, and either soft key or FIRE opens
	 * the selected entry. The key is always reported as handled.
	 */
	public final boolean handleKey(int keyCode, int gameAction) {
		if (state == 2) {
			if (gameAction == 2) {
				if (selectedIndex == 0) {
					// LEFT and RIGHT change the volume only on row 0 and wrap: from index 0, LEFT
					// gives (0 + 5 - 1) % 5 = 4, which is 100.
					volumeIndex = (volumeIndex + volumeSteps.length - 1) % volumeSteps.length;
					volume = volumeSteps[volumeIndex];
				}
			} else if (gameAction == 5) {
				if (selectedIndex == 0) {
					volumeIndex = (volumeIndex + 1) % volumeSteps.length;
					volume = volumeSteps[volumeIndex];
				}
			} else if (gameAction == 6) {
				selectedIndex = (selectedIndex + 1) % 3;
			} else if (gameAction == 1) {
				selectedIndex = (selectedIndex + 3 - 1) % 3;
			} else if (GameCanvas2.isLeftSoftKey(keyCode) || gameAction == 8) {
				if (selectedIndex == 2) {
					suppressPrompt = !suppressPrompt;
				} else {
					finishPrompt(selectedIndex);
				}
			}
			display.repaint();
		} else if (state == 3) {
			if (!GameCanvas2.isLeftSoftKey(keyCode) && !GameCanvas2.isRightSoftKey(keyCode) && gameAction != 8) {
				if (gameAction == 6 || keyCode == 56) {
					moveSelection(1, 4);
				} else if (gameAction == 1 || keyCode == 50) {
					moveSelection(-1, 4);
				}
				return true;
			}

			activateSelected();
		}

		return true;
	}

	private void finishPrompt(int choice) {
		// Setting state 16 before the repaint means paint draws nothing more for this screen.
		state = 16;
		display.repaint();
		selectedIndex = 0;
		// Row 0 means sound on at the chosen volume, which is stored in setting 51 and applied to
		// the player; row 1 turns sound off.
		if (choice == 0) {
			listener.setSetting(8, "1");
			listener.setSetting(51, volume + "");
			listener.getSoundPlayer().setVolume(volume);
		} else {
			listener.setSetting(8, "0");
		}

		// Setting 36 is "1" when the prompt should appear on the next start, which is the value
		// onEnter checks.
		listener.setSetting(36, suppressPrompt ? "0" : "1");
		if ("1".endsWith(listener.getSetting(8))) {
			listener.getSoundPlayer().play("start.mid", 1);
		}

		listener.saveAccount((String[])null);
	}

	/**
	 * Wraps in both directions; adding count keeps the sum non-negative, so a step of -1 from 0
	 * with count 4 gives 3.
	 */
	private void moveSelection(int step, int count) {
		selectedIndex = (selectedIndex + step + count) % count;
		display.repaint();
	}

	private void activateSelected() {
		// Entry 0 opens the confirm screen on the listener's game canvas; the other entries open
		// message screens on this screen's canvas.
		GameCanvas2 canvas;
		BaseScreen next;
		switch (selectedIndex) {
			case 0:
				canvas = listener.gameCanvas;
				next = listener.getConfirmScreen();
				break;
			case 1:
				canvas = display;
				next = listener.getMessageScreen(9, (String)null);
				break;
			case 2:
				listener.sendPing();
				UiUtils.sleep(500L);
				// falls through to the screen of entry 4
			case 4:
				canvas = display;
				next = listener.getMessageScreen(14, (String)null);
				break;
			case 3:
				canvas = display;
				next = listener.getMessageScreen(10, (String)null);
				break;
			default:
				return;
		}

		canvas.setWindow(next);
	}

	public final void onEnter() {
		if (state == 0) {
			// Each pass lowers the alpha by 5 and waits 10 ms, so the fade lasts at least about
			// half a second before the 800 ms hold.
			while (display.running) {
				int alpha = fadeStep();
				display.repaint();
				UiUtils.sleep(10L);
				if (alpha == 0) {
					UiUtils.sleep(800L);
					display.repaint();
					// Resets the alpha and takes one step, so state 1 counts down from 250 just as
					// loadIntroImages sets up state 0.
					fadeAlpha = 255;
					fadeStep();
					state = 1;
					return;
				}
			}
		} else if (state == 1) {
			// The same countdown serves only as a timer here, because state 1 draws no overlay; a
			// 1000 ms hold follows.
			while (display.running) {
				int alpha = fadeStep();
				display.repaint();
				UiUtils.sleep(10L);
				if (alpha == 0) {
					UiUtils.sleep(1000L);
					display.repaint();
					break;
				}
			}

			releaseIntroImages();
			if (listener.getSetting(36).equals("1")) {
				initPrompt();
				state = 2;
				// Setting 8 holds "1" or "0"; XOR with 1 preselects row 0 when sound was on and
				// row 1 when it was off.
				selectedIndex = Integer.parseInt(listener.getSetting(8)) ^ 1;
				return;
			}

			// When the prompt is skipped, the stored sound choice is used directly.
			if (Integer.parseInt(listener.getSetting(8)) == 1) {
				listener.getSoundPlayer().play("start.mid", 1);
			}

			state = 16;
			listener.saveAccount((String[])null);
		} else if (state == 16 && listener.updater == null) {
			listener.initUpdater();
		}

	}

	/**
	 * Prefills an account stored in setting 0, treating "-1" or empty as none. A stored account
	 * gets the "******" placeholder so the saved password can be used without retyping. The
	 * account field takes up to 12 numeric characters and the password up to 10 of any kind.
	 */
	public final Form createLoginForm() {
		loginForm = null;
		String password = "";
		String account = listener.getSetting(0);
		if (!"-1".equals(account) && !"".equals(account)) {
			password = "******";
		} else {
			account = "";
		}

		loginForm = new Form("無法讀取手機號碼,可用蛙號與密碼登錄");
		accountField = new TextField("蛙號(您在蛙園穿的馬甲)", account, 12, 2);
		passwordField = new TextField("密碼(6到10位元的數位或字母)", password, 10, 0);
		Command loginCommand = new Command("登錄", 4, 1);
		Command exitCommand = new Command("退出", 2, 2);
		loginForm.append(accountField);
		loginForm.append(passwordField);
		loginForm.addCommand(loginCommand);
		loginForm.addCommand(exitCommand);
		loginForm.setCommandListener(this);
		return loginForm;
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Type 4 is the OK-type login command; any other command, here the BACK-type exit, quits
		// the app.
		if (command.getCommandType() == 4) {
			String account;
			Alert alert;
			if ((account = accountField.getString()) != null && account.length() > 0) {
				String password;
				// "******" stands for the saved password
				if ((password = "******".equals(passwordField.getString()) ? listener.getSetting(1) : passwordField.getString()) != null && password.length() > 0 || listener.midlet.getUserPwd().length() != 0) {
					listener.display.setCurrent(display);
					listener.gameCanvas.showLoading("正在登錄...");
					int mode;
					// Mode 0 sends the typed or stored password and saves it in setting 1; mode 1
					// sends the midlet's password instead.
					if (password != null && password.length() > 0) {
						mode = 0;
						listener.setSetting(1, password);
					} else {
						mode = 1;
						password = listener.midlet.getUserPwd();
					}

					listener.sendLogin(account, password, mode);
					return;
				}

				(alert = new Alert("輸入錯誤")).setString("您的密碼輸入有誤！");
				alert.setType(AlertType.ERROR);
				alert.setTimeout(3000);
				listener.display.setCurrent(alert);
			} else {
				(alert = new Alert("輸入錯誤")).setString("您的蛙號輸入有誤！");
				alert.setType(AlertType.ERROR);
				alert.setTimeout(3000);
				listener.display.setCurrent(alert);
			}
		} else {
			listener.exitApp();
		}

	}
}
