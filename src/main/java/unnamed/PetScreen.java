/*
 * Shows player profiles and a pet's detail page inside a MenuPanel, with a loadState mode deciding
 * what paint, handleKey, refresh and the soft-key handlers do. Server callbacks fill per-player
 * parallel arrays indexed by each id's slot in petIds, and the profile view opens only once every
 * requested id has reported. Images are read from record storage first; missing ones are marked in
 * loadStates and requested from the server, at once for slot 0 or after a 2.5-second pause on
 * another tab via onEnter. Edits go through LCDUI Forms whose commands return to commandAction,
 * then handleHelpCommand sends one sendProfile request and onSaveSuccess applies the change
 * locally.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Acts as its own sink, as the listener for its soft-key menu and as the CommandListener of every
 * edit Form, so menu picks, Form commands and server replies all arrive at this one object.
 */
public final class PetScreen extends MenuPanel implements StringCallback, Callback, CommandListener {
	private TextField inputField;
	private TextField confirmField;
	/**
	 * Screen mode: 1 profile menu (handleRightSoftKey), 2 player profile (onPetLoaded), 3 pet
	 * detail (onPetDetail), 4 avatar-change page, 5 avatar shop grid (onLoadResult); init does not
	 * change it.
	 */
	private int loadState;
	/**
	 * This and the following per-player arrays are all sized to petCount in init and indexed by a
	 * player's position in petIds.
	 */
	private long[] petIds;
	private long[] ownedPetIds;
	private String[] imageKeys;
	private long[] spouseIds;
	private long[] trainTimes;
	private int[] vipFlags;
	private int[] levels;
	private int[] ranks;
	private int[] petAvatarIds;
	private Image petImage;
	private Image avatarImage;
	private Image iconSheet;
	private Image barSheet;
	private Image otherSheet;
	private BaseScreen returnScreen;
	/**
	 * Indexed with element - 1 in onPetDetail, so the server's element value must lie in 1 to 5.
	 */
	private static final String[] elements = {"\u91d1", "\u6728", "\u6c34", "\u706b", "\u571f"};
	private static final String[] petInfoLabels = {"\u86d9\u865f\uff1a", "\u6635\u7a31\uff1a", "\u6027\u5225\uff1a", "\u7b49\u7d1a\uff1a", "\u8ca1\u5bcc\uff1a", "\u9b45\u529b\uff1a", "\u5a5a\u6200\uff1a", "\u5bf5\u7269\uff1a", "\u5e6b\u6703\uff1a", "\u6230\u968a\uff1a", "\u5730\u5340\uff1a"};
	/**
	 * One row per player; the columns follow petInfoLabels and are filled by onPetLoaded.
	 */
	private String[][] infoRows;
	private static final String[] petStatusLabels = {"ID\uff1a", "\u6635\u7a31\uff1a", "\u751f\u547d\uff1a", "\u985e\u578b\uff1a", "\u7b49\u7d1a\uff1a", "\u72c0\u614b\uff1a", "\u9935\u990a\uff1a", "PK\uff1a"};
	/**
	 * Eight cells matching petStatusLabels, rebuilt on each onPetDetail and patched by
	 * onSaveSuccess.
	 */
	private String[] statusRow;
	private int petCount;
	/**
	 * Slot of the player currently shown; onPetLoaded also uses it as its write index and resets
	 * it to 0 when all replies are in.
	 */
	private int selectedIndex4;
	/**
	 * Own id, read once from setting 0; compared with petIds to tell the own profile from other
	 * players'.
	 */
	private long myPetId;
	public String[] petNames;
	/**
	 * Tab widths, each label width plus 12 px; allocated only when more than one name is given.
	 */
	private int[] itemWidths2;
	/**
	 * barY and barHeight are set in drawCarousel and read by drawButton, so drawButton depends on
	 * drawCarousel having run first.
	 */
	private int barY;
	private int barHeight;
	/**
	 * Amount each later tab is shifted left so all tabs fit the content width.
	 */
	private int scrollOffset;
	private String imageStatus;
	private String imageStatusText;
	private int loadedCount;
	/**
	 * Per-slot pending download: 0 none, 8 pet image missing, 9 avatar missing, 7 both; the value
	 * is sent as the request kind to sendItemTrade.
	 */
	private int[] loadStates;
	private int[] petTypes;
	private int[] petStates;
	private static final String[] profileMenu = {"\u6211\u7684\u6a94\u6848"};
	private static final String[] profileAndPetMenu = {"\u6211\u7684\u6a94\u6848", "\u5bf5\u7269\u6a94\u6848"};
	/**
	 * Label of the edit in progress; onSaveSuccess branches on it to apply the result.
	 */
	private String pendingAction2 = "";
	/**
	 * Last confirmed auto-battle limit: -1 not allowed, 0 no limit, otherwise a coin cap; stays -2
	 * until onPetDetail reports one.
	 */
	private int savedAutoBattleLimit = -2;
	private int petStatus = -1;
	private int feedSetting = -1;
	/**
	 * Working values for one save, reset by handleHelpCommand before each request; -2 and -1 mean
	 * the value is not part of it.
	 */
	private int autoBattleLimit = -2;
	private int newStatus = -1;
	private int newFeedSetting = -1;
	private int buyPetId = -1;
	/**
	 * Created by the settings Forms and read only when that Form's OK command reaches
	 * handleHelpCommand.
	 */
	private ChoiceGroup feedChoice = null;
	private ChoiceGroup statusChoice = null;
	private ChoiceGroup autoBattleChoice = null;
	private ChoiceGroup autoLimitChoice = null;
	/**
	 * Started when the user lands on a tab with a pending download; onEnter sends the request once
	 * 2500 ms have passed.
	 */
	private long lastFeedTime;
	private boolean timerRunning = false;


	public PetScreen(final GameClient client, final GameCanvas2 display, final String name) {
		super(client, display, name);
		sink = this;
		loadSheets();
		// Long.parseLong throws NumberFormatException if setting 0 is not a number.
		myPetId = Long.parseLong(client.getSetting(0));
	}

	/**
	 * Resets all per-player state for a new set of ids; it must run before replies for those ids,
	 * because onPetLoaded finds slots in petIds and writes into the arrays sized here. With null
	 * names petNames keeps its old value and no tab widths are computed.
	 */
	public final void init(final long[] petIds, final String[] names) {
		int total = 0;
		selectedIndex4 = 0;
		loadedCount = 0;
		petCount = petIds.length;
		this.petIds = petIds;
		loadStates = new int[petCount];
		ownedPetIds = new long[petCount];
		spouseIds = new long[petCount];
		trainTimes = new long[petCount];
		vipFlags = new int[petCount];
		levels = new int[petCount];
		ranks = new int[petCount];
		petTypes = new int[petCount];
		petStates = new int[petCount];
		imageKeys = new String[petCount];
		petAvatarIds = new int[petCount];
		infoRows = new String[petCount][petInfoLabels.length];
		if (names != null) {
			petNames = names;
			if (petCount > 1) {
				itemWidths2 = new int[petCount];
				for (int i = 0; i < petCount; i++) {
					itemWidths2[i] = GameCanvas2.getFont().stringWidth(petNames[i]) + 12;
					total += itemWidths2[i];
				}
				// Example: widths 50, 60, 70 (total 180) and content width 150 give (180 - 150) /
				// (3 - 2) = 30 px per tab; when the tabs already fit, the negative result is
				// clamped to 0.
				if (petCount > 2 && (scrollOffset = (total - getContentWidth()) / (petCount - 2)) < 0) {
					scrollOffset = 0;
				}
			}
		}
		// Marks the listener as waiting for replies; onPetLoaded clears it once every slot has
		// reported.
		listener.waiting = true;
		// Remembered so that back in mode 2 returns to the screen that opened this one.
		returnScreen = display.currentWindow;
	}

