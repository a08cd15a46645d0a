/*
 * Turns server messages that arrive already split into byte fields into updates of screens,
 * numbered client settings, canvas dialogs and scroll messages. A caller fills messageType and
 * fields and then calls dispatch. dispatch picks a field layout by type, parses each field with
 * UiUtils as an int, a long or decoded text, and then either acts on client.gameCanvas directly or
 * hands the values to one of the helper methods further down; most of those helpers return early
 * while client.busy is set. Lists come in two shapes: one field per row with its columns split on
 * byte 125, or one field per column with its rows split on byte 125. The skipNext flag links
 * requestRelogin to the ranking message, and the static Base64 tables are filled by
 * initBase64Tables before any photo data is decoded.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Holds one received message (its type and raw fields) together with the client it acts on.
 * Because messageType and fields are public, one instance can be refilled and dispatched again,
 * and skipNext then carries over from one message to the next.
 */
public class Packet {

	/**
	 * Selects the case in dispatch. A type with no case reaches default and changes nothing.
	 */
	public int messageType;
	/**
	 * The raw payload fields in the order the server sends them. Cases read them by fixed
	 * position, so an array that is too short throws ArrayIndexOutOfBoundsException. The
	 * exceptions are field 35 of the profile message, which is wrapped in a try, and the length
	 * checks in the dialog and login-notice cases.
	 */
	public byte[][] fields;
	public GameClient client;
	/**
	 * Set by requestRelogin and cleared by the next ranking message (0x00040107). While it is set,
	 * that message updates the two top buttons but skips updateRankings.
	 */
	private boolean skipNext;
	/**
	 * Maps a character code to its 6-bit Base64 value, with -1 for characters outside the alphabet
	 * and -2 for '='. It is filled by initBase64Tables, and every case that calls base64Decode
	 * calls that method first.
	 */
	private static final int[] decodeTable = new int[256];
	/**
	 * The 64-character Base64 alphabet. Its only use here is to build decodeTable.
	 */
	private static final char[] encodeTable = new char[64];

	public Packet(GameClient client) {
		this.client = client;
	}

