/*
 * Runs a lobby screen with a one-entry top row for the current game area, a paged horizontal strip
 * of battle cards, and a scrollable description box. Key presses move the two selections and
 * scroll the text. Confirm, menu and form commands then join a room, enter a battle or ask for a
 * password. The chosen mode is mirrored into setting 14, so a later setBattleList can rebuild the
 * screen in the same mode. The screen's sprites double as state holders: the cursor sprites keep
 * the selected entry in object slot 0, and the arrow sprites keep the first and last visible
 * indexes in int slot 0.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * 战斗大厅界面 - 显示战斗列表、模式选择等功能
 */
public final class LobbyScreen extends BaseScreen implements Callback, CommandListener {
	/**
	 * Holds the single game-area sprite built by initLobby; its object slot 0 is the area name and
	 * its long slot 0 is the game id.
	 */
	private Vector topEntries = new Vector();
	/**
	 * Battle card sprites in left-to-right order. Each keeps its id in long slot 0, its
	 * description in object slot 2 and the server values in int slots 3 to 7.
	 */
	private Vector battleEntries = new Vector();
	/**
	 * Its object slot 0 is the selected battle card, and it is also drawn as the highlight
	 * rectangle around that card.
	 */
	private final AnimatedSprite battleCursor = new AnimatedSprite();
	private final AnimatedSprite topCursor = new AnimatedSprite();
	/**
	 * Its int slot 0 is the first description line shown; descScrollB keeps the last line shown.
	 * Each is visible only while more text lies above or below.
	 */
	private final AnimatedSprite descScrollA = new AnimatedSprite();
	private final AnimatedSprite descScrollB = new AnimatedSprite();
	/**
	 * The top arrows keep the first and last visible top-row indexes in int slot 0; the battle
	 * arrows do the same for the card strip.
	 */
	private final AnimatedSprite topLeftArrow = new AnimatedSprite();
	private final AnimatedSprite topRightArrow = new AnimatedSprite();
	private final AnimatedSprite battleLeftArrow = new AnimatedSprite();
	private final AnimatedSprite battleRightArrow = new AnimatedSprite();
	private Form detailForm; // 口令输入表单
	private TextField passwordField; // 口令输入框
	private String confirmLabel = "確定";
	private String backLabel = "返回";
	/**
	 * Also handled elsewhere: 1 and 2 take their own branches in onResult and setBattleList.
	 */
	private int mode; // 0=速配开局, 3=超级速配
	private long lastInputTime; // 上次输入时间
	public String detailText; // 详情文本
	private String loadingText; // 加载提示文本

	/**
	 * Builds the lobby for the given mode, then sets the confirm and options buttons. Assigning
	 * sink last makes this screen the receiver of its own callbacks.
	 */
	public LobbyScreen(GameClient listener, GameCanvas2 canvas, int mode) {
		super(listener, canvas);
		setFrame(4);
		initLobby(mode);
		addOptionsItem();
		sink = this;
	}

	private void addOptionsItem() {
		setButtons(confirmLabel, 0, "選項", 3);
	}

	/**
	 * Reacts to the labels the options menu offers. The first item toggles between the two
	 * quick-match modes, so the current mode decides which label arrives here.
	 */
	public final void handle(String item, int index) {
		if (item.equals("速配開局")) {
			this.mode = 0;
			this.showMode("速配開局");
		} else if (item.equals("超級速配")) {
			this.mode = 3;
			this.showMode("超級速配");
		} else if (item.equals("約戰列表")) {
			// The friend-screen request below reads setting 12, so the region index must be copied
			// over before requestData runs.
			this.mode = 0;
			this.showMode("速配開局");
			this.listener.setSetting(14, "0");
			this.listener.getFriendScreen().regionIndex = Integer.parseInt(this.listener.getSetting(12));
			this.listener.getFriendScreen().requestData(12);
			((MenuPanel) this.listener.getFriendScreen()).pendingAction = 5;
		} else {
			// Leaving with cards still shown first clears them and sends leave-room. The screen
			// only goes to the confirm screen when no cards were shown, when the top row has
			// exactly one entry, or when setting 14 is "1". goBack is worked out before the clear
			// because the clear would change the card count.
			if (item.equals("返回")) {
				boolean goBack = this.battleEntries.size() == 0 || this.topEntries.size() == 1
						|| this.listener.getSetting(14).equals("1");

				if (this.battleEntries.size() > 0) {
					this.battleEntries.removeAllElements();
					// Clears the selected card so that later paints and confirms find no stale
					// selection.
					this.battleCursor.objectSlot(0, (Object) null, true);
					this.listener.sendLeaveRoom();
				}

				if (goBack) {
					this.display.setWindow(this.listener.getConfirmScreen());
				}
			}

		}
	}