	private void loadSheets() {
		// If any sheet is missing all three are reloaded, since clearStyledText nulls them when
		// the screen is left; paint and refresh call this so the screen can be reused after that.
		if (iconSheet == null || barSheet == null || otherSheet == null) {
			final Image[] images = UiUtils.loadImages(new int[]{115, 0, 2});
			iconSheet = images[0];
			barSheet = images[1];
			otherSheet = images[2];
		}
	}

	/**
	 * Frees images and shop data when leaving; the sheets come back lazily through loadSheets.
	 */
	public final void clearStyledText() {
		selectedIndex4 = 0;
		listener.waiting = false;
		imageData = null;
		shopImages = null;
		imageIds = null;
		prices = null;
		iconSheet = null;
		otherSheet = null;
		barSheet = null;
		petImage = null;
		avatarImage = null;
	}

	/**
	 * The menu is assigned after loadOwnPet, which hides the menu that was set before.
	 */
	public final void openWithMenu(final long petId, final ChoiceMenu itemMenu) {
		loadOwnPet(petId);
		menu = itemMenu;
	}

	public final void open(final long petId) {
		loadOwnPet(petId);
	}

	/**
	 * Redisplays the already loaded profile starting at the first tab, without a server request.
	 */
	public final void handleLeftSoftKey() {
		returnScreen = display.currentWindow;
		selectedIndex4 = 0;
		selectedIndex = 0;
		loadState = 2;
		refreshImages();
		refresh();
		display.setWindow(this);
	}

	/**
	 * Single-id request: init gets one id and no names, so no tab carousel is built, and
	 * onPetLoaded opens the view once that slot is filled.
	 */
	private void loadOwnPet(final long pet) {
		init(new long[]{pet}, null);
		menu.visible = false;
		returnScreen = display.currentWindow;
		display.showLoading("\u6b63\u5728\u7372\u53d6\u73a9\u5bb6\u6a94\u6848...");
		listener.sendItemTrade(pet, 0, 0);
		listener.waiting = true;
	}