	/**
	 * Routes the current message by messageType. Every branch either returns or breaks out of the
	 * switch, so at most one handler runs for each call.
	 */
	public void dispatch() {

		switch (messageType) {
			case /*0*/0x00000000: {
				// The first three fields form a style triple that handleServerResult matches
				// against fixed byte patterns. Field 3 is not read.
				byte[] menuActions = new byte[3];
				menuActions[0] = UiUtils.toByte(UiUtils.parseIntBytes(fields[0]));
				menuActions[1] = UiUtils.toByte(UiUtils.parseIntBytes(fields[1]));
				menuActions[2] = UiUtils.toByte(UiUtils.parseIntBytes(fields[2]));
				// Fields 4, 5 and 6 become the confirm code, the message text and the item type,
				// in that order.
				handleServerResult(menuActions, UiUtils
						.parseIntBytes(fields[4]), UiUtils
						.decodeText(new String(fields[5])), UiUtils
						.parseIntBytes(fields[6]));
				return;
			}

			case /*1*/0x00000001: {
				// Fields map onto showServerDialog as follows: flag is the type, imgFlag is the
				// title, img2Flag is the message, horizontal is the style id and buttonFlag is the
				// dialog argument. Field 6 is passed through raw as the key list.
				int flag = UiUtils.parseIntBytes(fields[0]);
				String imgFlag = UiUtils
						.decodeText(new String(fields[1]));
				String img2Flag = UiUtils
						.decodeText(new String(fields[2]));
				int horizontal = UiUtils.parseIntBytes(fields[3]);
				UiUtils.decodeText(new String(fields[4]));
				UiUtils.decodeText(new String(fields[5]));
				byte img4Flag[] = fields[6];
				int buttonFlag = UiUtils
						.parseIntBytes(fields[7]);
				UiUtils.decodeText(new String(fields[8]));
				byte imgRight[] = null;
				if (fields.length > 9) {
					// the remaining fields are joined with 127 as separator
					int totalLen = 0;
					// First pass: sum the lengths of the non-null fields from index 9 on, adding
					// one separator byte after each position except the last. For example, fields
					// 9 and 10 of lengths 3 and 2 give 3 + 1 + 2 = 6.
					for (int j = 9; j < fields.length; j++) {
						if (fields[j] == null)
							continue;
						totalLen += fields[j].length;
						if (j < fields.length - 1)
							totalLen++;
					}
					imgRight = new byte[totalLen];
					int imgIndex = 0;
					for (int j = 9; j < fields.length; j++) {
						if (fields[j] == null)
							continue;
						System.arraycopy(fields[j], 0, imgRight, imgIndex,
								fields[j].length);
						// The index always steps past a separator slot, but byte 127 is written
						// only when the field is not the last. Tracing the 3-and-2 example: after
						// field 9, imgIndex is 4 and imgRight[3] is 127; after field 10, imgIndex
						// is 7 and nothing more is written.
						imgIndex += fields[j].length + 1;
						if (j < fields.length - 1)
							imgRight[imgIndex - 1] = 127;
					}

				}
				// imgRight stays null when the message has nine fields or fewer. showServerDialog
				// receives it as the image data.
				showServerDialog(flag, imgFlag, img2Flag, horizontal,
						buttonFlag, img4Flag, imgRight);
				return;
			}

			case /*3*/0x00000003: {
				String message2 = UiUtils
						.decodeText(new String(fields[0]));
				// Switches to the game menu before the message dialog is queued, and the
				// disconnect comes after both. The dialog therefore shows over the menu, not over
				// the screen that was active.
				client.gameCanvas.setWindow(
						client.getGameMenu());
				client.gameCanvas.enqueueDialog(null,
						message2,
						10,
						"\u78ba\u5b9a",
						0,
						null,
						-1);
				client.disconnect();
				return;
			}

			case /*4*/0x00000004:
			case /*5*/0x00000005: {
				// Types 4 and 5 show the same single-button dialog as type 3, but keep the
				// connection open.
				String message = UiUtils.decodeText(new String(fields[0]));
				client.gameCanvas.enqueueDialog(null,
						message,
						10,
						"\u78ba\u5b9a",
						0,
						null,
						-1);
				return;
			}

			case /*65794*/0x00010102: {
				// Profile layout. Fields 1, 2 and 20 are parsed and ignored, and fields 18 and 30
				// are never given as values to updateProfile.
				long userId = UiUtils.parseLongBytes(fields[0]);

				UiUtils.parseIntBytes(fields[1]);
				UiUtils.parseIntBytes(fields[2]);
				String charName = UiUtils.decodeText(new String(
						fields[3]));
				int rank = UiUtils.parseIntBytes(fields[4]);
				int iconId = UiUtils.parseIntBytes(fields[5]);

				// Camp is kept as raw text and is not passed through decodeText, unlike the other
				// strings in this message.
				String camp = new String(fields[6]);
				int str = UiUtils.parseIntBytes(fields[7]);

				int dex = UiUtils.parseIntBytes(fields[8]);

				long vit = UiUtils.parseIntBytes(fields[9]);
				long agi = UiUtils.parseIntBytes(fields[10]);
				long inte = UiUtils.parseIntBytes(fields[11]);
				// Field 12 is parsed as a long, while its neighbours are parsed as ints and
				// widened. updateProfile stores this value in setting 21.
				long men = UiUtils.parseLongBytes(fields[12]);
				long luk = UiUtils.parseIntBytes(fields[13]);
				long op = UiUtils.parseIntBytes(fields[14]);
				long sop = UiUtils.parseIntBytes(fields[15]);
				long hp = UiUtils.parseIntBytes(fields[16]);
				long sp = UiUtils.parseIntBytes(fields[17]);

				int battleFlag = UiUtils.parseIntBytes(fields[19]);

				UiUtils.parseIntBytes(fields[20]);
				String params1 = UiUtils
						.decodeText(new String(
								fields[21]));
				String params2 = UiUtils
						.decodeText(new String(
								fields[22]));
				String introStr = UiUtils
						.decodeText(new String(
								fields[23]));

				int curSp = UiUtils.parseIntBytes(fields[24]);
				int maxSp = UiUtils.parseIntBytes(fields[25]);

				String signature = UiUtils
						.decodeText(new String(
								fields[26]));

				long exp = UiUtils.parseLongBytes(fields[27]);
				int petStr = UiUtils
						.parseIntBytes(fields[28]);
				int petDex = UiUtils
						.parseIntBytes(fields[29]);
				UiUtils.parseIntBytes(fields[30]);

				int copyBonus = UiUtils.parseIntBytes(fields[31]);
				int retrieve = UiUtils.parseIntBytes(fields[32]);
				int headFlag = UiUtils.parseIntBytes(fields[33]);

				String title = UiUtils
						.decodeText(new String(
								fields[34]));

				// Field 35 is optional. If it is absent or fails to parse, the catch leaves
				// headExtLen at 0, and GameClient.getDescription receives 0.
				int headExtLen = 0;
				try {
					headExtLen = UiUtils.parseIntBytes(fields[35]);
				} catch (Exception e) {
				}

				// The arguments are listed in updateProfile's parameter order, not in field order.
				// For example, sop (field 15) is fourth and str (field 7) is the twentieth
				// argument.
				updateProfile(userId, iconId, camp, sop, signature, charName,
						rank, dex, vit, agi, men, inte, luk, op, params1, sp,
						params2, hp, introStr, str, battleFlag, exp, curSp,
						maxSp, petStr, petDex, copyBonus, retrieve, headFlag,
						title, GameClient.getDescription(headExtLen));
				return;
			}

			case /*65795*/0x00010103: {
				// Pet detail layout. Field 0 is not read, and fields 1 to 16 go to the rank screen
				// in the order they arrive.
				long petId = UiUtils.parseLongBytes(fields[1]);
				String petName = UiUtils.decodeText(new String(
						fields[2]));
				int petType = UiUtils.parseIntBytes(fields[3]);
				int petGen = UiUtils.parseIntBytes(fields[4]);
				int petLevel = UiUtils.parseIntBytes(fields[5]);
				new String(fields[6]);
				new String(fields[7]);
				int petStat = UiUtils.parseIntBytes(fields[8]);
				long petHp = UiUtils.parseLongBytes(fields[9]);
				long petSp = UiUtils.parseLongBytes(fields[10]);
				long petMp = UiUtils.parseLongBytes(fields[11]);
				long petSkill = UiUtils.parseLongBytes(fields[12]);
				long petCage = UiUtils.parseLongBytes(fields[13]);
				long petExp = UiUtils.parseLongBytes(fields[14]);
				int petWp = UiUtils.parseIntBytes(fields[15]);
				int petStr = UiUtils.parseIntBytes(fields[16]);
				UiUtils.parseIntBytes(fields[17]);

				client.getRankScreen().onPetDetail(petId, petName, petType,
						petGen, petLevel, petStat, petHp, petSp, petMp,
						petSkill, petCage, petExp, petWp, petStr);
				return;
			}

			case /*65799*/0x00010107: {
				int photoMode = UiUtils.parseIntBytes(fields[0]);
				int count = UiUtils.parseIntBytes(fields[1]);
				// A zero count leaves all four arrays null. updatePhotos handles count 0 in mode 1
				// without touching them.
				String[] photoNames = (count == 0) ? null : new String[count];
				int[] photoParentTypes = count == 0 ? null : new int[count];
				byte[][] photoData = count == 0 ? null : new byte[count][];
				int[] photoSizes = count == 0 ? null : new int[count];

				// The Base64 tables are only needed when at least one photo follows.
				if (count > 0)
					initBase64Tables();

				for (int i = 0; i < count; i++) {
					// Each photo field splits on byte 125 into name, parent type, Base64 image
					// data and size.
					byte[][] photoInfoParts = UiUtils.splitBytes(
							fields[i + 2], (byte) 125);
					photoNames[i] = new String(photoInfoParts[0]);
					photoParentTypes[i] = UiUtils
							.parseIntBytes(photoInfoParts[1]);
					photoData[i] = base64Decode(photoInfoParts[2]);
					photoSizes[i] = UiUtils
							.parseIntBytes(photoInfoParts[3]);
				}
				// The field after the photo entries holds the cover flag. For example, with count
				// 2 the photos are in fields 2 and 3, and the flag is read from fields[4].
				updatePhotos(photoMode, count, photoNames, photoData,
						photoSizes, UiUtils.parseIntBytes(fields[count + 2]));
				return;
			}

			case /*65800*/0x00010108: {
				// Field 0 is skipped. The kind picks the list screen: 4 uses screen 30, 5 uses
				// screen 25 and 6 uses screen 26.
				int kind = UiUtils.parseIntBytes(fields[1]);
				int result = UiUtils.parseIntBytes(fields[2]);
				String message = UiUtils.decodeText(new String(fields[3]));
				long amount = UiUtils.parseLongBytes(fields[4]);
				RechargeScreen screen;
				switch (kind) {
					case 4:
						screen = client.getListScreen(30);
						// A result of 0 shows the server text as the screen header. Any other
						// result stores the amount as the new value of setting 21.
						if (result == 0) {
							screen.setHeaderText(message);
						} else {
							client.setSetting(21, amount + "");
						}
						break;
					case 5:
						screen = client.getListScreen(25);
						if (result == 0) {
							screen.setHeaderText(message);
						} else {
							// A successful kind 5 subtracts the amount from setting 21 and sets
							// setting 28 to "1". For example, "500" minus 120 is stored as "380".
							// Long.parseLong throws if setting 21 is not numeric.
							long left = Long.parseLong(client.getSetting(21)) - amount;
							client.setSetting(28, "1");
							client.setSetting(21, left + "");
						}
						break;
					case 6:
						screen = client.getListScreen(26);
						if (result == 0) {
							screen.setHeaderText(message);
						}
						break;
					// Unknown kinds return before setWindow, so the current window stays.
					default:
						return;
				}
				client.gameCanvas.setWindow(screen);
				return;
			}

			case /*65801*/0x00010109: {
				// The first field goes to setRefreshSeconds, and the second gives the number of
				// row fields that follow from index 2.
				int page = UiUtils.parseIntBytes(fields[0]);
				int count = UiUtils.parseIntBytes(fields[1]);
				int[] ids = new int[count];
				int[] kinds = new int[count];
				long[] times = new long[count];
				String[] senders = new String[count];
				String[] receivers = new String[count];
				String[] contents = new String[count];
				String[] lines = new String[count];
				int[] flags = new int[count];
				StringBuffer[] buffers = new StringBuffer[count];
				for (int i = 0; i < count; i++) {
					// Each row splits on byte 125 into seven parts: id, kind, time, sender,
					// receiver, content and flag.
					byte[][] parts = UiUtils.splitBytes(fields[2 + i], (byte) 125);
					ids[i] = UiUtils.parseIntBytes(parts[0]);
					kinds[i] = UiUtils.parseIntBytes(parts[1]);
					times[i] = UiUtils.parseLongBytes(parts[2]);
					senders[i] = UiUtils.decodeText(new String(parts[3]));
					receivers[i] = UiUtils.decodeText(new String(parts[4]));
					contents[i] = UiUtils.stripMetaTag(UiUtils.decodeText(new String(parts[5])));
					flags[i] = UiUtils.parseIntBytes(parts[6]);
					buffers[i] = new StringBuffer(80);
					// Builds a display line. For example, sender "A", content "hi" and receiver
					// "B" give "[A]hi[B]".
					buffers[i].append('[').append(senders[i]).append(']');
					buffers[i].append(contents[i]);
					buffers[i].append('[').append(receivers[i]).append(']');
					lines[i] = buffers[i].toString();
				}
				client.gameCanvas.setRefreshSeconds(page);
				// Of the parsed columns, only senders, receivers, contents and flags reach the
				// settings screen.
				client.getSettingsScreen().addItems(count, senders, receivers, contents, flags);
				return;
			}

			case /*65802*/0x0001010a: {
				// The tables are filled unconditionally, because two fields of this message are
				// always Base64-decoded.
				initBase64Tables();
				long photoId = UiUtils.parseIntBytes(fields[0]);
				String photoName = UiUtils.decodeText(new String(fields[1]));
				// base64Decode writes its output over the field's own bytes. It returns that same
				// array when no trimming is needed.
				byte[] image = base64Decode(fields[2]);
				long width = UiUtils.parseIntBytes(fields[3]);
				long height = UiUtils.parseIntBytes(fields[4]);
				byte[] image2 = base64Decode(fields[5]);
				client.getRankScreen().onImageDownloaded(photoId, photoName, image, width, height, image2);
				return;
			}

			case /*66057*/0x00010209: {
				// Same layout and handling as message 0x00010109.
				int page = UiUtils.parseIntBytes(fields[0]);
				int count = UiUtils.parseIntBytes(fields[1]);
				int[] ids = new int[count];
				int[] kinds = new int[count];
				long[] times = new long[count];
				String[] senders = new String[count];
				String[] receivers = new String[count];
				String[] contents = new String[count];
				String[] lines = new String[count];
				int[] flags = new int[count];
				StringBuffer[] buffers = new StringBuffer[count];
				for (int i = 0; i < count; i++) {
					byte[][] parts = UiUtils.splitBytes(fields[2 + i], (byte) 125);
					ids[i] = UiUtils.parseIntBytes(parts[0]);
					kinds[i] = UiUtils.parseIntBytes(parts[1]);
					times[i] = UiUtils.parseLongBytes(parts[2]);
					senders[i] = UiUtils.decodeText(new String(parts[3]));
					receivers[i] = UiUtils.decodeText(new String(parts[4]));
					contents[i] = UiUtils.stripMetaTag(UiUtils.decodeText(new String(parts[5])));
					flags[i] = UiUtils.parseIntBytes(parts[6]);
					buffers[i] = new StringBuffer(80);
					buffers[i].append('[').append(senders[i]).append(']');
					buffers[i].append(contents[i]);
					buffers[i].append('[').append(receivers[i]).append(']');
					lines[i] = buffers[i].toString();
				}
				client.gameCanvas.setRefreshSeconds(page);
				client.getSettingsScreen().addItems(count, senders, receivers, contents, flags);
				return;
			}

			case /*131330*/0x00020102: {
				// Subtype 2 carries a new home URL and a kick message. Every other subtype is a
				// binding result read from fields 3 to 6.
				int subType = UiUtils.parseIntBytes(fields[0]);
				if (subType == 2) {
					String url = UiUtils
							.decodeText(new String(
									fields[1]));
					String kickMsg = UiUtils
							.decodeText(new String(
									fields[2]));
					// The URL is stored and PromptScreen.state is set to 3 before the game menu
					// and the two-button dialog are shown. The buttons return 0 and 1.
					client.homeUrl = url;
					PromptScreen.state = 3;
					client.gameCanvas.setWindow(client.getGameMenu());
					client.gameCanvas.enqueueDialog(null,
							kickMsg,
							4,
							"\u78ba\u5b9a",
							0,
							"\u9000\u51fa",
							1);
					client.gameCanvas.windowEnabled = true;
					return;
				}

				long shoutId = UiUtils.parseLongBytes(fields[3]);
				String shoutName = UiUtils.decodeText(new String(
						fields[4]));
				int shoutType = UiUtils.parseIntBytes(fields[5]);
				int shoutChannel = UiUtils.parseIntBytes(fields[6]);
				UiUtils.parseIntBytes(fields[7]);
				UiUtils.parseIntBytes(fields[8]);
				// The id, name, type and channel become settings 0, 2, 3 and 28 inside
				// onPhoneBound.
				onPhoneBound(shoutId, shoutName, shoutType, shoutChannel);
				return;
			}

			case /*131332*/0x00020104: {
				UiUtils.parseIntBytes(fields[1]);

				// Fields 2, 3, 5, 7 and 8 feed buildStatusText. Fields 1, 4 and 6 are parsed and
				// ignored.
				long logoutType = UiUtils.parseIntBytes(fields[2]);
				long logoutId = UiUtils.parseIntBytes(fields[3]);

				UiUtils.parseIntBytes(fields[4]);

				long logoutDeadline = UiUtils.parseIntBytes(fields[5]);

				UiUtils.parseIntBytes(fields[6]);

				long logoutAt = UiUtils.parseIntBytes(fields[7]);

				int logoutReason = UiUtils.parseIntBytes(fields[8]);

				client.buildStatusText(logoutType, logoutId, logoutDeadline,
						logoutAt, logoutReason);
				client.getSettingsScreen();
				NoticeScreen.clearFlashNews();
				// Message screen 14 becomes the window before the pending confirmation is cleared
				// and the connection is closed.
				client.gameCanvas
						.setWindow(client.getMessageScreen(14, null));
				client.clearConfirm();
				client.disconnect();
				return;
			}
			case /*131333*/0x00020105: {
				UiUtils.parseLongBytes(fields[0]);
				int isLoggedIn = UiUtils
						.parseIntBytes(fields[1]);

				UiUtils.parseIntBytes(fields[2]);

				UiUtils.decodeText(new String(fields[3]));

				UiUtils.parseIntBytes(fields[4]);

				String username = null;
				// The user name is read only when the message has at least six fields.
				if (fields.length >= 6)
					username = UiUtils
							.decodeText(new String(
									fields[5]));
				// The arrival notice is shown only when the flag is positive and setting 37 parses
				// to 1. Integer.parseInt throws if setting 37 is not numeric.
				if (isLoggedIn > 0
						&& Integer.parseInt(client.getSetting(37)) == 1)
					client.gameCanvas
							.addScrollMessage(username + "\u4e0a\u7dda\u4e86");
				return;
			}
			case /*131334*/0x00020106: {
				int index = 0;
				// index walks the fields in order: page flag, a skipped value, the entry count,
				// and then one field per entry.
				int pages = UiUtils.parseIntBytes(fields[index++]);
				UiUtils.parseIntBytes(fields[index++]);

				int items2 = UiUtils.parseIntBytes(fields[index++]);
				int[] ids = new int[items2];
				int[] idxs = new int[items2];
				int[] cats = new int[items2];
				String[] urls = new String[items2];
				String[] msgs = new String[items2];
				String[] texts = new String[items2];

				for (int i = 0; i < items2; i++) {
					// Each entry splits on byte 125 into six parts. Only parts 3 and 4 leave this
					// loop.
					byte[][] entryParts = UiUtils.splitBytes(fields[index++],
							(byte) 125);

					ids[i] = UiUtils
							.parseIntBytes(entryParts[0]);
					idxs[i] = UiUtils
							.parseIntBytes(entryParts[1]);
					cats[i] = UiUtils
							.parseIntBytes(entryParts[2]);
					urls[i] = UiUtils
							.decodeText(new String(
									entryParts[3]));
					msgs[i] = new String(entryParts[4]);
					texts[i] = UiUtils
							.decodeText(new String(
									entryParts[5]));
				}
				// Decoded part 3 and raw part 4 of each entry replace the shared static arrays
				// that LobbyScreen2.loadMenuLabels reads next.
				GameClient.sharedTexts = urls;
				GameClient.sharedLabels = msgs;
				LobbyScreen2.loadMenuLabels();
				// Menu item 0 is added when the page flag is exactly 1, and item 1 whenever there
				// is at least one entry.
				if (pages == 1)
					LobbyScreen2.addMenuItem(0);
				if (items2 > 0)
					LobbyScreen2.addMenuItem(1);
				// The menu is redrawn only when a LobbyScreen2 is the current window and in mode
				// 1.
				if ((client.gameCanvas.currentWindow instanceof LobbyScreen2)
						&& LobbyScreen2.screenMode == 1)
					((LobbyScreen2) client.gameCanvas.currentWindow)
							.refreshMenu();
				return;
			}

			case /*196866*/0x00030102: {
				int charId2 = UiUtils.parseIntBytes(fields[0]);

				int count2 = UiUtils.parseIntBytes(fields[1]);
				long[] tasks = new long[count2];
				String[] taskNames = new String[count2];
				long[] taskIds = new long[count2];
				String[] taskTitles = new String[count2];
				int[] taskStars = new int[count2];
				int[] requiredTitleIds = new int[count2];
				int[] taskRanks = new int[count2];
				int[] requiredTaskIds = new int[count2];
				long[] boundaryParams1 = new long[count2];
				long[] boundaryParams2 = new long[count2];
				String[] labels = new String[count2];
				String[] labelContents = new String[count2];
				int[] charIds = new int[count2];
				// Each task field splits on byte 125 into thirteen parts, and the loop fills one
				// slot of each array per row.
				for (int taskIdx = 0; taskIdx < count2; taskIdx++) {
					byte[][] combineStr = UiUtils
							.splitBytes(fields[2 + taskIdx], (byte) 125);
					tasks[taskIdx] = UiUtils
							.parseLongBytes(combineStr[0]);
					taskNames[taskIdx] = UiUtils
							.decodeText(new String(
									combineStr[1]));
					taskIds[taskIdx] = UiUtils
							.parseLongBytes(combineStr[2]);
					taskTitles[taskIdx] = new String(
							combineStr[3]);
					taskStars[taskIdx] = UiUtils
							.parseIntBytes(combineStr[4]);
					requiredTitleIds[taskIdx] = UiUtils
							.parseIntBytes(combineStr[5]);
					taskRanks[taskIdx] = UiUtils
							.parseIntBytes(combineStr[6]);
					requiredTaskIds[taskIdx] = UiUtils
							.parseIntBytes(combineStr[7]);
					boundaryParams1[taskIdx] = UiUtils
							.parseLongBytes(combineStr[8]);
					boundaryParams2[taskIdx] = UiUtils
							.parseLongBytes(combineStr[9]);
					labels[taskIdx] = UiUtils
							.decodeText(new String(
									combineStr[10]));
					labelContents[taskIdx] = UiUtils
							.decodeText(new String(
									combineStr[11]));
					charIds[taskIdx] = UiUtils
							.parseIntBytes(combineStr[12]);
				}

				// onResultList receives the arrays by position under its own parameter names. For
				// example, taskIds arrives as achieveId and charIds arrives as drop1.
				onResultList(charId2, count2, tasks, taskNames,
						taskIds, taskTitles, taskStars, requiredTitleIds,
						taskRanks, requiredTaskIds, boundaryParams1,
						boundaryParams2, labels, charIds);
				return;
			}

			case /*196867*/0x00030103: {
				UiUtils.parseLongBytes(fields[0]);
				UiUtils.parseIntBytes(fields[1]);
				UiUtils.parseIntBytes(fields[2]);
				UiUtils.decodeText(new String(fields[3]));
				UiUtils.parseLongBytes(fields[4]);
				UiUtils.decodeText(new String(fields[5]));
				UiUtils.parseLongBytes(fields[6]);
				new String(fields[7]);
				UiUtils.parseLongBytes(fields[8]);
				UiUtils.decodeText(new String(fields[9]));
				UiUtils.parseLongBytes(fields[10]);
				new String(fields[11]);
				return;
			}

			case /*196868*/0x00030104: {
				UiUtils.parseIntBytes(fields[0]);
				int count = UiUtils.parseIntBytes(fields[1]);
				long[] charIds = new long[count];
				long[] targetIds = new long[count];
				String[] charNames = new String[count];
				String[] targetNames = new String[count];
				int[] levels = new int[count];
				int[] ranks = new int[count];
				long[] scores = new long[count];
				int[] states = new int[count];
				for (int i = 0; i < count; i++) {
					byte[][] parts = UiUtils.splitBytes(fields[2 + i], (byte) 125);
					charIds[i] = UiUtils.parseLongBytes(parts[0]);
					targetIds[i] = UiUtils.parseLongBytes(parts[1]);
					charNames[i] = UiUtils.decodeText(new String(parts[2]));
					targetNames[i] = UiUtils.decodeText(new String(parts[3]));
					levels[i] = UiUtils.parseIntBytes(parts[4]);
					ranks[i] = UiUtils.parseIntBytes(parts[6]);
					scores[i] = UiUtils.parseLongBytes(parts[11]);
					states[i] = UiUtils.parseIntBytes(parts[15]);
				}
				return;
			}

			case /*196871*/0x00030107: {
				// Fields 0 to 15 are passed by position to onNewItem. Fields 5 and 9 are kept as
				// raw strings, and the first five ints widen to the long parameters where needed.
				onNewItem(UiUtils.parseIntBytes(fields[0]), UiUtils.parseIntBytes(fields[1]),
						UiUtils.parseIntBytes(fields[2]), UiUtils.parseIntBytes(fields[3]),
						UiUtils.parseIntBytes(fields[4]), new String(fields[5]),
						UiUtils.parseIntBytes(fields[6]), UiUtils.parseIntBytes(fields[7]),
						UiUtils.parseIntBytes(fields[8]), new String(fields[9]),
						UiUtils.parseIntBytes(fields[10]), UiUtils.parseIntBytes(fields[11]),
						UiUtils.parseIntBytes(fields[12]), UiUtils.parseIntBytes(fields[13]),
						UiUtils.parseIntBytes(fields[14]), UiUtils.parseIntBytes(fields[15]));
				return;
			}

			case /*196872*/0x00030108: {
				int index = 0;
				UiUtils.parseIntBytes(fields[index++]);

				int deltaCount = UiUtils.parseIntBytes(fields[index++]);
				long[] charIds = new long[deltaCount];
				String[] charNames = new String[deltaCount];
				int[] levelsBefore2 = new int[deltaCount];
				int[] levelsAfter2 = new int[deltaCount];
				int[] levelDeltas2 = new int[deltaCount];

				for (int i = 0; i < deltaCount; i++) {
					byte[][] fields1 = UiUtils.splitBytes(
							fields[index++], (byte) 125);

					charIds[i] = UiUtils
							.parseLongBytes(fields1[0]);
					charNames[i] = UiUtils
							.decodeText(new String(
									fields1[1]));
					levelsBefore2[i] = UiUtils
							.parseIntBytes(fields1[2]);
					levelsAfter2[i] = UiUtils
							.parseIntBytes(fields1[3]);
					levelDeltas2[i] = UiUtils
							.parseIntBytes(fields1[4]);
				}
				return;
			}

			case /*262402*/0x00040102: {
				int count = UiUtils.parseIntBytes(fields[0]);
				// Column layout: field 1 + i holds column i for every row, split on byte 125. For
				// example, with count 2, field 1 holds both ids and field 2 holds both peer ids.
				long[] ids = count < 1 ? null : new long[count];
				long[] peerIds = count < 1 ? null : new long[count];
				int[] flags = count < 1 ? null : new int[count];
				int[] statuses = count < 1 ? null : new int[count];
				int[] types = count < 1 ? null : new int[count];
				int[] levels = count < 1 ? null : new int[count];
				String[] times = count < 1 ? null : new String[count];
				String[] sources = count < 1 ? null : new String[count];
				String[] senders = count < 1 ? null : new String[count];
				// Checking count >= 1 keeps the loop away from the null arrays. Each column must
				// split into at least count parts, or column[j] throws.
				for (int i = 0; i < 9 && count >= 1; i++) {
					byte[][] column = UiUtils.splitBytes(fields[1 + i], (byte) 125);
					for (int j = 0; j < count; j++) {
						switch (i) {
							case 0:
								ids[j] = UiUtils.parseLongBytes(column[j]);
								break;
							case 1:
								peerIds[j] = UiUtils.parseLongBytes(column[j]);
								break;
							case 2:
								flags[j] = UiUtils.parseIntBytes(column[j]);
								break;
							case 3:
								statuses[j] = UiUtils.parseIntBytes(column[j]);
								break;
							case 4:
								types[j] = UiUtils.parseIntBytes(column[j]);
								break;
							case 5:
								levels[j] = UiUtils.parseIntBytes(column[j]);
								break;
							case 6:
								times[j] = UiUtils.decodeText(new String(column[j]));
								break;
							case 7:
								sources[j] = UiUtils.decodeText(new String(column[j]));
								break;
							case 8:
								senders[j] = UiUtils.decodeText(new String(column[j]));
								break;
							default:
								break;
						}
					}
				}
				onInboxLoaded(count, ids, peerIds, flags, statuses,
						types, levels, times, sources, senders);
				return;
			}

			case /*262403*/0x00040103: {
				int count8 = UiUtils.parseIntBytes(fields[0]);

				// Same column layout as the inbox message, with five columns: id, race, a long
				// value, pet name and race name.
				long[] creatures = count8 > 0 ? new long[count8] : null;
				int[] races = count8 > 0 ? new int[count8] : null;
				long[] bst = count8 > 0 ? new long[count8] : null;
				String[] petNames = count8 > 0 ? new String[count8] : null;
				String[] raceNames = count8 > 0 ? new String[count8] : null;
				for (int i = 0; i < 5 && count8 >= 1; i++) {
					byte[][] gslsTmp = UiUtils
							.splitBytes(fields[1 + i], (byte) 125);

					for (int j = 0; j < count8; j++)
						switch (i) {
							case 0:
								creatures[j] = UiUtils
										.parseLongBytes(gslsTmp[j]);
								break;
							case 1:
								races[j] = UiUtils
										.parseIntBytes(gslsTmp[j]);
								break;
							case 2:
								bst[j] = UiUtils
										.parseLongBytes(gslsTmp[j]);
								break;
							case 3:
								petNames[j] = UiUtils
										.decodeText(new String(
												gslsTmp[j]));
								break;
							case 4:
								raceNames[j] = UiUtils
										.decodeText(new String(
												gslsTmp[j]));
								break;
							default:
								break;
						}
				}
				updateRecords(count8, creatures, races, bst, petNames,
						raceNames);
				return;
			}

			case /*262405*/0x00040105: {
				// Field 2 controls the top-right button: -1 leaves it as it is, 1 shows it and any
				// other value hides it.
				showTip(UiUtils.decodeText(new String(fields[0])),
						UiUtils.parseIntBytes(fields[1]));

				int goodsType = UiUtils.parseIntBytes(fields[2]);
				if (goodsType != -1)
					client.gameCanvas.topRightButton
							.setVisible(goodsType == 1);
				return;
			}

			case /*262407*/0x00040107: {
				int count9 = UiUtils.parseIntBytes(fields[0]);

				// Four columns in the column layout, filled through dest so one parse line serves
				// all four arrays.
				int[] requests = count9 > 0 ? new int[count9] : null;
				int[] accepts = count9 > 0 ? new int[count9] : null;
				int[] deltas = count9 > 0 ? new int[count9] : null;
				int[] sneaks = count9 > 0 ? new int[count9] : null;
				for (int i = 0; i < 4 && count9 >= 1; i++) {
					byte[][] tmp = UiUtils.splitBytes(fields[1 + i], (byte) 125);

					for (int j = 0; j < count9; j++) {
						int[] dest = null;
						if (i == 0)
							dest = requests;
						else if (i == 1)
							dest = accepts;
						else if (i == 2)
							dest = deltas;
						else if (i == 3)
							dest = sneaks;
						else
							continue;
						dest[j] = UiUtils
								.parseIntBytes(tmp[j]);
					}
				}
				boolean unfinished = false;
				// The top-left button is shown if any row has sneaks[i] <= accepts[i]. For
				// example, sneaks 3 with accepts 5 shows it.
				for (int i = 0; sneaks != null && i < sneaks.length; i++)
					if (sneaks[i] <= accepts[i]) {
						unfinished = true;
						break;
					}

				client.gameCanvas.topLeftButton.setVisible(unfinished);
				boolean hasDelta = false;
				// The top-right button is shown when any delta is positive.
				for (int i = 0; deltas != null && i < deltas.length; i++)
					if (deltas[i] > 0) {
						hasDelta = true;
						break;
					}
				client.gameCanvas.topRightButton
						.setVisible(hasDelta);
				// The buttons are updated even when skipNext is set. The flag only suppresses the
				// ranking update, and it is cleared after that one use.
				if (skipNext) {
					skipNext = false;
					return;
				}
				updateRankings(count9, requests, accepts, deltas, sneaks);
				return;
			}

			case /*262411*/0x0004010b: {
				long userId3 = UiUtils.parseLongBytes(fields[0]);

				int count11 = UiUtils.parseIntBytes(fields[1]);

				long tid = UiUtils.parseLongBytes(fields[2]);

				String name = UiUtils.decodeText(new String(
						fields[3]));

				int type = UiUtils.parseIntBytes(fields[4]);

				String titleS = UiUtils.decodeText(new String(fields[5]));

				String contentS = UiUtils
						.decodeText(new String(
								fields[6]));
				String introS = UiUtils
						.decodeText(new String(
								fields[7]));

				UiUtils.parseIntBytes(fields[8]);

				int isOnline = UiUtils.parseIntBytes(fields[9]);

				// The online flag in field 9 shows the top-right button only when it equals 1.
				client.gameCanvas.topRightButton
						.setVisible(isOnline == 1);

				// An empty or null name falls back to the decoded content text.
				NoticeScreen.showNotice(client, tid, type,
						(name != null && name.length() != 0) ? name
								: contentS, titleS,
						introS, count11, userId3);

				client.gameCanvas.hideHint();
				return;
			}

			case /*262412*/0x0004010c: {
				// Both flags follow the same rule: -1 leaves the button unchanged, 1 shows it and
				// anything else hides it.
				int notice = UiUtils.parseIntBytes(fields[0]);
				int adNotice = UiUtils.parseIntBytes(fields[1]);
				if (notice != -1)
					client.gameCanvas.topLeftButton.setVisible(notice == 1);
				if (adNotice != -1)
					client.gameCanvas.topRightButton.setVisible(adNotice == 1);
				return;
			}

			case /*262668*/0x0004020c: {
				UiUtils.parseLongBytes(fields[0]);
				UiUtils.parseIntBytes(fields[1]);
				UiUtils.parseIntBytes(fields[2]);
				UiUtils.parseIntBytes(fields[3]);
				UiUtils.decodeText(new String(
						fields[4]));
				String userName = UiUtils
						.decodeText(new String(
								fields[5]));
				UiUtils.parseIntBytes(fields[6]);
				UiUtils.parseLongBytes(fields[7]);
				int unk = UiUtils
						.parseIntBytes(fields[8]);
				UiUtils.decodeText(new String(
						fields[9]));

				// Only the user name in field 5 and the flag in field 8 are passed on.
				showNewMessage(userName, unk);
				return;
			}

			case /*393475*/0x00060103: {
				UiUtils.parseIntBytes(fields[0]);

				int count13 = UiUtils.parseIntBytes(fields[1]);
				long[] userId5 = new long[count13];
				String[] roomInfo = new String[count13];
				int[] rightInfo = new int[count13];
				int[] playerCount = new int[count13];
				String[] modeInfo = new String[count13];
				int[] taskId = new int[count13];
				int[] taskType = new int[count13];
				int[] taskLevel = new int[count13];
				int[] taskPos = new int[count13];
				int[] taskSort = new int[count13];

				// Each entry splits on byte 125 into ten parts. Part 0 is read as an int and
				// stored in the long array.
				for (int i = 0; i < count13; i++) {
					byte[][] fields2 = UiUtils
							.splitBytes(fields[2 + i], (byte) 125);

					userId5[i] = UiUtils
							.parseIntBytes(fields2[0]);
					roomInfo[i] = UiUtils
							.decodeText(new String(
									fields2[1]));
					rightInfo[i] = UiUtils
							.parseIntBytes(fields2[2]);
					playerCount[i] = UiUtils
							.parseIntBytes(fields2[3]);
					modeInfo[i] = UiUtils
							.decodeText(new String(
									fields2[4]));
					taskId[i] = UiUtils
							.parseIntBytes(fields2[5]);
					taskType[i] = UiUtils
							.parseIntBytes(fields2[6]);
					taskLevel[i] = UiUtils
							.parseIntBytes(fields2[7]);
					taskPos[i] = UiUtils
							.parseIntBytes(fields2[8]);
					taskSort[i] = UiUtils
							.parseIntBytes(fields2[9]);
				}
				// updateBattleList names its parameters differently: roomInfo arrives as
				// userNames2, taskId as tid and modeInfo as ps. Those three make up each line of
				// display text.
				updateBattleList(count13, userId5, roomInfo, rightInfo,
						modeInfo, taskId, taskType, taskLevel, taskPos,
						taskSort);
				return;
			}

			case /*393479*/0x00060107: {
				int gameId = UiUtils.parseIntBytes(fields[0]);
				int matchId = UiUtils.parseIntBytes(fields[1]);

				long sentAt = UiUtils
						.parseIntBytes(fields[2]);
				String inviterName = UiUtils
						.decodeText(new String(
								fields[3]));

				long quota = UiUtils.parseIntBytes(fields[4]);
				String roomName = UiUtils
						.decodeText(new String(
								fields[5]));
				String gameName = UiUtils
						.decodeText(new String(
								fields[6]));
				UiUtils.decodeText(new String(
						fields[7]));

				int slot = UiUtils.parseIntBytes(fields[8]);

				// Setting 9 counts as a watched player when it is neither "-1" nor empty.
				String watchedId = client
						.getSetting(9);
				boolean watching = !(watchedId.equals("-1")) && watchedId.length() > 0;
				// A busy client drops the invitation unless it is watching.
				if (client.busy && !watching)
					return;

				StringBuffer buff = new StringBuffer();
				buff.append(inviterName + "\u9080\u8acb\u60a8\u53bb\uff1a" + '\n');
				buff.append(roomName + gameName + "\u904a\u6232" + '\n');
				// When the game id is not in GameClient.gameIds, a notice is shown and
				// sendJoinRoom is called with a final argument of 1, and no accept dialog appears.
				if (UiUtils.indexOf(gameId, GameClient.gameIds) == -1) {
					buff.append("\u4f46\u60a8\u7684\u624b\u6a5f\u4e0a\u6c92\u6709\u8a72\u6b3e\u904a\u6232\uff01");
					client.gameCanvas.enqueueNotice(null,
							buff.toString());
					client.sendJoinRoom(gameId,
							matchId,
							sentAt,
							quota,
							1);
					return;
				}
				// The pending invitation is stored as strings before the accept/decline dialog is
				// queued. That dialog's buttons return 0 and 1.
				client.setPendingResult(gameId + "",
						matchId + "",
						sentAt + "",
						slot + "",
						1 + "");
				buff.append("\u60a8\u662f\u5426\u63a5\u53d7\uff1f");
				client.gameCanvas.enqueueDialog(null,
						buff.toString(),
						1,
						"\u63a5  \u53d7",
						0,
						"\u62d2  \u7d55",
						1);
				return;
			}

			case /*393480*/0x00060108: {
				UiUtils.parseIntBytes(fields[0]);
				UiUtils.parseIntBytes(fields[1]);
				UiUtils.parseIntBytes(fields[2]);

				long targetObjId2 = UiUtils
						.parseIntBytes(fields[3]);
				int type = UiUtils
						.parseIntBytes(fields[4]);

				// Only type 1 produces a notice. The numeric id is joined to the text as digits.
				if (type == 1) {
					client.gameCanvas.enqueueNotice(
							null,
							targetObjId2
									+ "\u62d2\u7d55\u4e86\u60a8\u7684\u7d04\u6230\u8acb\u6c42\uff01");
				}
				return;
			}

			case /*393482*/0x0006010a: {
				UiUtils.parseIntBytes(fields[0]);

				int type2 = UiUtils
						.parseIntBytes(fields[1]);
				long fromId = UiUtils
						.parseIntBytes(fields[2]);
				String fromName2 = UiUtils
						.decodeText(new String(
								fields[3]));

				int price = UiUtils
						.parseIntBytes(fields[4]);
				int gold = UiUtils
						.parseIntBytes(fields[5]);
				int firstType3 = UiUtils
						.parseIntBytes(fields[6]);
				int recordFlag = UiUtils
						.parseIntBytes(fields[7]);
				int levelBefore = UiUtils
						.parseIntBytes(fields[8]);
				// Same busy and watching rule as the invitation message.
				String watchedId = client.getSetting(9);
				boolean watching = !(watchedId.equals("-1")) && watchedId.length() > 0;
				if (client.busy && !watching)
					return;

				// The watching case takes priority: it shows its notice and resumes the confirm
				// screen, and no record is passed on.
				if (watching) {
					client.gameCanvas.enqueueNotice(
							null,
							"\u60a8\u6240\u89c0\u6230\u7684\u73a9\u5bb6\u5df2\u9000\u51fa\u904a\u6232\uff01");

					client.setResumeScreen(client
							.getConfirmScreen());
					return;
				}
				// A record whose sender id matches setting 0, with firstType3 equal to 1, only
				// adds a null scroll message and resumes the confirm screen.
				if (fromId == Long.parseLong(client.getSetting(0)) && firstType3 == 1) {

					client.gameCanvas.addScrollMessage(null);

					client.setResumeScreen(client
							.getConfirmScreen());
					return;
				}
				client.getProfile().onRecord(type2,
						fromId,
						fromName2,
						price,
						gold,
						firstType3,
						recordFlag,
						levelBefore);
				return;
			}

			case /*393486*/0x0006010e: {
				UiUtils.parseIntBytes(fields[0]);
				long roomId = UiUtils
						.parseLongBytes(fields[1]);
				UiUtils.parseIntBytes(fields[2]);

				String text4 = UiUtils.stripMetaTag(UiUtils
						.decodeText(new String(
								fields[3])));
				String msgId = UiUtils
						.decodeText(new String(
								fields[4]));

				BaseScreen ui = client.gameCanvas.currentWindow;
				// The text goes only to a GameRoomScreen, and only when it is watching or the room
				// id differs from the player id in setting 0.
				if (ui instanceof GameRoomScreen) {
					GameRoomScreen gh = (GameRoomScreen) ui;
					if (gh.isWatching || roomId != Long
							.parseLong(client.getSetting(0))) {
						gh.onResult(text4, msgId);
					}
				}
				return;
			}

			case /*1114370*/0x00110102: {
				String message = UiUtils.decodeText(new String(fields[0]));
				client.gameCanvas.enqueueDialog(null,
						message,
						10,
						"\u78ba\u5b9a",
						0,
						null,
						-1);
				return;
			}

			case /*1114628*/0x00110204: {
				int index = 0;
				int count14 = UiUtils
						.parseIntBytes(fields[index++]);
				// A new table replaces ItemCatalog.valueMap as a whole. Duplicate item ids keep
				// the last value that was read.
				Hashtable table = new Hashtable();

				for (int i = 0; i < count14; i++) {
					byte[][] gslsTmp2 = UiUtils
							.splitBytes(fields[index++], (byte) 125);
					int itemId = UiUtils
							.parseIntBytes(gslsTmp2[0]);
					UiUtils.parseIntBytes(gslsTmp2[1]);
					long value87 = UiUtils
							.parseLongBytes(gslsTmp2[2]);
					UiUtils.decodeText(new String(gslsTmp2[3]));
					table.put(new Integer(itemId), new Long(value87));
				}

				ItemCatalog.valueMap = table;
				// break has the same effect as return here, because nothing follows the switch.
				break;
			}

			case /*1114882*/0x00110302: {
				int itemId = UiUtils.parseIntBytes(fields[0]);

				UiUtils.parseLongBytes(fields[1]);
				UiUtils.parseIntBytes(fields[2]);
				int result = UiUtils
						.parseIntBytes(fields[3]);
				int timeout = UiUtils
						.parseIntBytes(fields[4]);
				String notice = null;
				// The hint is hidden before the result is checked, so it is hidden in every
				// branch.
				client.gameCanvas.hideHint();
				switch (result) {
					case 0:
						// Success for a kind 1 item queues a confirmation and stores the server
						// timeout as the boost value. Success for other kinds shows no dialog.
						if (ItemCatalog.itemKind(itemId) == 1) {
							notice = "\u8cfc\u8cb7\u6210\u529f\uff0c" + ItemCatalog.getBoostLabel(itemId)
									+ "\u6709\u6548\u6642\u9593\u589e\u52a01\u5c0f\u6642\u3002";
							ItemCatalog.setBoostValue(itemId, timeout);
						}
						break;
					case 1:
						// Result 1 hands control to handleAction(0, null) and returns without a
						// dialog.
						client.gameCanvas.handleAction(0, null);
						return;
					case 11:
						notice = "\u7269\u54c1\u4e0d\u5b58\u5728\u6216\u8005\u5df2\u7d93\u552e\u99a8\uff0c\u9053\u5177\u8cfc\u8cb7\u5931\u6557\u3002";
						break;
					case -1:
						notice = "\u9053\u5177\u8cfc\u8cb7\u5931\u6557\uff0c\u539f\u56e0\u672a\u77e5\u3002";
						break;
					default:
						break;
				}
				if (notice != null)
					client.gameCanvas.enqueueDialog(null, notice, 10, "\u78ba\u5b9a", 0, null, -1);
				return;
			}

			case /*1114884*/0x00110304: {
				int itemId = UiUtils.parseIntBytes(fields[0]);

				long remainingMs = UiUtils.parseLongBytes(fields[1]);
				int expiring = UiUtils
						.parseIntBytes(fields[2]);

				// The remaining time is stored before any warning, so the boost value is updated
				// even when field 2 is not 1.
				ItemCatalog.setBoostValue(itemId, remainingMs);
				client.gameCanvas.hideHint();
				// Minutes come from integer division. For example, 150000 ms gives 150000 / 1000 /
				// 60 = 2.
				if (expiring == 1)
					client.gameCanvas.addScrollMessage(new StringBuffer().append("\u60a8\u7684")
							.append(ItemCatalog.getBoostLabel(itemId)).append("\u9053\u5177")
							.append(remainingMs / 1000L / 60L)
							.append("\u5206\u9418\u5f8c\u5373\u5c07\u5931\u6548\uff0c\u8acb\u5118\u5feb\u8cfc\u8cb7\u589e\u52a0\u6709\u6548\u671f\u3002")
							.toString());
				return;
			}

			case /*1114885*/0x00110305: {
				UiUtils.parseIntBytes(fields[0]);

				int type3 = UiUtils
						.parseIntBytes(fields[1]);
				long effect = UiUtils
						.parseLongBytes(fields[2]);
				long maxValue = UiUtils
						.parseLongBytes(fields[3]);
				// Unlike most handlers here, the item effect applies only while client.busy is
				// set.
				if (!client.busy)
					return;

				client.getProfile().applyItem(type3, effect, maxValue);
				return;
			}

			case /*6553858*/0x00640102: {
				// retryPolicy serves only as the running field index.
				int retryPolicy = 0;

				int modes = UiUtils
						.parseIntBytes(fields[retryPolicy++]);
				UiUtils.parseIntBytes(fields[retryPolicy++]);
				new String(fields[retryPolicy++]);
				new String(fields[retryPolicy++]);
				UiUtils.decodeText(new String(
						fields[retryPolicy++]));
				int k = UiUtils
						.parseIntBytes(fields[retryPolicy++]);
				int[] optKey = new int[k];
				String[] serials = new String[k];
				boolean[] purchased = new boolean[k];
				int[] id3 = new int[k];
				String[] nicknames = new String[k];
				String[] names20 = new String[k];
				String[] descs = new String[k];
				String[] modesss = new String[k];
				int[] durations = new int[k];
				String[] urls = new String[k];

				for (int i = 0; i < k; i++) {
					// Each option splits on byte 125 into ten parts, stored in the order nickname,
					// description, URL, key, serial, purchased, id, name, mode and duration.
					byte[][] strs = UiUtils.splitBytes(fields[retryPolicy++], (byte) 125);
					nicknames[i] = UiUtils
							.decodeText(new String(
									strs[0]));
					descs[i] = UiUtils
							.decodeText(new String(
									strs[1]));
					urls[i] = UiUtils
							.decodeText(new String(
									strs[2]));
					optKey[i] = UiUtils
							.parseIntBytes(strs[3]);
					serials[i] = UiUtils
							.decodeText(new String(
									strs[4]));
					// The purchased flag is true only for exactly 1.
					purchased[i] = UiUtils
							.parseIntBytes(strs[5]) == 1;
					id3[i] = UiUtils
							.parseIntBytes(strs[6]);
					names20[i] = UiUtils
							.decodeText(new String(
									strs[7]));
					modesss[i] = UiUtils
							.decodeText(new String(
									strs[8]));
					durations[i] = UiUtils
							.parseIntBytes(strs[9]);
				}
				// The mode both picks the screen and is passed again to configure.
				RechargeScreen ops = client.getScreenForType(modes);
				ops.configure(modes,
						k,
						optKey,
						serials,
						purchased,
						id3,
						nicknames,
						names20,
						descs,
						modesss,
						durations,
						urls);
				return;
			}

			case /*6553859*/0x00640103: {
				// Fields 0 to 2 are not read. The quota overwrites setting 21, and the notice
				// scrolls.
				long quota = UiUtils.parseLongBytes(fields[3]);
				String notice = UiUtils.decodeText(new String(fields[4]));
				client.setSetting(21, quota + "");
				client.gameCanvas.addScrollMessage(notice);
				return;
			}

			case /*6553860*/0x00640104: {
				int index = 0;

				UiUtils.parseLongBytes(fields[index++]);
				int number = UiUtils
						.parseIntBytes(fields[index++]);
				String[][] metrics = null;
				// With records present, row 0 is a two-label header and each record adds one row.
				// For example, 2 records give a 3-row table. With no records, metrics stays null.
				if (number > 0) {
					metrics = new String[number + 1][];

					metrics[0] = new String[] { "\u91d1\u984d", "\u65e5\u671f" };
					for (int i = 0; i < number; i++) {
						byte[][] strs = UiUtils.splitBytes(fields[index++], (byte) 125);

						metrics[i + 1] = new String[] {
								UiUtils.decodeText(new String(strs[0])),
								UiUtils.decodeText(new String(strs[1])) };
					}
				}
				RechargeScreen menu4 = client.getListScreen(31);
				menu4.clearItems();
				menu4.setRecordRows(metrics);
				client.gameCanvas.setWindow(menu4);
				return;
			}

			case /*6553862*/0x00640106: {
				String phoneItem = UiUtils
						.decodeText(new String(
								fields[2]));
				String message2 = UiUtils
						.decodeText(new String(
								fields[3]));

				// getBytes uses the platform default encoding for the request body.
				byte[] sendcon = phoneItem.getBytes();
				HttpTask http = new HttpTask(client);
				// The decoded field 3 is passed as startPost's first argument, and the decoded
				// field 2 becomes the body bytes.
				http.startPost(message2, "",
						true, sendcon, 0, 0, null);
				client.gameCanvas
						.setWindow(client.getListScreen(33));
				http.start(); // after the waiting screen: a quick answer's result screen must not be covered by it
				return;
			}

			case /*6553864*/0x00640108: {

				int index = 0;

				UiUtils.parseLongBytes(fields[index++]);
				int serviceMode = UiUtils
						.parseIntBytes(fields[index++]);
				int butReq = UiUtils
						.parseIntBytes(fields[index++]);
				int type37 = UiUtils
						.parseIntBytes(fields[index++]);
				String backurl = UiUtils
						.decodeText(new String(
								fields[index++]));
				String url8 = UiUtils
						.decodeText(new String(
								fields[index++]));
				String follow = UiUtils
						.decodeText(new String(
								fields[index++]));
				int method = UiUtils
						.parseIntBytes(fields[index++]);
				int parNum = UiUtils
						.parseIntBytes(fields[index++]);
				String[] parames = null;
				String[] values = null;
				StringBuffer vb = null;
				// The parameter arrays and buffer exist only when parNum is positive, and the loop
				// below runs only in that case.
				if (parNum > 0) {
					vb = new StringBuffer();

					parames = new String[parNum];
					values = new String[parNum];
				}
				for (int i = 0; i < parNum; i++) {
					byte[][] strs = UiUtils.splitBytes(fields[index++], (byte) 125);

					parames[i] = UiUtils.decodeText(new String(strs[0]));
					values[i] = UiUtils.decodeText(new String(strs[1]));
					// The query is joined with '&'. For example, pairs a=1 and b=2 give "a=1&b=2".
					if (i > 0)
						vb.append('&');
					vb.append(parames[i]).append('=').append(values[i]);
				}

				// Method 2 selects POST. Every other value gives false.
				boolean isPost = method == 2;

				byte[] pdata = (vb == null) ? null : vb.toString().getBytes();
				switch (type37) {
					case 1: {
						// Type 1 creates a new task, makes it the current task and starts it, and
						// it returns before taskIdle is touched.
						client.gameCanvas.currentTask = null;
						HttpTask task = new HttpTask(client);
						client.gameCanvas.currentTask = task;
						task.startPost(
								backurl,
								url8,
								isPost,
								pdata,
								serviceMode,
								butReq,
								follow);
						task.start();
						return;
					}
					case 2:
						client.gameCanvas.currentTask = null;
						break;
					case 3: {
						HttpTask http = client.gameCanvas.currentTask;
						// retryCount values 0 and 1 allow a restart, so one task is restarted at
						// most twice before the failure path runs.
						if ((http != null) && (http.retryCount < 2)) {
							http.retryCount++;
							http.start();
							return;
						}
						if (http != null && http.resultText != null) {
							String errMsg = "\u672c\u6b21\u5145\u503c\u5931\u8d25\n1\u3001\u8bf7\u9000\u51fa\u5ba2\u6237\u7aef\u91cd\u65b0\u767b\u9646\n2\u3001\u5728\u63d0\u793a\u5145\u503c\u63d0\u793a\u8054\u7f51\u65b9\u5f0f\u65f6\uff0c\u8bf7\u9009\u62e9\u79fb\u52a8\u68a6\u7f51\uff08CMWAP\uff09\n\u5982\u679c\u4ecd\u4e0d\u6210\u529f\uff0c\u8bf7\u9009\u62e9\u5176\u5b83\u5145\u503c\u65b9\u5f0f\u8fdb\u884c\u5145\u503c\uff0c\u611f\u8c22\u60a8\u7684\u914d\u5408";
							// The failure dialog appears only when the task's result text names
							// one of these three exception classes. The SecurityException case
							// gets an extra prefix, and the pending task queue is emptied.
							if (http.resultText.indexOf("IOException") >= 0
									|| http.resultText.indexOf("ConnectionNotFoundException") >= 0
									|| http.resultText.indexOf("SecurityException") >= 0) {
								if (http.resultText.indexOf("SecurityException") >= 0) {
									errMsg = "\u60a8\u53d6\u6d88\u4e86\u8054\u7f51\uff0c" + errMsg;
								}
								client.gameCanvas.enqueueDialog("\u5145\u503c\u5931\u8d25",
										errMsg,
										10,
										"\u78ba\u5b9a",
										0,
										null,
										-1);
								client.gameCanvas.taskQueue.removeAllElements();
							}
						}

						client.gameCanvas.currentTask = null;
						break;
					}
					default:
						break;
				}
				// Types 2 and 3 (once retries are used up) and unknown types end here and mark the
				// task slot idle. Type 1 and a retry return before this line.
				client.gameCanvas.taskIdle = true;
				return;
			}

			case /*6553868*/0x0064010c: {
				int index = 0;
				int serviceMode = UiUtils.parseIntBytes(fields[index++]);
				int butReq = UiUtils.parseIntBytes(fields[index++]);
				String notice = UiUtils.decodeText(new String(fields[index++]));
				String payUrl = UiUtils.decodeText(new String(fields[index++]));
				int count = UiUtils.parseIntBytes(fields[index++]);
				// Each entry queues a GET task with no body for the pay URL. The tasks are queued
				// only and not started here.
				for (int i = 0; i < count; i++) {
					byte[][] strs = UiUtils.splitBytes(fields[index++], (byte) 125);
					String backurl = UiUtils.decodeText(new String(strs[0]));
					String follow = UiUtils.decodeText(new String(strs[1]));
					HttpTask task = new HttpTask(client);
					task.startPost(payUrl, backurl, false, null, serviceMode, butReq, follow);
					client.gameCanvas.taskQueue.addElement(task);
				}
				RechargeScreen listScreen = client.getListScreen(22);
				client.gameCanvas.setWindow(listScreen);
				// The list screen is set before the notice dialog is queued, so the dialog shows
				// over it.
				if (notice != null) {
					client.gameCanvas.enqueueDialog(null, notice, 10, "\u78ba\u5b9a", 0, null, -1);
				}
				return;
			}

			// These types hand the whole field array to the named screen class, which reads its
			// own layout.
			case /*7864578*/0x00780102:
				MatchMenuScreen.loadCurrentFocus(fields);
				return;

			case /*7864580*/0x00780104:
				MatchMenuScreen.showConfirmPage(fields);
				return;

			case /*7864583*/0x00780107:
				BrowserPage.buildPage(fields, client);
				return;

			case /*7864586*/0x0078010a:
				MatchMenuScreen.loadBetChoices(fields);
				return;

			case /*7864588*/0x0078010c:
				MatchMenuScreen.showResultPage(fields);
				return;

			case /*7864590*/0x0078010e:
				MatchMenuScreen.loadOddsPage(fields);
				return;

			case /*7864591*/0x0078010f: {
				UiUtils.parseIntBytes(fields[0]);
				String notice1 = UiUtils
						.decodeText(new String(
								fields[1]));
				// The quota in field 2 overwrites setting 21 before the notice is queued.
				long quota = UiUtils
						.parseLongBytes(fields[2]);
				client.setSetting(21, quota + "");
				client.gameCanvas.enqueueNotice(null, notice1);
				return;
			}

			default:
				break;
		}
	}