	/**
	 * Resets both lists and rebuilds the top row. It looks up setting 12 in GameClient.gameIds,
	 * and the name and icon tables hold one entry, so the lookup must land on index 0.
	 */
	private void initLobby(int mode) {
		this.battleEntries.removeAllElements();
		this.topEntries.removeAllElements();
		this.mode = mode;

		int regionIndex = UiUtils.indexOf(Integer.parseInt(this.listener.getSetting(12)),
				GameClient.gameIds);
		int[] regionIds = GameClient.gameIds;
		String[] regionNames = new String[] { "麻雀館" };
		int[] iconIds = new int[] { 121 };
		// The six helper sprites share tabImage and start hidden. Each is given a fixed frame
		// value, and later code only shows them when scrolling is possible.
		this.descScrollA.setImage(this.tabImage, 4);
		this.descScrollA.setVisible(false);
		this.descScrollA.setFrame(0);
		this.descScrollB.setImage(this.tabImage, 4);
		this.descScrollB.setVisible(false);
		this.descScrollB.setFrame(196608);
		this.topLeftArrow.setImage(this.tabImage, 4);
		this.topLeftArrow.setVisible(false);
		this.topLeftArrow.setFrame(0);
		this.topRightArrow.setImage(this.tabImage, 4);
		this.topRightArrow.setVisible(false);
		this.topRightArrow.setFrame(65536);
		this.battleLeftArrow.setImage(this.tabImage, 4);
		this.battleLeftArrow.setVisible(false);
		this.battleLeftArrow.setFrame(393216);
		this.battleRightArrow.setImage(this.tabImage, 4);
		this.battleRightArrow.setVisible(false);
		this.battleRightArrow.setFrame(327680);
		Image[] icons = UiUtils.loadImages(new int[] { iconIds[regionIndex] });
		AnimatedSprite[] sprites = new AnimatedSprite[icons.length];

		for (int i = 0; i < icons.length; ++i) {
			sprites[i] = new AnimatedSprite();
			sprites[i].setImage(icons[i], 1);
			sprites[i].setPosition(40, this.computeHeight());
		}

		// The usable height runs from below the header down to the button bar, minus a 5 px
		// margin. It only sets the bottom edge used to anchor the top arrows.
		int listHeight = this.display.getHeight() - buttonHeight - 5 - this.computeHeight();
		int[] bounds = new int[] { sprites[0].getX(), sprites[0].getY(), sprites[0].getWidth(), listHeight - 6 };
		this.topLeftArrow.intSlot(0, 0, true);
		this.topLeftArrow.setPosition(sprites[0].getX()
				+ (sprites[0].getWidth() - this.topRightArrow.getWidth()) / 2, bounds[1] + bounds[3]
				- this.topRightArrow.getHeight());
		this.topRightArrow.setPosition(this.topLeftArrow.getX(), this.topLeftArrow.getY()
				+ this.topLeftArrow.getHeight() - 3);
		// The list holds a copy of the icon sprite rather than the sprite itself.
		AnimatedSprite entry = sprites[0].copy();
		entry.setPosition(sprites[0].getX(), sprites[0].getY());
		if (this.mode != 2) {
			entry.setFrame(0);
		}

		entry.objectSlot(0, regionNames[regionIndex], true);
		entry.longSlot(0, (long) regionIds[regionIndex], true);
		this.topEntries.addElement(entry);
		this.selectTop((AnimatedSprite) this.topEntries.firstElement());
		// Refreshing the mode here also rewrites setting 14 and the title, and mode 3 rebuilds the
		// password form.
		this.showMode(this.mode == 3 ? "超級速配" : "速配開局");
	}

	/**
	 * Stores the mode in setting 14 and sets the title. Any detail text is cleared first, so only
	 * mode 3 ends up with the explanation page and a fresh password form. A maximum size of 8
	 * together with constraint 0 gives a free-text field of up to eight characters.
	 */
	private void showMode(String title) {
		this.listener.setSetting(14, "" + this.mode);
		this.text = "" + title;
		this.detailText = null;
		switch (this.mode) {
		case 0:
		case 1:
		default:
			break;
		case 3:
			this.detailText = "    超級速配是玩家選擇遊戲區，通過口令找到同一口令其他玩家進行速配開局的遊戲模式。既可在論壇發貼招戰又能發消息找友友一同遊戲，只需告訴他約定的口令與遊戲區。\n您準備好了嗎？是否進入超級速配？";
			this.detailForm = new Form(this.text);
			this.passwordField = new TextField("請輸入口令：", "", 8, 0);
			this.detailForm.append("歡迎進入超級速配！");
			this.detailForm.append(this.passwordField);
			this.detailForm.append("請輸入數位或字母，8個字元以內！");
			this.detailForm.addCommand(new Command(this.confirmLabel, 4, 1));
			this.detailForm.addCommand(new Command(this.backLabel, 2, 2));
			this.detailForm.setCommandListener(this);
			break;
		}

	}