	private void drawButton(final Graphics g, final String label, final int x, final int width) {
		g.setColor(8050134); // Button background
		g.setFont(GameCanvas2.getFont());
		g.fillRoundRect(x, barY, width, barHeight, 8, 8);
		UiUtils.drawBevelRoundRect(g, x, barY, width, barHeight, 409720, 16777215, 3903163, 8);
		g.setColor(0x000000);
		// barHeight is display.height + 10, so this is barY + (10 - 8) / 2 + 2 = barY + 3 for any
		// font height.
		final int textY = barY + (barHeight - 8 - display.height) / 2 + 2;
		g.drawString(label, x + (width / 2), textY, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Tabs sit above the card, overlapping its top by 8 px (barY = cy - barHeight + 8), and each
	 * tab i is shifted left by scrollOffset * i so they overlap one another.
	 */
	private void drawCarousel(final Graphics g) {
		final int pad = (int) getPadding();
		final int cy = computeHeight();
		final int cw = getContentWidth();
		final int ch = computeY(computeHeight());
		barHeight = display.height + 2 + 8;
		barY = (cy - barHeight) + (int) 8;
		for (int i = 0; i < petCount; i++) {
			// Example with widths 50, 60, 70 and offset 30: tab 0 at padding, tab 1 at padding +
			// 50 - 30 = +20, tab 2 at padding + 110 - 60 = +50.
			final int x = (int) getPadding() + (prefixSum(itemWidths2, i) - (scrollOffset * i));
			drawButton(g, petNames[i], x, itemWidths2[i]);
		}
		// The selected tab is drawn again last so it sits on top of its neighbours.
		drawButton(g, petNames[selectedIndex4], (int) getPadding() + (prefixSum(itemWidths2, selectedIndex4)
				- (scrollOffset * selectedIndex4)), itemWidths2[selectedIndex4]);
		// The card is clipped to a 10 px band at its top, so only its upper edge is drawn over the
		// lower part of the tabs.
		g.setClip(0, cy, display.getWidth(), 10);
		g.setColor(8050134); // card background
		g.fillRoundRect(pad, cy, cw - 0x2, ch - 0x2, 8, 8);
		UiUtils.drawBevelRoundRect(g, pad, cy, cw, ch, 409720, 16777215, 3903163, 8);
		g.setColor(8050134); // selected background
		// Covers the card's top border under the selected tab so that tab appears joined to the
		// card.
		g.fillRect((int) getPadding() + (prefixSum(itemWidths2, selectedIndex4) - (scrollOffset * selectedIndex4)) + 2, cy,
				itemWidths2[selectedIndex4] - 3, (int) 8);
		// Restores the full clip for later drawing.
		g.setClip(0, 0, display.getWidth(), display.getHeight());
	}

	/**
	 * Sum of the first end entries; a null array or out-of-range end gives 0. Example: [50, 60,
	 * 70] with end 2 gives 110.
	 */
	private static int prefixSum(final int[] arr, final int end) {
		if (arr == null || end < 0 || end > arr.length) {
			return 0;
		}
		int sum = 0;
		for (int i = 0; i < end; i++) {
			sum += arr[i];
		}
		return sum;
	}

	public final void paint(final Graphics g) {
		loadSheets();
		// The mode chooses the layout; mode 5 skips super.paint and draws only the shop grid.
		switch (loadState) {
			case 2:
				super.paint(g);
				if (petCount > 1) {
					drawCarousel(g);
					drawPageArrows(g);
				}
				// The image panels sit above the list, so they are drawn only on the first page.
				if (pageIndex == 0) {
					final int x = textX - 2;
					// Panels end 5 px above listY: 120 px of panel plus a 5 px gap.
					final int y = (listY - 120 - 5);
					final int w = display.getWidth() / 2 - textX;
					drawPanel(g, x, y, w, 120);
					if (petImage != null) {
						final int px = x + (w - petImage.getWidth()) / 2;
						final int py = y + (120 - petImage.getHeight()) / 2;
						g.drawImage(petImage, px, py, 0);
					} else {
						drawCenteredText(g, imageStatus, x, y, w, 120);
					}
					// The right panel (95 px) plus a 4 px gap plus the 21 px icon strip add up to
					// the 120 px of the left panel.
					drawPanel(g, display.getWidth() / 2 + 2, y, w, 95);
					if (avatarImage != null) {
						final int px = display.getWidth() / 2 + (w - avatarImage.getWidth()) / 2;
						final int py = y + (95 - avatarImage.getHeight()) / 2;
						g.drawImage(avatarImage, px, py, 0);
					} else {
						drawCenteredText(g, imageStatusText, display.getWidth() / 2 + 2, y, w, 95);
					}
					drawFrame(g, display.getWidth() / 2 + 2, y + 95 + 4, w, 21);
				}
				break;
			case 3:
				super.paint(g);
				if (pageIndex == 0) {
					// Pet detail uses one 120 px panel centred on the screen; when the avatar is
					// loaded the panel is sized to the image instead.
					final int x = (display.getWidth() - 120) / 2;
					final int y = (listY - 120 - 5);
					if (avatarImage != null) {
						final int px = x + (120 - avatarImage.getWidth()) / 2;
						drawPanel(g, px, y, avatarImage.getWidth(), avatarImage.getHeight());
						g.drawImage(avatarImage, px, y, 0);
					} else {
						drawPanel(g, x, y, 120, 120);
						drawCenteredText(g, imageStatusText, x, y, 120, 120);
					}
				}
				break;
			case 4:
				super.paint(g);
				drawAvatarLabel(g);
				break;
			case 5:
				if (shopImages != null && shopImages.length > 0) {
					drawShopGrid(g);
				}
				break;
			default:
				super.paint(g);
				break;
		}
		// The menu overlay is painted last so it covers everything else.
		if (menu != null && menu.visible) {
			menu.paint(g);
		}
	}

	/**
	 * Draws a row of equal columns from the 14-cell barSheet: VIP cell, rank cell, level digits (2
	 * columns, or 3 above 99), then owned-pet, spouse and train cells. Example: w = 100 gives step
	 * 96 / 6 = 16 for level 45 and 96 / 7 = 13 for level 120.
	 */
	private void drawFrame(final Graphics g, int x, final int y, final int w, final int h) {
		drawPanel(g, x, y, w, h);
		int digits = 2;
		int step = (w - 4) / 6;
		if (levels[selectedIndex4] > 99) {
			digits = 3;
			step = (w - 4) / 7;
		}
		final int iconSize = barSheet.getWidth() / 14;
		final int vOffset = (h - barSheet.getHeight()) / 2;
		x += 2;
		final int iy = y + vOffset;
		int col = (vipFlags[selectedIndex4] == 0) ? 9 : 0;
		UiUtils.drawImageClipped(g, barSheet, x, iy, col * iconSize, 0, iconSize, barSheet.getHeight());
		// Rank 3 selects cell 4; ranks of 0 or below use cell 11.
		col = (ranks[selectedIndex4] <= 0) ? 11 : (1 + ranks[selectedIndex4]);
		UiUtils.drawImageClipped(g, barSheet, x + step * 1, iy, col * iconSize, 0, iconSize, barSheet.getHeight());
		drawNumber(g, otherSheet, levels[selectedIndex4], digits, x + step * 2, iy);
		col = (ownedPetIds[selectedIndex4] > 0L) ? 7 : 12;
		UiUtils.drawImageClipped(g, barSheet, x + step * (digits + 1), iy, col * iconSize, 0, iconSize, barSheet
				.getHeight());
		col = (spouseIds[selectedIndex4] == 0L) ? 10 : 1;
		UiUtils.drawImageClipped(g, barSheet, x + step * (digits + 2), iy, col * iconSize, 0, iconSize, barSheet
				.getHeight());
		col = (trainTimes[selectedIndex4] == 0L) ? 13 : 8;
		UiUtils.drawImageClipped(g, barSheet, x + step * (digits + 3), iy, col * iconSize, 0, iconSize, barSheet
				.getHeight());
	}

	/**
	 * Collects digits least significant first into a fixed-length array, then draws from the most
	 * significant; unused places stay 0 and digits past maxDigits are never collected. Examples: 7
	 * with 2 digits draws 07, 0 draws 00, 1234 with 3 draws 234. The image holds ten equal digit
	 * cells.
	 */
	private static void drawNumber(final Graphics g, final Image img, final int number, final int maxDigits, final int x,
			final int y) {
		int i = 0;
		final int[] digits = new int[maxDigits];
		for (int n = number; n != 0 && i < digits.length; n /= 10) {
			digits[i++] = n % 10;
		}
		final int w = img.getWidth() / 10;
		for (int j = digits.length - 1; j >= 0; j--) {
			UiUtils.drawImageClipped(g, img, x + w * (digits.length - 1 - j), y, digits[j] * w, 0, w, img
					.getHeight());
		}
	}

	private void drawCenteredText(final Graphics g, final String text, final int x, final int y, final int width,
			final int height) {
		final Font font = g.getFont();
		g.setColor(0x000000);
		// display.height serves as the text height for vertical centring.
		g.drawString(text, x + (width - font.stringWidth(text)) / 2, y + (height - display.height) / 2, 0);
	}

	/**
	 * Game keys follow the MIDP Canvas values: 5 RIGHT, 2 LEFT, 6 DOWN, 1 UP. Every key is
	 * reported as consumed.
	 */
	public final boolean handleKey(final int keyCode, final int gameKey) {
		if (super.handleKey(keyCode, gameKey)) {
			return true;
		}
		switch (loadState) {
			case 2:
				 switch (gameKey) {
					case 5:
						if (selectedIndex4 < petIds.length - 1) {
							// The timer is stopped before moving so a request pending for the old
							// tab is not sent for the new one.
							timerRunning = false;
							selectedIndex4++;
							refreshImages();
							// A pending download only starts the 2.5 s timer, so scrolling quickly
							// past tabs does not send one request per tab.
							if (loadStates[selectedIndex4] > 0) {
								timerRunning = true;
								lastFeedTime = System.currentTimeMillis();
							}
							refresh();
						}
						break;
					case 2:
						if (selectedIndex4 > 0) {
							timerRunning = false;
							selectedIndex4--;
							refreshImages();
							if (loadStates[selectedIndex4] > 0) {
								timerRunning = true;
								lastFeedTime = System.currentTimeMillis();
							}
							refresh();
						}
						break;
				}
				break;
			case 5:
				if (shopImages != null && shopImages.length > 0) {
					switch (gameKey) {
						case 5:
							if (selectedIndex < shopImages.length - 1) {
								selectedIndex++;
								// Four avatars per page, so index 5 is on page 1.
								tabIndex = selectedIndex / 4;
							}
							break;
						case 2:
							if (selectedIndex > 0) {
								selectedIndex--;
								tabIndex = selectedIndex / 4;
							}
							break;
						case 6:
							// DOWN moves a page when more items are loaded; otherwise, if the
							// server has more, it asks for the next 8 starting at ownedCount + 8.
							if (shopImages.length > (tabIndex + 1) * 4) {
								tabIndex++;
								selectedIndex += 4;
								if (selectedIndex > shopImages.length - 1) {
									selectedIndex = shopImages.length - 1;
								}
							} else if (hasMore) {
								// The direction is stored so onLoadResult can undo the offset
								// change if the fetch fails.
								loading = false;
								display.enqueueUrgent(null, "正在獲取更多頭像...");
								ownedCount += 8;
								listener.sendTrade(2, 3, 0L, "0", ownedCount, 8L);
							}
							break;
						case 1:
							if (tabIndex > 0) {
								tabIndex--;
								selectedIndex -= 4;
							} else if (tabIndex == 0 && ownedCount - 16 > 0) {
								loading = true;
								display.enqueueUrgent(null, "正在獲取更多頭像...");
								ownedCount -= 16;
								listener.sendTrade(2, 3, 0L, "0", ownedCount, 8L);
							}
							break;
					}
				}
		}
		return true;
	}

	private void updateSoftKeys() {
		String[] items = null;
		// A single player who is not the user keeps the menu supplied through openWithMenu.
		if (petCount == 1 && myPetId != petIds[selectedIndex4]) {
			menu.listener = this;
			menu.show();
			handleBackCommand();
			display.repaint();
			return;
		}
		switch (loadState) {
			case 2:
				if (petCount > 1) {
					// With several tabs only other players get an add-friend item; the own tab
					// gets no menu items.
					if (myPetId != petIds[selectedIndex4]) {
						items = new String[]{"\u52a0\u70ba\u597d\u53cb"}; //加為好友
					}
				} else {
					items = new String[]{"\u66f4\u6539\u6635\u7a31", "\u66f4\u6539\u982d\u50cf", "\u66f4\u6539\u5bc6\u78bc", "\u66f4\u6539\u5176\u4ed6"};
				}
				break;
			case 3:
				items = new String[]{"\u66f4\u6539\u6635\u7a31", "\u8a2d\u7f6e\u72c0\u614b", "\u8a2d\u7f6e\u9935\u990a"};
				break;
		}
		if (menu == null) {
			menu.updateItems(items, null);
		} else {
			menu.setItems(items, null);
		}
		menu.listener = this;
		menu.show();
		refresh();
	}

	public final void handle(final String label, final int menuGroup) {
		// Group -1 means the menu was dismissed, so only a repaint is needed.
		if (menuGroup == -1) {
			display.repaint();
		} else {
			pendingAction2 = label;
			// When opened from FriendScreen the choice is passed on to that screen with group -1
			// and handled there instead.
			if (returnScreen instanceof FriendScreen) {
				listener.getFriendScreen().handle(label, -1);
				handleBackCommand();
				return;
			}
			if (label.equals("\u66f4\u6539\u6635\u7a31") || label.equals("\u66f4\u6539\u5bc6\u78bc")) {
				initHeaderItems(label);
			} else if (label.equals("\u66f4\u6539\u982d\u50cf")) {
				// Avatar change is offered only from the player profile and switches to mode 4.
				if (loadState == 2) {
					loadState = 4;
					showBasicImageShop();
				}
			} else if (label.equals("\u52a0\u70ba\u597d\u53cb")) {
				listener.showMessageEditor(petIds[selectedIndex4], this);
				handleBackCommand();
			} else if (label.equals("\u66f4\u6539\u5176\u4ed6")) {
				display.enqueueNotice(null, "\u6b32\u4fee\u6539\u66f4\u591a\u8cc7\u8a0a\uff0c\u8acb\u767b\u9678wap.portal.example");
			} else if (label.equals("\u8a2d\u7f6e\u72c0\u614b")) {
				showStatusSettings();
			} else if (label.equals("\u8a2d\u7f6e\u9935\u990a")) {
				showFeedSettings();
			} else if (label.equals("\u767c\u9001\u6d88\u606f")) {
				listener.getProgressScreen().openDialog(
						"\u767c\u9001\u8cc7\u8a0a",
						petIds[selectedIndex4],
						null);
			}
		}
		refresh();
	}

	/**
	 * Fills a rounded panel and, for panels over 40 px tall, adds a grid of 4 px squares every 10
	 * px, leaving out the edge row and column. Example: 100 x 120 gives 9 x 11 = 99 squares.
	 */
	private static void drawPanel(final Graphics g, final int x, final int y, final int w, final int h) {
		g.setColor(16760333); // panel background
		g.fillRoundRect(x, y, w, h, 8, 8);
		final int colCount = w / 5 / 2;
		final int rowCount = h / 5 / 2;
		if (h > 40) {
			g.setColor(16772977); // panel pattern
			for (int a = 1; a < colCount; a++) {
				for (int b = 1; b < rowCount; b++) {
					g.drawRect(x + 10 * a, y + 10 * b, 4, 4);
				}
			}
		}
	}

	private void handleBackCommand() {
		String left = null;
		int leftPos = -1;
		int rightPos = 2;
		// An open menu always gets confirm on the left and moves back to position 1.
		if (menu.visible) {
			left = "confirm";
			leftPos = 0;
			rightPos = 1;
		} else {
			switch (loadState) {
				case 1:
				case 4:
				case 5:
					left = "confirm";
					leftPos = 0;
					break;
				case 2:
					// Several tabs: the own tab has no left key, other players' tabs get the
					// option key; a single profile gets it only when a menu exists.
					if (myPetId == petIds[selectedIndex4] && petCount > 1) {
						left = null;
						leftPos = -1;
					} else if (myPetId != petIds[selectedIndex4] && petCount > 1) {
						left = "option";
						leftPos = 3;
					} else if (menu != null) {
						left = "option";
						leftPos = 3;
					} else {
						left = null;
						leftPos = -1;
					}
					break;
				case 3:
					// The option key appears only for status 1 or 2, the two values the status
					// Form can set.
					if (petStatus != 1 && petStatus != 2) {
						left = null;
						leftPos = -1;
					} else {
						left = "option";
						leftPos = 3;
					}
					break;
			}
		}
		setButtons(left, leftPos, "back", rightPos);
	}

	/**
	 * A positive result opens the shop grid and enlarges the list by tabHeight, moving its top up
	 * by the same amount.
	 */
	public final void onLoadResult(final int result) {
		if (result > 0) {
			loadState = 5;
			setText("\u66f4\u591a\u982d\u50cf"); //更多頭像
			clearItems();
			listY -= tabHeight;
			listHeight += tabHeight;
			setButtons("confirm", 0, "back", 2);
			return;
		}
		// Undoes the offset change from handleKey: a forward fetch added 8 and is undone by - 8, a
		// backward fetch subtracted 16 and is undone by + 16.
		ownedCount = ((loading) ? (ownedCount + 16) : (ownedCount - 8));
		display.setWindow(this);
		display.enqueueNotice(null, "\u7372\u53d6\u5931\u6557\uff01");
	}

	private void refresh() {
		loadSheets();
		switch (loadState) {
			case 2:
				if (petCount == 1) {
					setTextAndFrame("\u6a94\u6848\u8cc7\u8a0a", 6); //"檔案資訊"
				} else {
					setText((String) null);
				}
				setItemsWithDetails(null, petInfoLabels, infoRows[selectedIndex4]);
				enablePaging();
				setHasItems(false);
				break;
			case 3:
				setTextAndFrame("\u5bf5\u7269\u6a94\u6848", 6); //"寵物檔案"
				setItemsWithDetails(null, petStatusLabels, statusRow);
				enablePagingRows();
				setHasItems(false);
				break;
		}
		handleBackCommand();
		display.repaint();
	}

	public final void onResult(final String left) {
		// Which soft key fired is found by comparing the label with leftText and rightText.
		if (left.equals(leftText)) {
			if (left.equals("confirm")) {
				switch (loadState) {
					case 1:
						// Paired with restoreCursor(0) in handleRightSoftKey, so the menu reopens
						// on the same item.
						saveCursor(0);
						switch (selectedIndex) {
							case 0:
								final long myPet = Long.parseLong(listener.getSetting(0));
								display.showLoading("\u6b63\u5728\u7372\u53d6\u6211\u7684\u6a94\u6848..."); //正在獲取我的檔案...
								listener.sendItemTrade(myPet, 0, 0);
								listener.waiting = true;
								init(new long[]{myPet}, null);
								break;
							case 1:
								display.showLoading("\u6b63\u5728\u7372\u53d6\u5bf5\u7269\u6a94\u6848..."); //正在獲取寵物檔案...
								// parseInt throws for a non-number; this item is only offered when
								// setting 20 is not "0".
								final int recent = Integer.parseInt(listener.getSetting(20));
								listener.sendItemTrade(recent, 1, 0);
								break;
							default:
								return;
						}
						// With no return screen, back from the resulting view goes to the profile
						// menu through handleRightSoftKey.
						returnScreen = null;
						return;
					case 4:
						// The shop starts at offset 1 and loads 8 avatars per request.
						ownedCount = 1;
						display.showLoading("\u6b63\u5728\u7372\u53d6\u982d\u50cf..."); //正在獲取頭像...
						listener.sendTrade(2, 3, 0L, "0", ownedCount, 8L);
						return;
					case 5:
						// An avatar equal to the current one in setting 4 is not bought again.
						if (imageIds[selectedIndex] == Long.parseLong(listener.getSetting(4))) {
							display.enqueueNotice(null, "\u60a8\u5df2\u7d93\u8cfc\u8cb7\u6b64\u982d\u50cf\uff0c\u7121\u9700\u91cd\u8907\u8cfc\u8cb7\uff01"); //您已經購買此頭像，無需重複購買！
							return;
						}
						final long silver = Long.parseLong(listener.getSetting(21));
						// A price of 0 or below skips the coin check against setting 21.
						if (silver < prices[selectedIndex] && prices[selectedIndex] > 0) {
							final String hint = "\u86d9\u5e63\u4e0d\u8db3,\u7121\u6cd5\u8cfc\u8cb7\u500b\u6027\u982d\u50cf,\u662f\u5426\u7acb\u5373\u7372\u53d6\u86d9\u5e63?"; //蛙幣不足,無法購買個性頭像,是否立即獲取蛙幣?
							display.handleAction(0, hint);
							break;
						}
						handleHelpCommand("\u8cfc\u8cb7\u982d\u50cf"); //購買頭像
						return;
					default:
						break;
				}
			} else if (left.equals("option")) {
				updateSoftKeys();
			}
		} else if (left.equals(rightText)) {
			switch (loadState) {
				case 1:
					// Leaving the profile menu goes to the confirm screen and frees the images.
					display.setWindow(listener.getConfirmScreen());
					clearStyledText();
					return;
				case 2:
					if (returnScreen != null) {
						if (returnScreen instanceof FriendScreen) {
							listener.getFriendScreen().onReturn();
						}
						display.setWindow(returnScreen);
						clearStyledText();
						return;
					} else {
						handleRightSoftKey();
					}
					break;
				case 3:
					handleRightSoftKey();
					break;
				case 4:
					loadState = 2;
					refresh();
					break;
				case 5:
					loadState = 4;
					showBasicImageShop();
					break;
			}
		}
	}

	/**
	 * Index of the first match, or -1 when the value is absent or the array is null.
	 */
	private static int indexOf(final long value, final long[] array) {
		if (array == null) {
			return -1;
		}
		final int len = array.length;
		int idx = -1;
		for (int i = 0; i < len; i++) {
			if (value == array[i]) {
				idx = i;
				break;
			}
		}
		return idx;
	}

	private void refreshImages() {
		petImage = null;
		avatarImage = null;
		// Keys "b11" and those starting with "s" use bundled image 112; any other key is read from
		// record storage and marked 8 when missing.
		if (!imageKeys[selectedIndex4].equals("b11") && !imageKeys[selectedIndex4].startsWith("s")) {
			final byte[] imageData = UiUtils.loadRecord(imageKeys[selectedIndex4]);
			if (imageData != null && imageData.length > 0) {
				petImage = Image.createImage(imageData, 0, imageData.length);
				loadStates[selectedIndex4] = 0;
			} else {
				loadStates[selectedIndex4] = (int) 8;
				imageStatus = "\u6b63\u5728\u7372\u53d6\u4e2d..."; //正在獲取中...
			}
		} else {
			petImage = UiUtils.loadImages(new int[]{112})[0];
			loadStates[selectedIndex4] = 0;
		}
		// An avatar is shown only for players with a pet: state 0 shows hatching text, ids above
		// 66 come from record storage, lower ones from bundled images.
		if (ownedPetIds[selectedIndex4] > 0L) {
			if (petStates[selectedIndex4] == 0) {
				imageStatusText = "\u5b75\u5316\u4e2d"; //孵化中
			} else if (petAvatarIds[selectedIndex4] > 66) {
				final byte[] imageData = UiUtils.loadRecord(petAvatarIds[selectedIndex4] + "");
				if (imageData != null && imageData.length > 0) {
					avatarImage = Image.createImage(imageData, 0, imageData.length);
				} else {
					imageStatusText = "\u6b63\u5728\u7372\u53d6\u4e2d..."; //正在獲取中...
					// A missing avatar turns state 8 into 7 (both missing) and 0 into 9 (avatar
					// only).
					if (loadStates[selectedIndex4] == (int) 8) {
						loadStates[selectedIndex4] = 7;
					} else if (loadStates[selectedIndex4] == 0) {
						loadStates[selectedIndex4] = 9;
					}
				}
			} else {
				// Bundled avatars are 91 + petType - 1, so pet type 1 uses image 91.
				avatarImage = UiUtils.loadImages(new int[]{91 + (petTypes[selectedIndex4] - 1)})[0];
			}
		} else {
			imageStatusText = "\u7121\u5bf5\u7269\u79c0"; //無寵物秀
		}
		// Slot 0 is requested at once and cleared; other slots wait for the onEnter timer.
		if (selectedIndex4 == 0 && loadStates[0] != 0) {
			listener.sendItemTrade(petIds[0], loadStates[0], 3);
			loadStates[0] = 0;
		}
	}

	public final void onPetLoaded(final long petId, final int avatarId, final String imageKey, final long ownedPetId, final String ownerName,
			final int sex, final int level, final long exp, final long nextExp, final long wealth,
			final long charm, final long spouseId, final String petName, final long trainTime, final String guild,
			final String team, final int petAvatarId, final int vip, final int rank,
			final int petType, final int petState, final String spouseName, final String region) {
		// Replies for ids not requested by init are ignored; a repeated reply for the same id is
		// counted again.
		if (indexOf(petId, petIds) < 0) return;
		loadedCount++;
		selectedIndex4 = indexOf(petId, petIds);
		petIds[selectedIndex4] = petId;
		levels[selectedIndex4] = level;
		vipFlags[selectedIndex4] = vip;
		ownedPetIds[selectedIndex4] = ownedPetId;
		petAvatarIds[selectedIndex4] = petAvatarId;
		spouseIds[selectedIndex4] = spouseId;
		trainTimes[selectedIndex4] = trainTime;
		ranks[selectedIndex4] = rank;
		imageKeys[selectedIndex4] = imageKey;
		petTypes[selectedIndex4] = petType;
		petStates[selectedIndex4] = petState;
		// Only slot 0 loads images here, since that tab is shown first; other tabs load theirs
		// when selected.
		if (selectedIndex4 == 0) {
			refreshImages();
		}
		infoRows[selectedIndex4][0] = petId + "";
		// Null, the text "null" or an empty name all show the fallback text; columns 7 to 9 do the
		// same.
		infoRows[selectedIndex4][1] = ((ownerName == null || ownerName.equals("null") || ownerName.length() == 0) ? "\u65e0" : ownerName);
		if (sex == 1) {
			infoRows[selectedIndex4][2] = "\u7537"; //男
		} else {
			infoRows[selectedIndex4][2] = "\u5973"; //女
		}
		// Example: level 5, exp 30, next 100 gives "5[30/100]".
		infoRows[selectedIndex4][3] = level + "[" + exp + "/" + nextExp + "]";
		infoRows[selectedIndex4][4] = wealth + "";
		infoRows[selectedIndex4][5] = charm + "";
		infoRows[selectedIndex4][6] = ((spouseId == 0L) ? "\u7121" : spouseName); //無
		infoRows[selectedIndex4][7] = ((petName == null || petName.equals("null") || petName.length() <= 0) ? "\u7121"
				: petName); //無
		infoRows[selectedIndex4][8] = ((guild == null || guild.equals("null") || guild.length() <= 0) ? "\u7121"
				: guild); //無
		infoRows[selectedIndex4][9] = ((team == null || team.equals("null") || team.length() <= 0) ? "\u7121"
				: team); //無
		infoRows[selectedIndex4][10] = region;
		// The view opens only after as many replies as requested ids have arrived; it then resets
		// to tab 0.
		if (loadedCount == petCount) {
			loadState = 2;
			selectedIndex4 = 0;
			listener.waiting = false;
			refresh();
			display.setWindow(this);
		}
	}

	public final void handleRightSoftKey() {
		// Mode 1 profile menu; when setting 20 is "0" only the first item is offered.
		loadState = 1;
		setTextAndFrame("\u86d9\u86d9\u6a94\u6848", 6);
		// without a pet only the own profile is offered
		if ("0".equals(listener.getSetting(20))) {
			setIndexedFrameItems(iconSheet, 2, 0, 1, null, -1, -1, profileMenu);
		} else {
			setIndexedFrameItems(iconSheet, 2, 0, 1, null, -1, -1, profileAndPetMenu);
		}
		restoreCursor(0);
		setButtons("confirm", 0, "back", 2);
	}

	public final void onPetDetail(final long petId, final String nickname, final int element, final int status,
			final int avatarId, final int level, final long maxExp, final long life, final long exp, final long wins,
			final long losses, final long draws, final int feedMode, final int autoLimit) {
		// Feed mode goes to setting 38 and the nickname to setting 19, which the nickname Form
		// later pre-fills from.
		listener.setSetting(38, feedMode + "");
		avatarImage = null;
		if (status == 0) {
			imageStatusText = "\u5b75\u5316\u4e2d"; //孵化中
		} else {
			// The cached avatar key is the avatar id followed by the own id; when missing it is
			// requested and the view waits for onPetImageDownloaded.
			final byte[] imageData = UiUtils.loadRecord(avatarId + String.valueOf(myPetId));
			if (imageData != null && imageData.length > 0) {
				avatarImage = Image.createImage(imageData, 0, imageData.length);
			} else {
				avatarImage = null;
				listener.sendTrade(1, 3, petId, avatarId + "", 0L, 0L);
			}
		}
		listener.setSetting(19, nickname);
		petStatus = status;
		feedSetting = feedMode;
		savedAutoBattleLimit = autoLimit;
		statusRow = new String[8];
		statusRow[0] = petId + "";
		statusRow[1] = ((nickname == null || nickname.equals("null") || nickname.length() == 0) ? "\u65e0" : nickname);
		statusRow[2] = life + "";
		statusRow[3] = elements[element - 1];
		statusRow[4] = level + "[" + exp + "/" + maxExp + "]";
		switch (status) {
			case 0:
				statusRow[5] = "\u5b75\u5316\u4e2d";
				break;
			case 1:
				statusRow[5] = "\u639b\u6a5f\u4e2d";
				break;
			case 2:
				statusRow[5] = "\u4f11\u7720\u4e2d";
				break;
			case 8:
				statusRow[5] = "\u88ab\u6536\u5bb9\u5708\u990a\u4e2d";
				break;
			case 9:
				statusRow[5] = "\u5931\u8e64\u6216\u6b7b\u4ea1";
				break;
		}
		switch (feedMode) {
			case 1:
				statusRow[6] = "\u4eba\u5de5\u9935\u98df";
				break;
			case 2:
				statusRow[6] = "\u81ea\u52d5\u9935\u98df";
				break;
		}
		statusRow[7] = wins + "\u52dd" + losses + "\u8ca0" + draws + "\u5e73";
		// The view switches now only when nothing is pending: the avatar loaded or the pet is
		// hatching.
		if (avatarImage != null || status == 0) {
			loadState = 3;
			refresh();
			display.setWindow(this);
		}
	}

	public final void onImageDownloaded(final long petId, final String imageKey, final byte[] imageData,
			final long hasPet, final long avatarId, final byte[] avatarData) {
		// Pet-image half: if the current slot awaited it (7 or 8) and the reply for this player
		// carries no data, failure text is shown; otherwise data for the current player is decoded
		// in mode 2.
		if (loadStates[selectedIndex4] != 7 && loadStates[selectedIndex4] != 8 || petIds[selectedIndex4] != petId
				|| imageData != null && imageData.length != 0) {
			if (petIds[selectedIndex4] == petId && imageKey != null && imageData != null && imageData.length > 0) {
				try {
					if (loadState == 2) {
						petImage = Image.createImage(imageData, 0, imageData.length);
					}
					// Only the user's own images are written to record storage, under the same key
					// refreshImages reads.
					if (myPetId == petIds[selectedIndex4]) {
						UiUtils.saveRecord(imageData, imageKey);
					}
				} catch (Exception e) {
					// undecodable image data is ignored
				}
			}
		} else {
			imageStatus = "\u7372\u53d6\u5931\u6557";
		}
		// Avatar half, same logic for states 7 and 9, also needing hasPet above 0; saved under the
		// avatar id that refreshImages reads.
		if (loadStates[selectedIndex4] != 7 && loadStates[selectedIndex4] != 9 || petIds[selectedIndex4] != petId
				|| hasPet <= 0L || avatarData != null && avatarData.length != 0) {
			if (petIds[selectedIndex4] == petId && hasPet > 0L && avatarId > 0L && avatarData != null
					&& avatarData.length > 0) {
				try {
					if (loadState == 2) {
						avatarImage = Image.createImage(avatarData, 0, avatarData.length);
					}
					if (myPetId == petIds[selectedIndex4]) {
						UiUtils.saveRecord(avatarData, avatarId + "");
					}
				} catch (Exception e) {
					// undecodable image data is ignored
				}
			}
		} else {
			imageStatusText = "\u7372\u53d6\u5931\u6557";
		}
		display.repaint();
	}

	/**
	 * Saves under imageKey plus setting 0, the key form onPetDetail reads when imageKey is the
	 * avatar id. The detail view opens even on failure, showing failure text.
	 */
	public final void onPetImageDownloaded(final String imageKey, final byte[] imageData) {
		if (imageData != null && imageData.length > 0) {
			try {
				avatarImage = Image.createImage(imageData, 0, imageData.length);
				UiUtils.saveRecord(imageData, imageKey + listener.getSetting(0));
			} catch (Exception e) {
				// undecodable image data is ignored
			}
		} else {
			imageStatusText = "\u7372\u53d6\u5931\u6557";
		}
		loadState = 3;
		refresh();
		display.setWindow(this);
	}

	private void initHeaderItems(final String action) {
		pendingAction2 = action;
		final Form form = new Form(action);
		if (action.equals("\u66f4\u6539\u6635\u7a31")) {
			inputField = new TextField("", "", 16, 0);
			// The profile pre-fills from setting 2, the pet page from setting 19.
			if (loadState == 2) {
				final String current = listener.getSetting(2);
				if (current != null && current.length() > 0) {
					inputField.setString(current);
				}
			} else {
				final String current = listener.getSetting(19);
				if (current != null && current.length() > 0) {
					inputField.setString(current);
				}
			}
			form.append(inputField);
			form.append("\u8acb\u8f38\u5165\u60a8\u7684\u6635\u7a31\uff0c8\u500b\u6f22\u5b57\u4ee5\u5167");
		} else if (action.equals("\u66f4\u6539\u5bc6\u78bc")) {
			inputField = new TextField("", "", 10, 0);
			form.append(inputField);
			form.append("\u8acb\u8f38\u5165\u60a8\u7684\u5bc6\u78bc\uff0c6-10\u500b\u6578\u4f4d\u6216\u8005\u5b57\u6bcd");
			confirmField = new TextField("", "", 10, 0);
			form.append(confirmField);
			form.append("\u8acb\u518d\u6b21\u8f38\u5165\u60a8\u7684\u5bc6\u78bc");
		}
		// Command types are MIDP constants, 4 OK and 2 BACK; commandAction treats only OK as
		// confirm.
		form.addCommand(new Command("\u78ba\u5b9a", 4, 1));
		form.addCommand(new Command("\u53d6\u6d88", 2, 2));
		form.setCommandListener(this);
		listener.display.setCurrent(form);
	}

	public final void commandAction(final Command command, final Displayable displayable) {
		// Any command other than OK cancels and returns to the canvas without sending.
		if (command.getCommandType() != 4) {
			handleBackCommand();
			listener.display.setCurrent(display);
			return;
		}
		handleHelpCommand(pendingAction2);
	}

	/**
	 * Validates one edit, works out whether anything changed and sends at most one sendProfile;
	 * the canvas is shown again even when validation fails and a notice is queued.
	 */
	private void handleHelpCommand(final String action) {
		pendingAction2 = action;
		autoBattleLimit = -2;
		newStatus = -1;
		newFeedSetting = -1;
		buyPetId = -1;
		String password = null;
		String nickname = null;
		final int setting3 = Integer.parseInt(listener.getSetting(3));
		final int setting17 = Integer.parseInt(listener.getSetting(17));
		boolean changed = false;
		if (action.equals("\u66f4\u6539\u6635\u7a31")) {
			if ((nickname = inputField.getString().trim()) != null && nickname.length() > 0
					&& UiUtils.isWithinLength(nickname, 16)) {
				// CR and LF are removed; a name equal to the stored one sends nothing.
				nickname = UiUtils.replace(UiUtils.replace(nickname, "\r", ""), "\n", "");
				if (loadState == 2) {
					if (!nickname.equals(listener.getSetting(2))) {
						changed = true;
					}
				} else if (!nickname.equals(listener.getSetting(19))) {
					changed = true;
				}
			} else {
				display.enqueueNotice(null,
						"\u5167\u5bb9\u70ba\u7a7a\u6216\u9577\u5ea6\u932f\u8aa4,\u8acb\u91cd\u65b0\u8f38\u5165\uff01");
			}
		} else if (action.equals("\u66f4\u6539\u5bc6\u78bc")) {
			final String first = inputField.getString().trim();
			final String second = confirmField.getString().trim();
			// The password must be 6 to 10 characters, typed the same twice, alphanumeric and
			// different from setting 1.
			if (first != null && first.length() > 5 && first.length() < 11) {
				if (first.equals(second)) {
					if (UiUtils.isAlphanumeric(first) && !first.equals(listener.getSetting(1))) {
						changed = true;
						password = first;
					} else {
						display.enqueueNotice(null, "\u8f38\u5165\u6709\u975e\u5b57\u6bcd\u6216\u6578\u4f4d,\u8acb\u91cd\u65b0\u8f38\u5165\uff01");
					}
				} else {
					display.enqueueNotice(null, "\u5169\u6b21\u8f38\u5165\u4e0d\u4e00\u81f4,\u8acb\u91cd\u65b0\u8f38\u5165\uff01");
				}
			} else {
				display.enqueueNotice(null, "\u5bc6\u78bc\u70ba\u7a7a\u6216\u9577\u5ea6\u4e0d\u5c0d,\u8acb\u91cd\u65b0\u8f38\u5165\uff01");
			}
		} else if (action.equals("\u8a2d\u7f6e\u72c0\u614b")) {
			// Index 0 is the first status option, stored as 2; the other is stored as 1.
			newStatus = (statusChoice.getSelectedIndex() == 0) ? 2 : 1;
			if (autoBattleChoice.getSelectedIndex() == 0) {
				// Limit indexes 0 to 4 map to 2000 up to 10000, index 5 to 0 (no limit); refusing
				// sets -1.
				switch (autoLimitChoice.getSelectedIndex()) {
					case 0:
						autoBattleLimit = 2000;
						break;
					case 1:
						autoBattleLimit = 4000;
						break;
					case 2:
						autoBattleLimit = 6000;
						break;
					case 3:
						autoBattleLimit = 8000;
						break;
					case 4:
						autoBattleLimit = 10000;
						break;
					default:
						autoBattleLimit = 0;
						break;
				}
			} else {
				autoBattleLimit = -1;
			}
			if (newStatus != petStatus || autoBattleLimit != savedAutoBattleLimit) {
				changed = true;
			}
		} else if (action.equals("\u8a2d\u7f6e\u9935\u990a")) {
			newFeedSetting = (feedChoice.getSelectedIndex() == 0) ? 2 : 1;
			if (newFeedSetting != feedSetting) {
				changed = true;
			}
		} else if (action.equals("\u8cfc\u8cb7\u982d\u50cf")) {
			changed = true;
			buyPetId = imageIds[selectedIndex];
		}
		if (changed) {
			if (action.equals("\u8cfc\u8cb7\u982d\u50cf")) {
				display.enqueueUrgent(null, "\u6b63\u5728\u8cfc\u8cb7...");
			} else {
				display.enqueueUrgent(null, "\u6b63\u5728\u4fdd\u5b58...");
			}
			// The profile sends the nickname in the player-name position with the saved limit; the
			// pet page sends it in the pet position with the new limit.
			if (loadState == 2) {
				listener.sendProfile(password, nickname, setting3, buyPetId, setting17, null, 0L, newStatus,
						newFeedSetting, null, savedAutoBattleLimit);
			} else {
				listener.sendProfile(password, null, setting3, buyPetId, setting17, nickname, 0L, newStatus,
						newFeedSetting, null, autoBattleLimit);
			}
		}
		listener.display.setCurrent(display);
	}

	/**
	 * Applies the edit named by pendingAction2 to local state; it re-reads inputField, so the Form
	 * fields must still hold what was sent.
	 */
	public final void onSaveSuccess() {
		if (pendingAction2.equals("\u66f4\u6539\u5bc6\u78bc")) {
			final String password = inputField.getString().trim();
			if (password != null && password.length() > 0) {
				listener.setSetting(1, password);
				listener.saveAccount((String[]) null);
			}
		} else if (pendingAction2.equals("\u66f4\u6539\u6635\u7a31")) {
			final String nickname = UiUtils.replace(UiUtils.replace(inputField.getString().trim(), "\r", ""), "\n", "");
			if (loadState == 2) {
				infoRows[selectedIndex4][1] = nickname;
				listener.setSetting(2, nickname);
			} else {
				statusRow[1] = nickname;
				listener.setSetting(19, nickname);
			}
		} else if (pendingAction2.equals("\u8a2d\u7f6e\u72c0\u614b")) {
			petStatus = newStatus;
			savedAutoBattleLimit = autoBattleLimit;
			switch (petStatus) {
				case 0:
					statusRow[5] = "\u5b75\u5316\u4e2d";
					break;
				case 1:
					statusRow[5] = "\u639b\u6a5f\u4e2d";
					break;
				case 2:
					statusRow[5] = "\u4f11\u7720\u4e2d";
					break;
				case 8:
					statusRow[5] = "\u88ab\u6536\u5bb9\u5708\u990a\u4e2d";
					break;
				case 9:
					statusRow[5] = "\u5931\u8e64\u6216\u6b7b\u4ea1";
					break;
			}
		} else if (pendingAction2.equals("\u8a2d\u7f6e\u9935\u990a")) {
			feedSetting = newFeedSetting;
			switch (feedSetting) {
				case 1:
					statusRow[6] = "\u4eba\u5de5\u9935\u98df";
					break;
				case 2:
					statusRow[6] = "\u81ea\u52d5\u9935\u98df";
					break;
			}
		} else if (pendingAction2.equals("\u8cfc\u8cb7\u982d\u50cf")) {
			UiUtils.saveRecord(imageData[selectedIndex], buyPetId + "");
			listener.setSetting(4, buyPetId + "");
			listener.putImage(buyPetId + "", shopImages[selectedIndex]);
			final long coins = Long.parseLong(listener.getSetting(21));
			final int price;
			// Setting 28 "1" gives 80 percent with integer division, e.g. 500 costs 400 and 499
			// costs 399.
			if (listener.getSetting(28).equals("1")) {
				// discounted price
				price = prices[selectedIndex] * 4 / 5;
			} else {
				price = prices[selectedIndex];
			}
			// The remaining coins update both column 4 of the current profile row and setting 21.
			final long remaining = coins - price;
			infoRows[selectedIndex4][4] = remaining + "";
			listener.setSetting(21, remaining + "");
		}
		refresh();
	}

	private void showFeedSettings() {
		final Form form = new Form("\u8a2d\u7f6e\u9935\u990a");
		final String[] feedOptions = {"\u7cfb\u7d71\u81ea\u52d5\u9935\u990a", "\u4e3b\u4eba\u4eba\u5de5\u9935\u990a"};
		// Choice type 1 is EXCLUSIVE; option 0 maps to feed mode 2 and option 1 to mode 1, the
		// same mapping handleHelpCommand reads back.
		feedChoice = new ChoiceGroup("\u8a2d\u7f6e\u5bf5\u7269\u9935\u990a\u65b9\u5f0f\uff1a", 1, feedOptions, null);
		feedChoice.setSelectedIndex((feedSetting == 2) ? 0 : 1, true);
		form.append(feedChoice);
		form.append("\u8aaa\u660e\uff1a\u7576\u60a8\u96e2\u7dda\u6642,\u5bf5\u7269\u88ab\u8a2d\u7f6e\u70ba\u639b\u7dda\u6642\uff0c\u60a8\u7d93\u5e38\u64d4\u5fc3\u4e0d\u80fd\u53ca\u6642\u9935\u990a\u5bf5\u7269\u800c\u5c0e\u81f4\u5bf5\u7269\u751f\u547d\u8870\u7aed\u88ab\u6536\u5bb9\u60a8\u53ef\u4ee5\u5132\u5099\u8db3\u5920\u7684\u5143\u7d20\uff0c\u5c07\u5bf5\u7269\u7684\u9935\u990a\u65b9\u5f0f\u8a2d\u7f6e\u70ba\u201c\u7cfb\u7d71\u81ea\u52d5\u9935\u990a\u201d\uff0c\u9019\u6a23\u7cfb\u7d71\u5c07\u81ea\u52d5\u70ba\u60a8\u9935\u990a\u5bf5\u7269\u3002");
		form.addCommand(new Command("\u8fd4\u56de", 2, 2));
		form.addCommand(new Command("\u78ba\u5b9a", 4, 1));
		form.setCommandListener(this);
		listener.display.setCurrent(form);
	}

	private void showStatusSettings() {
		final Form form = new Form("\u8a2d\u7f6e\u72c0\u614b");
		final String[] statusOptions = {"\u4f11\u7720", "\u639b\u7dda"};
		statusChoice = new ChoiceGroup("\u8a2d\u7f6e\u5bf5\u7269\u72c0\u614b\uff1a", 1, statusOptions, null);
		statusChoice.setSelectedIndex((petStatus == 2) ? 0 : 1, true);
		form.append(statusChoice);
		final String[] yesNo = {"\u662f", "\u5426"};
		autoBattleChoice = new ChoiceGroup("\u639b\u7dda\u6642\u662f\u5426\u5141\u8a31\u8ca1\u5bcc\u4ee3\u6253\uff1a", 1, yesNo,
				null);
		// Only -1 selects the refusing option; any other value, including -2, selects allow.
		autoBattleChoice.setSelectedIndex((savedAutoBattleLimit == -1) ? 1 : 0, true);
		form.append(autoBattleChoice);
		final String[] limits = {"2\u5343\u86d9\u5e63", "4\u5343\u86d9\u5e63", "6\u5343\u86d9\u5e63", "8\u5343\u86d9\u5e63",
				"1\u842c\u86d9\u5e63", "\u4e0d\u9650\u5236"};
		autoLimitChoice = new ChoiceGroup("\u82e5\u5141\u8a31\u5176\u4ee3\u6253,\u5176\u4e0a\u9650\u662f\uff1a", 1, limits, null);
		// The inverse of handleHelpCommand's limit mapping; other values leave the group's default
		// selection.
		switch (savedAutoBattleLimit) {
			case 0:
				autoLimitChoice.setSelectedIndex(5, true);
				break;
			case 2000:
				autoLimitChoice.setSelectedIndex(0, true);
				break;
			case 4000:
				autoLimitChoice.setSelectedIndex(1, true);
				break;
			case 6000:
				autoLimitChoice.setSelectedIndex(2, true);
				break;
			case 8000:
				autoLimitChoice.setSelectedIndex(3, true);
				break;
			case 10000:
				autoLimitChoice.setSelectedIndex(4, true);
				break;
		}
		form.append(autoLimitChoice);
		form.append("\u8aaa\u660e\uff1a\u8a2d\u7f6e\u5bf5\u7269\u70ba\u639b\u7dda\u72c0\u614b,\u5bf5\u7269\u53ef\u4ee5\u4ee3\u73a9\u904a\u6232\u3001PK\u7b49,\u5e6b\u60a8\u63d0\u5347\u6230\u9b25\u529b\u7d93\u9a57\u503c\u7b49,\u4f46\u7531\u65bc\u639b\u7dda\u6703\u6d88\u8017\u5bf5\u7269\u7684\u751f\u547d\u503c,\u8acb\u6ce8\u610f\u53ca\u6642\u9935\u990a\u3002\u8a2d\u7f6e\u70ba\u4f11\u7720\u72c0\u614b,\u73a9\u5bb6\u96e2\u7dda\u5f8c,\u73a9\u5bb6\u548c\u5bf5\u7269\u90fd\u8655\u65bc\u96e2\u7dda\u72c0\u614b\u3002");
		form.addCommand(new Command("\u8fd4\u56de", 2, 2));
		form.addCommand(new Command("\u78ba\u5b9a", 4, 1));
		form.setCommandListener(this);
		listener.display.setCurrent(form);
	}

	/**
	 * Sends the pending request for the current tab once more than 2500 ms have passed since the
	 * switch, then stops the timer so it is sent only once.
	 */
	public final void onEnter() {
		if (timerRunning && loadStates[selectedIndex4] != 0 && System.currentTimeMillis()
				- lastFeedTime > 2500L) {
			listener.sendItemTrade(petIds[selectedIndex4], loadStates[selectedIndex4], 3);
			timerRunning = false;
		}
	}


}