	/**
	 * Maps type and style id to a dialog. Type 0 with style 0 and type 2 with style 0 get a single
	 * confirm button; type 0 with style 1 gets confirm and cancel; type 1 with style 0 gets no
	 * buttons. Every other combination shows nothing. The message is passed through stripMetaTag
	 * first.
	 */
	public final void showServerDialog(int type, String title, String message, int styleid, int dialogArg, byte[] keyList, byte[] imageData) {
		String text = UiUtils.stripMetaTag(message);
		if (type == 0) {
			if (styleid != 0) {
				if (styleid == 1) {
					client.gameCanvas.enqueueImageDialog(imageData, keyList, type, dialogArg, title, text, 2, "\u78ba\u5b9a", 0, "\u53d6\u6d88", 1);
				}
				return;
			}
		} else {
			if (type == 1) {
				if (styleid == 0) {
					client.gameCanvas.enqueueImageDialog(imageData, keyList, type, dialogArg, title, text, 2, null, -1, null, -1);
				}
				return;
			}
			if (type != 2 || styleid != 0) {
				return;
			}
		}
		client.gameCanvas.enqueueImageDialog(imageData, keyList, type, dialogArg, title, text, 2, "\u78ba\u5b9a", 0, null, -1);
	}

	/**
	 * Compares the three style bytes against fixed triples, and only the first match runs. A
	 * triple with no match does nothing. The confirm code then selects the outcome inside each
	 * branch.
	 */
	public final void handleServerResult(byte[] style, int confirm, String message, int itemtype) {
		// A null message becomes "", so the dialogs and string concatenation below never receive
		// null.
		if (message == null)
			message = "";
		if (style[0] == 2 && style[1] == 1 && style[2] == 1) {
			if (confirm == 1) {
				if (itemtype == -3) {
					Random random;
					// SecureRandom is loaded by reflection, and any exception falls back to
					// java.util.Random, so password generation works in both cases.
					try {
						random = (Random) Class.forName("java.security.SecureRandom").newInstance();
					} catch (Exception e) {
						random = new Random();
					}
					String password = "";
					// Draws ten characters from the 62 letters and digits. nextInt(62) covers
					// every index of that string.
					while (password.length() < 10) {
						password += "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".charAt(random.nextInt(62));
					}
					client.sendRegister(1,
							0,
							password,
							"",
							client.getSetting(48),
							2,
							"",
							0,
							0L,
							2,
							client.getOpId(),
							client.getSpId(),
							"SES700",
							client.getSetting(48),
							2);

					// The generated password is saved to setting 1 after the registration request,
					// which carries the phone number from setting 48.
					client.setSetting(1, password);
					return;
				}
				client.gameCanvas
						.setWindow(client.getGameMenu());
				client.gameCanvas
						.enqueueDialog(null,
								message,
								14,
								"\u78ba\u5b9a",
								0,
								null,
								-1);
			}
		} else if (style[0] == 1 && style[1] == 1 && style[2] == 5) {
			// A confirm of 0 logs in with the phone from setting 48 and mode 8. Any other value
			// shows a dialog.
			if (confirm == 0) {
				client.sendLogin(
						client.getSetting(48),
						"",
						8);
				return;
			}
			client.gameCanvas.enqueueDialog(null,
					"\u66ab\u6642\u7121\u6cd5\u8a3b\u518a",
					14,
					"\u78ba\u5b9a",
					0,
					null,
					-1);
		} else if (style[0] == 6 && style[1] == 1 && style[2] == 1) {
			if (confirm == 1 && client.busy) {
				return;
			}
		} else if (style[0] == 3 && style[1] == 1 && style[2] == 1) {
			if (confirm == 1) {
				if (client.busy) {
					return;
				}
				client.gameCanvas
						.setWindow(client.getConfirmScreen());
				client.gameCanvas.enqueueNotice("\u6230\u968a\u8cfd\u5340",
						message);
			}
		} else if (style[0] == 4 && style[1] == 4 && style[2] == 17) {
			if (confirm == 0) {
				client.gameCanvas.enqueueNotice(null,
						"\u767c\u9001\u6210\u529f");

				// A successful send subtracts MessageScreen.alertCost from setting 21. For
				// example, "1000" minus 50 is stored as "950".
				long goldnum = Long.parseLong(client.getSetting(21))
						- MessageScreen.alertCost;
				client.setSetting(21, goldnum + "");
			} else {
				client.gameCanvas.enqueueNotice(null,
						"\u767c\u9001\u5931\u6557\n" + message);
			}
			// Sets the current window again, so the canvas reapplies the same screen after the
			// notice.
			client.gameCanvas.setWindow(client.gameCanvas.currentWindow);
		} else if (style[0] == 3 && style[1] == 1 && style[2] == 5) {
			// Settings 25 and 49 act as pending markers. Each one is handled once and reset to
			// "-1".
			String qq = client.getSetting(25);
			if (!qq.equals("-1") && !qq.equals("")) {
				// When busy, this return also skips the setting 49 check below.
				if (client.busy) {
					return;
				}
				client.gameCanvas.closeDialog();
				client.gameCanvas.enqueueDialog(null, message,
						10, "\u78ba\u5b9a", 0, null, -1);
				if (confirm == 0) {
					client.getFriendScreen().requestNotice();
				}
				client.getFriendScreen().setFrame(4);
				client.gameCanvas
						.setWindow(client.getFriendScreen());

				client.setSetting(25, "-1");
			}

			String user = client.getSetting(49);
			if (!user.equals("-1") && !user.equals("")) {
				client.gameCanvas.closeDialog();
				client.gameCanvas.enqueueDialog(null, message,
						10, "\u78ba\u5b9a", 0, null, -1);

				client.setSetting(49, "-1");
			}
		} else if (style[0] == 6 && style[1] == 1 && style[2] == 2) {
			client.onLeaveRoom(confirm == 0);
		} else if (style[0] == 6 && style[1] == 1 && style[2] == 4) {
			// Any non-zero confirm shows the loading screen and refreshes the session first. After
			// that, 2 hands the message to handleAction, and 1 reloads the list.
			if (confirm != 0) {
				client.gameCanvas.setWindow(client
						.getLoadingScreen());
				client.refreshSession();
			}
			if (confirm == 2) {
				client.gameCanvas.handleAction(0,
						message);
				return;
			}
			if (confirm == 1) {
				client.getLoadingScreen().clearLists();
				client.gameCanvas.showLoading("\u6b63\u5728\u7372\u53d6\u904a\u6232\u5340...");
				// When setting 14 parses to 3, a plain notice replaces the two-button dialog.
				if (3 == Integer.parseInt(client
						.getSetting(14))) {
					client.getLoadingScreen().detailText = null;
					client.gameCanvas.addScrollMessage(null);
					client.gameCanvas.enqueueNotice(null,
							message);
					return;
				}
				client.gameCanvas
						.enqueueDialog(
								null,
								message,
								7,
								"\u78ba\u5b9a",
								0,
								"\u53d6\u6d88",
								1);
			}
		} else if (style[0] == 6 && style[1] == 1 && style[2] == 6) {
			if (confirm == 1) {
				// In phase 2 the dialog is skipped. onSpeedTimeout runs in both paths.
				if (client.getProfile().phase == 2) {
					client.getProfile().onSpeedTimeout();
					return;
				}
				client.gameCanvas.enqueueDialog(null,
						message,
						10,
						"\u78ba\u5b9a",
						0,
						null,
						-1);

				client.getProfile().onSpeedTimeout();
			}
		} else if (style[0] == 6 && style[1] == 1 && style[2] == 8) {
			if (confirm == 1) {
				client.gameCanvas
						.addScrollMessage(message);
			}
		} else if (style[0] == 6 && style[1] == 1 && style[2] == 9) {
			if (client.busy) {
				return;
			}
			if (confirm == 1) {
				client.getProfile().showServerRejected();
			} else if (confirm == 0) {
				client.setResumeScreen(client.getConfirmScreen());
			}
		} else if (style[0] == 6 && style[1] == 1 && style[2] == 12) {
			if (confirm != 0) {
				client.getFriendScreen().setStatusText(message);
			}
		} else if (style[0] == 1 && style[1] == 1 && style[2] == 4) {
			client.gameCanvas.closeDialog();
			client.gameCanvas.enqueueNotice("\u500b\u4eba\u8a2d\u7f6e",
					message);
			// The follow-up screen update runs only on success while the display shows a Canvas.
			// The current window type picks the rank screen or the option screen.
			if (confirm == 0 && client.display.getCurrent() instanceof Canvas) {
				if (client.gameCanvas.currentWindow instanceof PetScreen) {
					client.getRankScreen().onSaveSuccess();
				} else if (client.gameCanvas.currentWindow instanceof ProfileSettingsScreen) {
					client.getOptionScreen().updateLayout();
				}
			}
		} else if (style[0] == 0 && style[1] == 0 && style[2] == 0) {
			try {
				client.onConnectionLost(0, message);
			} catch (Exception e) {
				client.onConnectionLost(0, message);
			}
		} else if (style[0] == 6 && style[1] == 1 && style[2] == 11) {
			if (confirm == 1) {
				client.gameCanvas
						.setWindow(client.getConfirmScreen());
				client.gameCanvas.enqueueNotice(null,
						message);

				client.refreshSession();
			} else if (confirm == 2) {
				client.gameCanvas
						.setWindow(client.getConfirmScreen());
				client.gameCanvas.handleAction(0,
						message);

				client.refreshSession();
			}
		} else if (style[0] == 0 && style[1] == 0 && style[2] == 127) {
			// The triple 0,0,127 stores the confirm code as recordVersion and the message as
			// serverAddress, then calls saveAccount with null.
			client.recordVersion = confirm;
			client.serverAddress = message;
			client.saveAccount((String[]) null);
		} else if (style[0] == 4 && style[1] == 1 && style[2] == 4 && confirm == 1) {
			client.gameCanvas
					.setWindow(client.gameCanvas.currentWindow);
			client.gameCanvas.enqueueNotice(null,
					message);
		}
	}