	/**
	 * Any key restarts the one-second window in which commandAction ignores commands. While
	 * loading text is set, every key is swallowed. Keys the base screen does not handle are always
	 * reported as handled and trigger a repaint.
	 */
	public final boolean handleKey(int keyCode, int repeatCount) {
		this.lastInputTime = System.currentTimeMillis();
		if (this.loadingText != null) {
			return true;
		} else {
			boolean handled = super.handleKey(keyCode, repeatCount);
			if (handled) {
				return true;
			} else {
				// repeatCount carries the key code here: 1 and 6 scroll the text and step the top
				// row back or forward, and 2 and 5 step the card strip. Selection moves are
				// blocked while the explanation page is open, and the top row only moves while no
				// cards are listed.
				switch (repeatCount) {
				case 1:
					this.scrollDescription(-1);
					if (this.battleEntries.size() == 0 && this.detailText == null) {
						this.moveTopSelection(-1);
					}
					break;
				case 2:
					if (this.detailText == null) {
						this.moveBattleSelection(-1);
					}
					break;
				case 5:
					if (this.detailText == null) {
						this.moveBattleSelection(1);
					}
					break;
				case 6:
					this.scrollDescription(1);
					if (this.battleEntries.size() == 0 && this.detailText == null) {
						this.moveTopSelection(1);
					}
				}

				this.display.repaint();
				return true;
			}
		}
	}

	/**
	 * Shifts both stored line indexes by one step while either scroll arrow is shown. Values can
	 * leave the valid range here because paintDescription clamps them on the next paint.
	 */
	private void scrollDescription(int step) {
		int firstLine = this.descScrollA.intSlot(0, 0, false);
		int lastLine = this.descScrollB.intSlot(0, 0, false);
		if (this.descScrollA.isVisible() || this.descScrollB.isVisible()) {
			this.descScrollA.intSlot(0, firstLine + step, true);
			this.descScrollB.intSlot(0, lastLine + step, true);
		}

	}

	/**
	 * Clamps the target to the list bounds, for example index 2 with step +1 in a list of 3 gives
	 * target 2 and delta 0. When the target leaves the visible range, every entry moves vertically
	 * by delta times the spacing between the first two rows, and the stored visible range shifts
	 * with it.
	 */
	private void moveTopSelection(int step) {
		AnimatedSprite current = (AnimatedSprite) this.topCursor.objectSlot(0, (Object) null, false);
		int firstVisible = this.topLeftArrow.intSlot(0, 0, false);
		int lastVisible = this.topRightArrow.intSlot(0, 0, false);
		int index = this.topEntries.indexOf(current);
		int size = this.topEntries.size();
		int target = index + step;
		if (target < 0) {
			target = 0;
		}

		if (target >= size) {
			target = size - 1;
		}

		int delta = target - index;
		int spacing = 0;
		// With a single entry the spacing stays 0, so a scroll changes the visible range without
		// moving anything.
		if (size > 1) {
			spacing = ((AnimatedSprite) this.topEntries.elementAt(1)).getY()
					- ((AnimatedSprite) this.topEntries.elementAt(0)).getY();
		}

		// 目标超出可见范围时整体滚动列表
		if (target < firstVisible || target > lastVisible) {
			for (int i = this.topEntries.size() - 1; i >= 0; --i) {
				AnimatedSprite entry = (AnimatedSprite) this.topEntries.elementAt(i);
				entry.setPosition(entry.getX(), entry.getY() - delta * spacing);
			}

			this.topLeftArrow.intSlot(0, firstVisible + delta, true);
			this.topRightArrow.intSlot(0, lastVisible + delta, true);
		}

		this.topCursor.objectSlot(0, this.topEntries.elementAt(target), true);
		this.selectTop((AnimatedSprite) this.topEntries.elementAt(target));
	}

	/**
	 * Besides moving the cursor, it shows the arrows only when there are entries before or after
	 * the chosen one.
	 */
	private void selectTop(AnimatedSprite entry) {
		this.topCursor.objectSlot(0, entry, true);
		int index = this.topEntries.indexOf(entry);
		this.topLeftArrow.setVisible(index > 0);
		this.topRightArrow.setVisible(index < this.topEntries.size() - 1);
	}