	/**
	 * Each row's text is built from userNames2, tid and ps, and the other arrays pass straight to
	 * the loading screen.
	 */
	public final void updateBattleList(int count1, long[] userId, String[] userNames2, int[] userLevel, String[] ps, int[] tid, int[] rs, int[] tc,
								  int[] state, int[] np) {

		if (client.busy)
			return;
		// Zero or fewer rows switch to the confirm screen with an error notice.
		if (count1 <= 0) {
			client.gameCanvas
					.setWindow(client.getConfirmScreen());
			client.gameCanvas.enqueueNotice(null,
					"\u901f\u914d\u7372\u53d6\u904a\u6232\u5340\u5931\u6557\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\uff01");
			return;
		}
		String[] text = new String[count1];
		for (int i = 0; i < count1; i++) {
			text[i] = userNames2[i] + '\n' + "\u4eba\u6578\uff1a" + tid[i] + '\n' + ps[i];
		}

		// When needsRefresh is set, one list is not applied, and the flag is cleared in every case
		// that reaches here.
		if (!client.needsRefresh) {
			client.getLoadingScreen().setBattleList(text, userId, userLevel, rs, tc, state, np);
			client.gameCanvas.setWindow(client
					.getLoadingScreen());
		}
		client.needsRefresh = false;
	}