	/**
	 * Works like moveTopSelection but on the horizontal strip. The spacing is the x distance
	 * between the first two cards, which setBattleList makes equal to card width plus gap. Cards
	 * slide left by delta times spacing when the target leaves the visible page.
	 */
	private void moveBattleSelection(int step) {
		AnimatedSprite current = (AnimatedSprite) this.battleCursor.objectSlot(0, (Object) null, false);
		int firstVisible = this.battleLeftArrow.intSlot(0, 0, false);
		int lastVisible = this.battleRightArrow.intSlot(0, 0, false);
		int index = this.battleEntries.indexOf(current);
		int size = this.battleEntries.size();
		int target = index + step;
		if (target < 0) {
			target = 0;
		}

		if (target >= size) {
			target = size - 1;
		}

		int delta = target - index;
		int spacing = 0;
		if (size > 1) {
			spacing = ((AnimatedSprite) this.battleEntries.elementAt(1)).getX()
					- ((AnimatedSprite) this.battleEntries.elementAt(0)).getX();
		}

		// 目标超出可见范围时整体滚动列表
		if (target < firstVisible || target > lastVisible) {
			for (int i = this.battleEntries.size() - 1; i >= 0; --i) {
				AnimatedSprite entry = (AnimatedSprite) this.battleEntries.elementAt(i);
				entry.setPosition(entry.getX() - delta * spacing, entry.getY());
			}

			this.battleLeftArrow.intSlot(0, firstVisible + delta, true);
			this.battleRightArrow.intSlot(0, lastVisible + delta, true);
		}

		// With an empty list the clamps give size - 1, which is -1, so this check stops an
		// out-of-range elementAt.
		if (target != -1) {
			this.selectBattle((AnimatedSprite) this.battleEntries.elementAt(target));
		}

	}

	/**
	 * The selected card sits 2 px higher than the rest. The old one is lowered before the new one
	 * is raised, so choosing the same card again nets to no movement. The cursor is a plain
	 * rectangle 6 px wider and 9 px taller than the card, starting 3 px up and left of it.
	 */
	private void selectBattle(AnimatedSprite entry) {
		AnimatedSprite previous;
		if ((previous = (AnimatedSprite) this.battleCursor.objectSlot(0, (Object) null, false)) != null) {
			previous.setPosition(previous.getX(), previous.getY() + 2);
		}

		entry.setPosition(entry.getX(), entry.getY() - 2);
		this.battleCursor.setRegion((Image) null, 0, 0, entry.getWidth() + 6, entry.getHeight() + 9, 1);
		this.battleCursor.setPosition(entry.getX() - 3, entry.getY() - 3);
		this.battleCursor.objectSlot(0, entry, true);
		if (this.battleEntries.size() > 0) {
			int firstVisible = this.battleLeftArrow.intSlot(0, 0, false);
			int lastVisible = this.battleRightArrow.intSlot(0, 0, false);
			this.battleRightArrow.setVisible(lastVisible < this.battleEntries.size() - 1);
			this.battleLeftArrow.setVisible(firstVisible > 0);
			// A new selection resets its description to the first line.
			this.descScrollA.intSlot(0, 0, true);
		}

	}

	/**
	 * Either draws only the explanation box, or draws the top row, the card strip and the loading
	 * overlay. super.paint runs last, so what the base screen draws lies on top.
	 */
	public final void paint(Graphics graphics) {
		if (this.detailText != null) {
			this.paintContents(graphics, true);
			// Margins scale with screen height, for example a 200 px tall display gives 4 px, and
			// the box is inset 10 px from each side.
			int margin = this.display.getHeight() / 50;
			int boxY = this.computeHeight() + margin + 3;
			int boxWidth = this.display.getWidth() - 10 - 10;
			int boxHeight = this.display.getHeight() - BaseScreen.buttonHeight - 3
					- this.computeHeight() - 2 * margin - 6;
			graphics.setColor(16777215);
			graphics.fillRoundRect(10, boxY, boxWidth, boxHeight, 12, 12);
			graphics.setColor(158123);
			graphics.drawRoundRect(10, boxY, boxWidth, boxHeight, 12, 12);
			this.paintDescription(graphics, 15, boxY + 3, boxWidth - 10, boxHeight - 6, this.detailText, 0);
		} else {
			this.paintContents(graphics, false);
			this.paintTopRow(graphics);
			this.paintBattleList(graphics);
			String loadingText = this.loadingText;
			if (loadingText != null) {
				this.paintLoading(graphics, loadingText);
			}
		}

		super.paint(graphics);
	}

	/**
	 * Cards are painted from last to first, so where they overlap, lower indexes end up on top.
	 * The arrows are only drawn once there are cards.
	 */
	private void paintBattleList(Graphics graphics) {
		for (int i = this.battleEntries.size() - 1; i >= 0; --i) {
			AnimatedSprite entry = (AnimatedSprite) this.battleEntries.elementAt(i);
			entry.paint(graphics);
		}

		if (this.battleEntries.size() != 0) {
			// 分頁導覽箭頭
			this.battleLeftArrow.paint(graphics);
			this.battleRightArrow.paint(graphics);
		}

	}

	/**
	 * Lays out the header with an icon box and a name box, then the framed card strip and the
	 * description panel below it. The strip's height comes from the battle cursor's height, and
	 * the description of the selected card fills whatever height is left.
	 */
	private void paintTopRow(Graphics graphics) {
		if (this.topEntries.size() != 0) {
			AnimatedSprite selectedSprite = (AnimatedSprite) this.topCursor.objectSlot(0,
					(Object) null, false);
			int topHeight = selectedSprite.getHeight() + 6;
			int bottomAreaHeight = this.display.getHeight() - BaseScreen.buttonHeight - 5
					- this.computeHeight();
			int areaWidth = this.display.getWidth() - 0 - 10;
			int headerY = this.computeHeight();
			int iconBoxWidth = selectedSprite.getWidth() + 6;
			int headerHeight = selectedSprite.getHeight();
			UiUtils.fillBevelRoundRect(graphics, 10, headerY, iconBoxWidth, headerHeight, 9968429,
					16777215, 13580146, 8, 14972353);
			// The selected sprite is repositioned at every paint, so its stored position always
			// follows this layout.
			selectedSprite.setPosition(13, headerY);
			selectedSprite.paint(graphics);
			int nameX = 10 + iconBoxWidth + 6;
			int nameY = headerY;
			int nameWidth = this.display.getWidth() - 10 - nameX;
			int nameHeight = headerHeight;
			UiUtils.fillBevelRoundRect(graphics, nameX, nameY, nameWidth, nameHeight, 9968429,
					16777215, 13580146, 8, 14972353);
			graphics.setColor(0);
			graphics.drawString((String) selectedSprite.objectSlot(0, (Object) null, false),
					nameX + nameWidth / 2, nameY + (nameHeight - graphics.getFont().getHeight() + 1) / 2, 17);
			int areaY = this.computeHeight() + topHeight + 5;
			int listAreaWidth = areaWidth - 5 - 4;
			int listAreaHeight = this.battleCursor.getHeight() - 6;
			int outlineColor = 8050134;
			int shadowColor = 409720;
			int highlightColor = 16777215;
			int topLineColor = 3903163;
			UiUtils.fillBevelRoundRect(graphics, 7, areaY - 3, listAreaWidth + 6, listAreaHeight + 6,
					shadowColor, highlightColor, topLineColor, 8, outlineColor);
			UiUtils.fillBevelRoundRect(graphics, this.battleCursor.getX(), this.battleCursor.getY(),
					this.battleCursor.getWidth(), this.battleCursor.getHeight(), 9968429,
					16777215, 13580146, 8, 14972353);
			// The description area starts 11 px below the strip.
			areaY += listAreaHeight + 10 + 1;
			int descY = areaY;
			int descAreaWidth = listAreaWidth;
			int descAreaHeight = bottomAreaHeight - (areaY - this.computeHeight()) - 1;
			int padding = this.display.getHeight() / 50;
			int leftPadding = this.display.getWidth() / 40;
			UiUtils.fillBevelRoundRect(graphics, 7, descY - 3, descAreaWidth + 6, descAreaHeight + 6,
					shadowColor, highlightColor, topLineColor, 8, outlineColor);
			AnimatedSprite selectedBattle = (AnimatedSprite) this.battleCursor.objectSlot(0,
					(Object) null, false);
			if (selectedBattle != null) {
				this.paintDescription(graphics, 10 + leftPadding, descY + padding,
						descAreaWidth - leftPadding,
						descAreaHeight - 2 * padding,
						(String) selectedBattle.objectSlot(2, (Object) null, false), 0);
			}

		}
	}