	/**
	 * Loads the four ranking columns into the progress screen unless the client is busy. total is
	 * not used.
	 */
	public final void updateRankings(int total, int[] win, int[] lose, int[] deltas, int[] maxdelta) {
		if (client.busy) {
			return;
		}
		client.getProgressScreen().loadData(win, lose, deltas, maxdelta);
	}

	/**
	 * Passes the inbox columns on without a busy check, unlike the neighbouring helpers.
	 */
	public final void onInboxLoaded(int count, long[] ids, long[] peerIds, int[] flags, int[] statuses, int[] types, int[] levels, String[] times, String[] sources, String[] senders) {
		client.getProgressScreen().onInboxLoaded(count, ids, peerIds, flags, statuses, types, levels, times, sources, senders);
	}

	/**
	 * Passes the record columns to the progress screen unless the client is busy.
	 */
	public final void updateRecords(int count2, long[] userId, int[] userLevel, long[] userHighLV, String[] needCofum, String[] unreadMsgs) {
		if (client.busy) {
			return;
		}
		client.getProgressScreen().onSystemLoaded(count2, userId, userLevel, userHighLV, needCofum, unreadMsgs);
	}

	/**
	 * Shows the tip on the progress screen unless the client is busy.
	 */
	public final void showTip(String message, int level) {
		if (client.busy) {
			return;
		}
		client.getProgressScreen().onMessageSelected(message, level);
	}