	/**
	 * Wraps the text to the width, clamps the start line so the last page stays full, and writes
	 * the clamped first and last lines back into the scroll sprites. The arrows are shown only
	 * when lines are hidden above or below. Null text or a null wrap result draws nothing.
	 */
	private void paintDescription(Graphics graphics, int x, int y, int width, int height, String text, int color) {
		if (text != null) {
			String[] lines;
			if ((lines = UiUtils.wrapText(text, graphics.getFont(), width, false)) == null) {
				return;
			}

			if (lines.length != 0) {
				int startLine = this.descScrollA.intSlot(0, 0, false);
				int lineHeight = 2 + this.display.height;
				// For example a height of 100 with a line height of 16 gives 104 / 16 = 6 lines.
				// The leftover 4 px are split above the text, giving an offset of 2, capped at
				// half of display.height.
				int visibleLines = (height + 2 + 2) / lineHeight;
				int topOffset = (height - visibleLines * lineHeight) / 2;
				if (topOffset > this.display.height / 2) {
					topOffset = this.display.height / 2;
				}

				// For example 10 lines with 6 visible cap the start at 4. With fewer lines than
				// fit, the value goes negative and the next check lifts it to 0.
				if (startLine > lines.length - visibleLines) {
					startLine = lines.length - visibleLines;
				}

				if (startLine < 0) {
					startLine = 0;
				}

				this.descScrollA.intSlot(0, startLine, true);
				this.descScrollB.intSlot(0, startLine + visibleLines - 1, true);
				this.descScrollA.setPosition(x + (width - this.descScrollB.getWidth()) / 2, y
						- this.descScrollA.getHeight() / 2);
				this.descScrollB.setPosition(x + (width - this.descScrollA.getWidth()) / 2, y
						+ height - this.descScrollA.getHeight() / 2);
				this.descScrollA.setVisible(startLine > 0);
				this.descScrollB.setVisible(startLine + visibleLines < lines.length);
				this.descScrollA.paint(graphics);
				this.descScrollB.paint(graphics);
				graphics.setColor(color);

				for (int i = startLine; i < lines.length && i < startLine + visibleLines; ++i) {
					graphics.drawString(lines[i], x, topOffset + 2 + y + (i - startLine)
							* lineHeight, 0);
				}

			}
		}
	}

	/**
	 * Rebuilds the lobby from setting 14 and then, if names is non-empty, lays out one card per
	 * name. ids and modes must be at least as long as names; each state array may be null, and
	 * otherwise must be at least as long too. Null or empty names leaves the strip empty after the
	 * rebuild.
	 */
	public final void setBattleList(String[] names, long[] ids, int[] modes, int[] state4, int[] state5, int[] state6, int[] state7) {
		this.initLobby(Integer.parseInt(this.listener.getSetting(14)));
		if (this.topEntries.size() != 0 && names != null && names.length != 0) {
			AnimatedSprite topEntry = (AnimatedSprite) this.topCursor.objectSlot(0, (Object) null,
					false);
			this.battleEntries.removeAllElements();
			Image cardImage = (UiUtils.loadImages(new int[] { 30 }))[0];
			int rowHeight = topEntry.getHeight() + 6;
			int areaWidth = this.display.getWidth() - 0 - 10;
			int rowY = this.computeHeight() + 3 + rowHeight;
			int innerWidth = areaWidth - 6;
			// The card image is split four ways and one quarter is taken as a card's width.
			int cardWidth = cardImage.getWidth() / 4;
			int minGap = this.display.getWidth() / 20;
			// For example innerWidth 224, cardWidth 40 and minGap 12 give (224 - 12) / 52 = 4
			// cards per page. The gap then spreads the spare room evenly: (224 - 160) / 5 = 12.
			int perPage = (innerWidth - minGap) / (cardWidth + minGap);
			int gap = (innerWidth - perPage * cardWidth) / (perPage + 1);
			// Every card shares this clip strip, so cards scrolled outside the visible page are
			// not drawn.
			int[] clip = new int[] { 8 + gap, 0, innerWidth - 2 * gap, this.display.getHeight() };
			this.battleLeftArrow.intSlot(0, 0, true);
			this.battleLeftArrow.setPosition(7, rowY + (rowHeight - this.battleLeftArrow.getHeight())
					/ 2);
			// The first page covers indexes 0 through perPage - 1, which moveBattleSelection
			// compares against.
			this.battleRightArrow.intSlot(0, perPage - 1, true);
			this.battleRightArrow.setPosition(9 + innerWidth - this.battleRightArrow.getWidth(), rowY
					+ (rowHeight - this.battleRightArrow.getHeight()) / 2);

			for (int i = 0; i < names.length; ++i) {
				AnimatedSprite entry = new AnimatedSprite();
				entry.setImage(cardImage, 4);
				entry.longSlot(0, ids[i], true);
				entry.intSlot(3, modes[i], true);
				if (state4 != null) {
					entry.intSlot(4, state4[i], true);
				}
				if (state5 != null) {
					entry.intSlot(5, state5[i], true);
				}
				if (state6 != null) {
					entry.intSlot(6, state6[i], true);
				}
				if (state7 != null) {
					entry.intSlot(7, state7[i], true);
				}

				String description = names[i];
				// In mode 2 the card gets a custom frame order and its text is prefixed with the
				// top entry's name; otherwise the frame follows the card's mode value.
				if (this.mode == 2) {
					entry.setOrder(new int[] { 3, 2 });
					description = "戰隊名：" + topEntry.objectSlot(0, (Object) null, false) + '\n'
							+ description;
				} else {
					if (modes[i] == 1) {
						entry.setFrame(0);
					} else if (modes[i] == 2) {
						entry.setFrame(2);
					}
				}

				entry.objectSlot(2, description, true);
				entry.clipRegion(clip, true);
				// Cards sit one width plus one gap apart starting at the left gap, and are lowered
				// 1 px on displays under 200 px tall and 2 px otherwise.
				entry.setPosition(8 + gap + i * (entry.getWidth() + gap), rowY + (this.display.getHeight() < 200 ? 1
						: 2));
				this.battleEntries.addElement(entry);
			}

			this.selectBattle((AnimatedSprite) this.battleEntries.firstElement());
			this.display.repaint();
		}

	}

	/**
	 * The text must be at least three characters long; the last three are revealed one per 400 ms,
	 * showing 0 to 3 of them in a repeating cycle.
	 */
	private void paintLoading(Graphics graphics, String loadingText) {
		if (loadingText != null) {
			int boxWidth = UiUtils.measureWidth(loadingText, graphics.getFont()) + 4;
			int boxHeight = this.display.height + 4;
			int boxX = (this.display.getWidth() - boxWidth) / 2;
			int boxY = (this.display.getHeight() - boxHeight) / 2;
			graphics.setColor(16776960);
			graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
			graphics.setColor(0);
			graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
			// 末尾的省略号逐个出现
			int dots = (int) (System.currentTimeMillis() / 400L % 4L);
			graphics.drawString(loadingText.substring(0, loadingText.length() - 3 + dots), boxX + 2, boxY + 2, 0);
		}
	}

	public final void onEnter()
	{
	}

	/**
	 * Copies the card's id and int slots into settings 13, 33, 44, 45 and 46. When setting 14 is
	 * "1" it sends a note built from settings 0, 31, 12 and 13 and opens the profile. Otherwise it
	 * shows a waiting message and sends a room command with the id narrowed to int, and mode 3
	 * also moves to the profile.
	 */
	private void enterBattle(AnimatedSprite entry, String password) {
		if (entry != null) {
			this.listener.setSetting(13, "" + entry.longSlot(0, 0L, false));
			this.listener.setSetting(33, "" + entry.intSlot(4, 0, false));
			this.listener.setSetting(44, "" + entry.intSlot(3, 0, false));
			this.listener.setSetting(45, "" + entry.intSlot(5, 0, false));
			this.listener.setSetting(46, "" + entry.intSlot(6, 0, false));
			if (this.listener.getSetting(14).equals("1")) {
				this.listener.sendNote(Long.parseLong(this.listener.getSetting(0)),
						Long.parseLong(this.listener.getSetting(31)),
						Integer.parseInt(this.listener.getSetting(12)),
						Integer.parseInt(this.listener.getSetting(13)), "");
				this.display.setWindow(this.listener.getProfile());
			} else {
				this.display.showLoading("等待其他玩家加入...");
				this.listener.display.setCurrent(this.display);
				this.listener.sendRoomCommand((int) entry.longSlot(0, 0L, false), this.mode, password);
				if (this.mode == 3) {
					this.display.setWindow(this.listener.getProfile());
					this.display.addScrollMessage("正在等待其他玩家，請稍侯.");
				}

			}
		}
	}