	/**
	 * The first argument is the user name from message 0x0004020c. The top-right button always
	 * shows, and the top-left button shows only when the flag is 1.
	 */
	public final void showNewMessage(String date, int isOnline) {
		client.gameCanvas.topRightButton.setVisible(true);
		if (isOnline == 1)
			client.gameCanvas.topLeftButton.setVisible(true);

		String text = UiUtils.stripMetaTag(date);
		client.gameCanvas.addScrollMessage("\u65b0\u6d88\u606f\uff1a" + (text == null ? "" : text));
	}

	public final void onPhoneBound(long itemId, String role, int precent, int i2) {

		// The id, role, percent and i2 values become settings 0, 2, 3 and 28, so the dialog below
		// already reads the new id from setting 0.
		client.setSetting(0, itemId + "");
		client.setSetting(2, role);
		client.setSetting(3, precent + "");
		client.setSetting(28, i2 + "");

		StringBuffer buf = new StringBuffer();

		String phone = client.getSetting(48);
		// A leading "852" or "853" is removed. For example, "85291234567" is shown as "91234567".
		if (phone != null)
			if (phone.startsWith("852") || phone.startsWith("853")) {
				phone = phone.substring(3, phone.length());
			}
		buf.append("\u624b\u6a5f\u865f\u78bc: ").append(phone).append("\n");
		buf.append("\u86d9\u865f: ").append(client.getSetting(0)).append("\n");
		client.gameCanvas.closeDialog();
		client.gameCanvas.enqueueDialog(null, buf.toString(),
				10, "\u78ba\u5b9a", 0, null, -1);
		PromptScreen.state = 3;
		client.gameCanvas.setWindow(client.getGameMenu());
		// Setting 50 receives the phone from setting 48 unchanged. The prefix is removed only for
		// display.
		client.setSetting(50, client.getSetting(48));
		client.gameCanvas.windowEnabled = true;
		// The saved account takes settings 0, 1 and 8, read after setting 0 has been updated
		// above.
		String[] account = new String[3];
		account[0] = client.getSetting(0);
		account[1] = client.getSetting(1);
		account[2] = client.getSetting(8);
		client.sendItemTrade(itemId, 0, 0);
		client.saveAccount(account);
		// waitingReply is set before requestRelogin. requestRelogin sets skipNext and sends a
		// heartbeat.
		client.waitingReply = true;
		requestRelogin();
	}