	/**
	 * A confirm while the explanation page is open only closes it. Otherwise the mode decides:
	 * with no card selected, modes 0, 1 and 3 join a room and mode 2 sends a player action; with a
	 * card, it is entered, messaged or asked for a password. "選項" builds and shows the options
	 * menu.
	 */
	public final void onResult(String label) {
		if (label.equals(this.confirmLabel)) {
			AnimatedSprite battle = (AnimatedSprite) this.battleCursor.objectSlot(0, (Object) null,
					false);
			AnimatedSprite top = (AnimatedSprite) this.topCursor.objectSlot(0, (Object) null,
					false);

			// 正在显示说明时，确认仅关闭说明
			if (this.detailText != null) {
				this.descScrollA.intSlot(0, 0, true);
				this.detailText = null;
				this.text = "" + (this.mode == 0 ? "速配開局" : "超級速配");
				return;
			}

			switch (this.mode) {
			case 0:
			case 1: {
				if (battle == null) {
					this.joinRoom();
					return;
				}

				int battleMode = battle.intSlot(3, 0, false);
				// Mode 1 refuses cards whose slot 3 or slot 7 is 2. Mode 0 skips this test and
				// enters any selected card.
				if (this.mode == 1
						&& (battleMode == 2 || battle.intSlot(7, 0, false) == 2)) {
					this.display
							.enqueueDialog(
									(String) null,
									"財富區和活動區暫時不提供約戰功能，請選擇其他遊戲區！",
									10, "ban", 0, (String) null, -1);
					break;
				}

				this.enterBattle(battle, "");
				return;
			}
			case 2:
				if (battle == null) {
					this.listener.sendPlayerAction(Long.parseLong(this.listener.getSetting(0)),
							top.longSlot(0, 0L, false), 4, 1, 10);
					return;
				}

				// Mode 2 only sends the challenge note when the card's slot 3 is 2.
				if (battle.intSlot(3, 0, false) != 2) {
					this.display.enqueueNotice((String) null, "該玩家暫時無法應戰！");
					return;
				}

				this.display.setWindow(this.listener.getProfile());
				this.listener.sendNote(Long.parseLong(this.listener.getSetting(0)),
						battle.longSlot(0, 0L, false),
						Integer.parseInt(this.listener.getSetting(12)),
						Integer.parseInt(this.listener.getSetting(13)), "");
				return;
			case 3: {
				if (battle == null) {
					this.joinRoom();
					return;
				}

				int battleMode = battle.intSlot(3, 0, false);
				// Mode 3 refuses the same cards that mode 1 does, and only opens the password form
				// when slot 3 is 1. Other values fall through with no action. The field is emptied
				// so that an earlier password never carries over.
				if (battleMode != 2 && battle.intSlot(7, 0, false) != 2) {
					if (battleMode == 1) {
						this.passwordField.setString("");
						this.listener.display.setCurrent(this.detailForm);
						this.display.selectItem(this.passwordField, this.detailForm);
					}
					break;
				}

				this.display
						.enqueueDialog(
								(String) null,
								"財富區與活動房暫時不提供超級速配功能，請選擇其他遊戲區！",
								10, "ban", 0, (String) null, -1);
				return;
			}
			default:
				break;
			}

			return;
		}

		if (label.equals("選項")) {
			String[] items = new String[] { "超級速配", "約戰列表", "返回" };
			this.menu.setItems(items, null);
			this.text = "速配開局";
			if (this.mode == 3) {
				// 已处于超级速配时，第一项改为切回速配开局
				this.menu.setItem(0, "速配開局");
				this.text = "超級速配";
			}

			// The menu is placed at the bottom right, directly above the button bar, and its
			// height grows with the number of items.
			this.menu.setPosition(this.display.getWidth() - this.menu.columnWidth,
					this.display.getHeight() - BaseScreen.buttonHeight
							- items.length * this.menu.itemHeight);
			this.menu.show();
		}
	}

	/**
	 * Switches to the first game id, stores it in setting 12 and requests the zone list. Mode 3
	 * asks with 0, so super quick match uses the same list as quick match.
	 */
	public final void joinRoom() {
		this.listener.setSetting(12, "" + GameClient.getGameId(0));
		this.listener.switchStage(GameClient.getGameId(0));
		this.listener.requestZoneList(this.mode == 3 ? 0 : this.mode, "");
	}

	/**
	 * Only the lists are emptied; the cursor sprites keep whatever entry they last held.
	 */
	public final void clearLists() {
		this.topEntries.removeAllElements();
		this.battleEntries.removeAllElements();
	}

	/**
	 * Handles the password form. Commands within one second of the last key press are dropped.
	 * Back, or a null password, returns to the lobby. Confirm first checks that the password is
	 * non-empty and contains only ASCII letters and digits: "ab12" passes, but "a b" fails.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		// 按键后一秒内忽略命令
		if (System.currentTimeMillis() - this.lastInputTime < 1000L) {
			return;
		}

		String label = command.getLabel();
		if (this.confirmLabel.equals(label) || this.backLabel.equals(label)) {
			String password = this.passwordField.getString();
			if (password != null && this.confirmLabel.equals(label)) {
				// 口令只允许数字和英文字母，且不能为空
				boolean invalid = password.length() == 0;

				for (int i = password.length() - 1; i >= 0; --i) {
					char ch = password.charAt(i);
					if ((ch < '0' || ch > '9') && (ch < 'a' || ch > 'z')
							&& (ch < 'A' || ch > 'Z')) {
						invalid = true;
						break;
					}
				}

				// On failure the alert replaces the form and the method returns early, so the
				// lobby is not shown again from here.
				if (invalid) {
					Alert alert;
					(alert = new Alert(this.text, "口令格式或字數錯誤，請重新輸入。", (Image) null,
							AlertType.ERROR)).setTimeout(2000);
					this.listener.display.setCurrent(alert);
					return;
				}

				this.enterBattle(
						(AnimatedSprite) this.battleCursor.objectSlot(0, (Object) null, false),
						password);
			}

			// Valid confirms and back both end on the lobby, after any call to enterBattle.
			this.listener.display.setCurrent(this.display);
		}
	}
}