	/**
	 * Sets skipNext before the heartbeat, so the next ranking message only refreshes the two top
	 * buttons.
	 */
	public final void requestRelogin() {
		skipNext = true;
		client.sendHeartbeat();
	}

	public final void updateProfile(long userId, int iconId, String camp, long sop, String signature, String charName,
			int rank, int dex, long vit, long agi, long men, long inte, long luk, long op, String params1, long sp,
			String params2, long hp, String introStr, int str, int battleFlag, long exp, int curSp, int maxSp,
			int petStr, int petDex, int copyBonus, int retrieve, int headFlag, String title, String headText) {
		// Settings are written only when the id matches setting 0. The parameters map to settings
		// as named, for example men goes to 21, inte to 22 and str to 28.
		if ((userId + "").equals(client.getSetting(0))) {

			client.setSetting(0, userId + "");
			client.setSetting(2, charName);
			client.setSetting(3, rank + "");
			client.setSetting(15, dex + "");
			client.setSetting(4, iconId + "");
			client.setSetting(29, camp);
			client.setSetting(32, op + "");
			client.setSetting(5, luk + "");
			client.setSetting(6, hp + "");
			client.setSetting(7, sp + "");
			client.setSetting(21, men + "");
			client.setSetting(22, inte + "");
			client.setSetting(20, sop + "");
			client.setSetting(23, vit + "");
			client.setSetting(24, agi + "");
			client.setSetting(28, str + "");
			client.setSetting(17, battleFlag + "");
			client.setSetting(47, exp + "");
			client.setSetting(39, signature);
			client.setSetting(40, curSp + "");
			client.setSetting(41, maxSp + "");
			client.setSetting(42, params2);
			client.setSetting(43, introStr);
			// Icon ids above 11 are loaded from the record store when present, and otherwise
			// passed to markSeen.
			if (client.ready && iconId > 11) {
				byte[] getimg;
				if ((getimg = UiUtils.loadRecord(iconId + "")) != null) {
					client.putImage(iconId + "", Image.createImage(getimg, 0,
							getimg.length));
				} else {
					client.markSeen(iconId);
				}
			}
			// While ready is set, the update queues a one-time two-button dialog, and ready is
			// then cleared.
			if (client.ready) {
				client.gameCanvas.enqueueDialog(null,
						"\u5175\u99ac\u672a\u52d5\uff0c\u7ce7\u8349\u5148\u884c\u3002\u8981\u60f3\u73a9\u5f97\u723d\uff0c\u86d9\u5e63\u4e0d\u53ef\u5c11\uff01\u5de6\u9375\u5145\u503c\uff0c\u53f3\u9375\u53d6\u6d88\uff0c\u63090\u9375\u53ef\u96a8\u6642\u986f\u793a\u51fa\u83dc\u55ae\u3002",
						15, "\u78ba\u5b9a", 0, "\u53d6\u6d88", 1);
			}
			client.ready = false;
		}

		// The rank screen gets the profile whenever client.waiting is set, whether or not the id
		// matched.
		if (client.waiting)
			client.getRankScreen().onPetLoaded(userId, iconId, camp, sop, charName, rank, dex, vit, agi, men, inte,
					luk, params1, sp, params2, introStr, petDex, str, copyBonus, retrieve, headFlag, title,
					headText);
	}

	public final void updatePhotos(int photoMode, int count, String[] names, byte[][] data, int[] sizes, int coverFlag) {
		// Mode 1 passes the first photo to the rank screen, or null and null when count is 0.
		if (photoMode == 1) {
			if (count == 0) {
				client.getRankScreen().onPetImageDownloaded(null, null);
				return;
			}
			client.getRankScreen().onPetImageDownloaded(names[0], data[0]);
			return;
		}
		if (photoMode == 2) {
			// A single photo whose name maps to "" in imageCache is loaded into the cache instead
			// of being shown.
			if (count == 1 && "".equals(client.imageCache.get(names[0]))) {
				client.loadImage(names[0], data[0]);
				return;
			}
			boolean isCover = coverFlag == 1;
			// Otherwise the photos go to the shop only when a MenuPanel is the current window on a
			// Canvas display. Modes other than 1 and 2 do nothing.
			if (client.display.getCurrent() instanceof Canvas
					&& client.gameCanvas.currentWindow instanceof MenuPanel) {
				((MenuPanel) client.gameCanvas.currentWindow).addShopImages(count, names, data, sizes, isCover);
			}
		}
	}

	public final void onNewItem(long behavor, long temp2, long id, int achieveId, long score, String text, int type,
			int monsperExcept, long itemId, String itemName, int monsValue, int arg1st, int arg2nd, int drop1,
			int drop1Rate, int drop2) {
		if (client.busy) {
			return;
		}
		// Setting 14 must parse as an int. Only value 0 passes the item to the friend screen and
		// opens that screen.
		String way = client.getSetting(14);
		int ty = Integer.parseInt(way);

		switch (ty) {
			case 0:
				client.getFriendScreen().showItem(behavor, temp2, id, achieveId, score, type, monsperExcept, arg2nd, drop1, drop2);
				client.gameCanvas.setWindow(client.getFriendScreen());
				break;
			default:
				break;
		}
	}

	public final void onResultList(int kind, int count, long[] playerIds, String[] playerNames, long[] achieveId, String[] text, int[] type, int[] monsperExcept,
							  int[] itemId, int[] itemName, long[] monsValue, long[] arg1st, String[] arg2nd, int[] drop1) {
		if (client.busy) {
			return;
		}

		// Kind 1 is ignored. Kinds 2, 3, 4, 14 and 15 pass the list to the friend screen and open
		// it, and other kinds do nothing.
		switch (kind) {
			case 1:
				return;
			case 2:
			case 3:
			case 4:
			case 14:
			case 15:
				client.getFriendScreen().showList(kind, count, playerIds, playerNames, type, monsperExcept, itemId, itemName, arg2nd, drop1);
				client.gameCanvas.setWindow(client.getFriendScreen());
				break;
			default:
				break;
		}
	}

	// builds the standard Base64 alphabet and its reverse lookup; '=' maps to -2
	private static void initBase64Tables() {
		for (int i = 0; i <= 25; i++) {
			encodeTable[i] = (char) ('A' + i);
		}
		for (int i = 0; i <= 25; i++) {
			encodeTable[i + 26] = (char) ('a' + i);
		}
		for (int i = 0; i <= 9; i++) {
			encodeTable[i + 52] = (char) ('0' + i);
		}
		encodeTable[62] = '+';
		encodeTable[63] = '/';
		for (int i = 0; i < 256; ++i) {
			decodeTable[i] = -1;
		}
		for (int i = 0; i < 64; ++i) {
			// Reverse mapping, for example 'A' to 0, 'a' to 26 and '0' to 52. Running it again
			// rebuilds the same tables, so repeated calls are harmless.
			decodeTable[encodeTable[i]] = i;
		}
		decodeTable['='] = -2;
	}

	// decodes Base64 in place, skipping characters outside the alphabet
	private static byte[] base64Decode(byte[] data) {
		int pos = 0;
		int ioBuf = 0;
		int oIndex = 0;
		int dataLen = data.length;
		int padding = 0;

		for (int bIndex = 0; bIndex < dataLen; bIndex++) {
			char ch = (char) data[bIndex];
			// A negative byte becomes a char above 0xff and is treated as outside the alphabet, so
			// decodeTable is never indexed past 255.
			int tempint = (ch <= '\u00ff') ? decodeTable[ch] : -1;
			switch (tempint) {
				case -1:
					break;
				case -2:
					// Padding adds zero bits and is counted, then falls through to the shared
					// packing step below.
					tempint = 0;
					padding++;
				default:
					// Four 6-bit values pack into 24 bits. For example, 19, 22, 5 and 46 give
					// 0x4D616E, which is written as the bytes 0x4D, 0x61 and 0x6E.
					switch (pos) {
						case 0:
							ioBuf = tempint;
							pos = 1;
							break;
						case 1:
							ioBuf = (ioBuf << 6) | tempint;
							pos = 2;
							break;
						case 2:
							ioBuf = (ioBuf << 6) | tempint;
							pos = 3;
							break;
						case 3:
							ioBuf = (ioBuf << 6) | tempint;
							// Writing in place works because every four input bytes produce three
							// output bytes, so the output position stays behind the read position.
							data[oIndex + 2] = (byte) ioBuf;
							ioBuf >>>= 8;
							data[oIndex + 1] = (byte) ioBuf;
							ioBuf >>>= 8;
							data[oIndex] = (byte) ioBuf;
							oIndex += 3;
							pos = 0;
							break;
						default:
							break;
					}
					break;
			}
		}
		// Leftover characters that do not complete a group of four raise this exception instead of
		// being dropped.
		if (pos != 0) {
			throw new ArrayIndexOutOfBoundsException("Input to decode not an even multiple of 4 characters; pad with =.");
		}
		// Trailing padding is removed from the length. For example, "QQ==" packs one group of
		// three bytes with 2 padding, leaving 1 byte.
		int b = oIndex - padding;
		// A new array is made only when the decoded length differs from the input length.
		// Otherwise the input array itself is returned.
		if (data.length != b) {
			byte[] b2 = new byte[b];
			System.arraycopy(data, 0, b2, 0, b);
			data = b2;
		}

		return data;
	}
}
