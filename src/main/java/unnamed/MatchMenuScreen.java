/*
 * Drives a menu-based match betting screen. The user walks a main menu, a help menu, match lists
 * and per-match pages, and each choice sends a request through `listener.sendFields`. The static
 * `load*` and `show*` methods parse replies of '}'-separated byte fields and either refill this
 * panel's list or open a `BrowserPage` built from page markup. They reach the live panel through
 * the static `instance`, so one must be built first. The list data in `itemIds`/`itemNames` is
 * static and shared, and `onResult` decides what a selection means by comparing the panel title
 * `text` with the menu labels.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class MatchMenuScreen extends MenuPanel {

    /**
     * Main menu entries; `onResult` matches the selected entry against the first three labels to
     * pick which request to send.
     */
    private static final String[] matchMenuItems = {
        "當前焦點賽事", "當前賽事一覽", "我的競猜明細", ""
    };

    private static final String[] helpMenuItems = {
        "怎麼進行投注?", "每注是什麼意思?", "", "所贏蛙幣如何計算?", ""
    };

    /**
     * Header texts picked by cursor index in the help branch of `onResult`; any index outside 0..4
     * is ignored there.
     */
    private static final String[] betOptionLabels = {
        "",
        "",
        "",
        "",
        ""
    };

    /**
     * Passed as the frame image to every `setSingleItemsWithFrame` call.
     */
    private Image backgroundImage;
    private Image headerImage2;
    /**
     * Last constructed panel, which the static loaders draw into; `clearStyledText` nulls it,
     * after which any loader call throws NullPointerException.
     */
    private static MatchMenuScreen instance;

    /**
     * Ids parallel to `itemNames`; `onResult` uses the cursor index into this array to pick the id
     * sent in the next request.
     */
    private static int[] itemIds;
    private static String[] itemNames;
    /**
     * Snapshot of the match overview list, its ids and its title, taken before drilling into one
     * match so the back action can rebuild the list.
     */
    private String[] savedNames;
    private int[] savedIds;
    private String savedMode;

    /**
     * `instance` and `sink` are set before the first menu is drawn so that replies arriving later
     * find this panel.
     */
    public MatchMenuScreen(GameClient client, GameCanvas2 canvas, String title) {
        super(client, canvas, title);
        instance = this;
        sink = this;
        showMainMenu();
        updateButtons();
    }

    /**
     * Only drops the static reference; the shared `itemIds`/`itemNames` arrays keep their
     * contents.
     */
    public final void clearStyledText() {
        instance = null;
    }

    /**
     * With items shown, the left button gets a label and command 0; with none, the left button is
     * removed (null label, command -1). The right button is always "back" with command 2.
     */
    private void updateButtons() {
        MatchMenuScreen panel = this;
        String label;
        int command;
        if (hasItems) {
            label = "";
            command = 0;
        } else {
            label = null;
            command = -1;
        }
        panel.setButtons(label, command, "back", 2);
    }

    /**
     * `restoreCursor(0)` puts back the position saved by `saveCursor(0)` when a main menu entry
     * was chosen.
     */
    private void showMainMenu() {
        setText("");
        setImage(headerImage2);
        setSingleItemsWithFrame(backgroundImage, 2, 1, 0, matchMenuItems);
        restoreCursor(0);
    }

    /**
     * Help uses cursor slot 1, which the help-entry branch of `onResult` saves before showing an
     * answer.
     */
    private void showHelpItems() {
        setText("");
        setImage(headerImage2);
        setSingleItemsWithFrame(backgroundImage, 2, 1, 0, helpMenuItems);
        restoreCursor(1);
    }

    /**
     * Routes on the current title: each loader sets the title to the chosen menu label, so a
     * list's selections land in that label's branch. Within a branch, an action other than the one
     * compared against goes back one level.
     */
    public final void onResult(String action) {
        if ("".equals(text)) {
            if (!"".equals(action)) {
                display.setWindow(listener.getConfirmScreen());
                return;
            }
            // Saves the main menu position before the request replaces the list, so `showMainMenu`
            // can restore it later.
            saveCursor(0);
            String title = getSelectedItem();
            if ("當前焦點賽事".equals(title)) {
                requestMatchDetail(0);
            } else if ("當前賽事一覽".equals(title)) {
                requestMatchList();
            } else if ("我的競猜明細".equals(title)) {
                requestMyBets();
            } else if ("".equals(title)) {
                showHelpItems();
            }

        } else if ("當前焦點賽事".equals(text)) {
            if (!"".equals(action)) {
                showMainMenu();
                return;
            }
            // Bounds check guards against a cursor past a list that `partCount` shortened or an
            // empty list.
            int cursorSel = selectedIndex;
            if (cursorSel >= 0 && cursorSel < itemIds.length) {
                requestBetDetail(itemIds[cursorSel]);
                return;
            }

        } else if ("我的競猜明細".equals(text)) {
            if (!"".equals(action)) {
                showMainMenu();
                return;
            }
            int cursorSel = selectedIndex;
            if (cursorSel >= 0 && cursorSel < itemIds.length) {
                requestOddsDetail(itemIds[cursorSel]);
                return;
            }

        } else if ("當前賽事一覽".equals(text)) {
            if (!"".equals(action)) {
                showMainMenu();
                return;
            }
            int cursorSel = selectedIndex;
            if (cursorSel >= 0 && cursorSel < itemIds.length) {
                // The overview list is stashed before `requestMatchDetail`, because the next list
                // load overwrites the static arrays and the title.
                savedNames = itemNames;
                savedIds = itemIds;
                savedMode = text;
                // Slot 2 is restored only by the saved-mode branch below, after the stashed list
                // is rebuilt.
                saveCursor(2);
                requestMatchDetail(itemIds[cursorSel]);
                return;
            }

        } else if ("".equals(text)) {
            if (!"".equals(action)) {
                if (hasItems) {
                    showMainMenu();
                } else {
                    showHelpItems();
                    updateButtons();
                }
                return;
            }
            int cursorSel = selectedIndex;
            if (cursorSel >= 0 && cursorSel < betOptionLabels.length) {
                saveCursor(1);
                setHeaderText(betOptionLabels[cursorSel]);
                setImage(headerImage2);
                updateButtons();
                return;
            }

        } else if ("當前賽事一覽".equals(savedMode)) {
            if ("".equals(action)) {
                int cursorSel = selectedIndex;
                if (cursorSel >= 0 && cursorSel < itemIds.length) {
                    requestBetDetail(itemIds[cursorSel]);
                    return;
                }
            } else {
                // The arrays, title and items are rebuilt before the cursor is restored, so
                // `restoreCursor(2)` indexes into the restored list; the saved fields are then
                // cleared so a later back action cannot restore stale data.
                itemNames = savedNames;
                itemIds = savedIds;
                text = savedMode;
                setText(savedMode);
                setImage(headerImage2);
                setSingleItemsWithFrame(backgroundImage, 2, 1, 0, itemNames);
                display.setWindow(display.currentWindow);
                savedNames = null;
                savedIds = null;
                savedMode = null;
                restoreCursor(2);
            }
        }
    }

    /**
     * Queues an urgent display message, then sends the id followed by the int fields 1 and 50.
     */
    private void requestMatchDetail(int betTypeId) {
        display.enqueueUrgent("", "");
        listener.sendFields(
                new byte[]{},
                new byte[][]{
                    UiUtils.intToBytes(betTypeId),
                    UiUtils.intToBytes(1),
                    UiUtils.intToBytes(50)
                }
        );
    }

    /**
     * Fields are read in order: two ints skipped, the declared count, then three '}'-separated
     * lists of ids, names and flags. A flag of 1 colours the row 0xFF0000, and anything else gives
     * 0.
     */
    public static void loadCurrentFocus(byte[][] data) {
        int field = 0;

        UiUtils.parseIntBytes(data[field++]);

        UiUtils.parseIntBytes(data[field++]);

        int count = UiUtils.parseIntBytes(data[field++]); // item count
        byte[][] idParts = UiUtils.splitBytes(data[field++], (byte) '}');
        byte[][] nameParts = UiUtils.splitBytes(data[field++], (byte) '}');
        byte[][] colorFlags = UiUtils.splitBytes(data[field++], (byte) '}');
        // Clamps the declared count to the shortest of the three lists, so a short or negative
        // count never indexes past an array; for example count 5 with lists of 3, 4 and 3 parts
        // gives 3.
        count = partCount(partCount(partCount(count, idParts), nameParts), colorFlags);
        itemIds = new int[count];
        itemNames = new String[count];

        for (int i = 0; i < count; i++) {
            itemIds[i] = UiUtils.parseIntBytes(idParts[i]);
        }

        for (int i = 0; i < count; i++) {
            itemNames[i] = UiUtils.unescapeString(new String(nameParts[i]));
        }

        int[] colors = new int[count];
        for (int i = 0; i < count; i++) {
            int flag = UiUtils.parseIntBytes(colorFlags[i]);
            colors[i] = (flag == 1) ? 16711680 : 0;
        }

        // The title becomes the menu entry that was selected, which is how `onResult` later knows
        // which list is on screen.
        instance.setText(instance.getSelectedItem());
        instance.setImage(instance.headerImage2);
        instance.setSingleItemsWithFrame(instance.backgroundImage, 2, 1, 0, itemNames);
        BaseScreen win = instance.display.currentWindow;
        // Colours are only attached when the current window is a `MenuPanel`; otherwise the list
        // shows without them.
        if (win instanceof MenuPanel) {
            ((MenuPanel) win).itemColors = colors;
        }
        instance.display.setWindow(win);
    }

    private void requestMatchList() {
        display.enqueueUrgent("", "");
        listener.sendFields(new byte[]{},
                new byte[][]{
                    UiUtils.intToBytes(1),
                    UiUtils.intToBytes(50)
                });
    }

    /**
     * After one skipped int and the count, reads ids, names and a number per row; each row reads
     * as the name with the number in brackets, e.g. name "A" and value 3 give "A(3)".
     */
    public static void loadOddsPage(byte[][] data) {
        int field = 0;

        UiUtils.parseIntBytes(data[field++]);

        int count = UiUtils.parseIntBytes(data[field++]); // item count
        byte[][] idParts = UiUtils.splitBytes(data[field++], (byte) '}');
        byte[][] namePartsA = UiUtils.splitBytes(data[field++], (byte) '}');
        byte[][] namePartsB = UiUtils.splitBytes(data[field++], (byte) '}');
        count = partCount(partCount(partCount(count, idParts), namePartsA), namePartsB);
        itemIds = new int[count];
        itemNames = new String[count];

        for (int i = 0; i < count; i++) {
            itemIds[i] = UiUtils.parseIntBytes(idParts[i]);
        }

        for (int i = 0; i < count; i++) {
            String name = UiUtils.unescapeString(new String(namePartsA[i]));
            int value = UiUtils.parseIntBytes(namePartsB[i]);
            itemNames[i] = name + "(" + value + ")";
        }

        instance.setText(instance.getSelectedItem());
        instance.setImage(instance.headerImage2);
        instance.setSingleItemsWithFrame(instance.backgroundImage, 2, 1, 0, itemNames);
        instance.display.setWindow(instance.display.currentWindow);
    }

    private void requestMyBets() {
        display.enqueueUrgent("", "");
        listener.sendFields(new byte[]{}, new byte[][]{
            UiUtils.intToBytes(1),
            UiUtils.intToBytes(50)
        });
    }

    /**
     * Same layout as `loadOddsPage` without the third list: count, ids, names, clamped by
     * `partCount`.
     */
    public static void loadBetChoices(byte[][] data) {
        int field = 0;

        UiUtils.parseIntBytes(data[field++]);

        int count = UiUtils.parseIntBytes(data[field++]); // item count
        byte[][] idParts = UiUtils.splitBytes(data[field++], (byte) '}');
        byte[][] nameParts = UiUtils.splitBytes(data[field++], (byte) '}');
        count = partCount(partCount(count, idParts), nameParts);
        itemIds = new int[count];
        itemNames = new String[count];

        for (int i = 0; i < count; i++) {
            itemIds[i] = UiUtils.parseIntBytes(idParts[i]);
        }

        for (int i = 0; i < count; i++) {
            itemNames[i] = UiUtils.unescapeString(new String(nameParts[i]));
        }

        instance.setText(instance.getSelectedItem());
        instance.setImage(instance.headerImage2);
        instance.setSingleItemsWithFrame(instance.backgroundImage, 2, 1, 0, itemNames);
        instance.display.setWindow(instance.display.currentWindow);
    }

    /**
     * Sends a single int field holding the id taken from the selected row.
     */
    private void requestOddsDetail(int eventCode) {
        display.enqueueUrgent("", "");
        listener.sendFields(new byte[]{},
                new byte[][]{
                    UiUtils.intToBytes(eventCode)
                });
    }

    /**
     * Reads one skipped int, two names, a result type, extra info, a long total, an int rate and
     * three parallel '}' lists (labels, stakes, payouts), then builds result page markup and shows
     * it in a `BrowserPage` opened over the current window.
     */
    public static void showResultPage(byte[][] data) {
        int field = 0;

        UiUtils.parseIntBytes(data[field++]);

        String awayName = UiUtils.unescapeString(new String(data[field++]));
        String homeName = UiUtils.unescapeString(new String(data[field++]));

        int resultType = UiUtils.parseIntBytes(data[field++]);
        String resultLabel = "";
        // Types 3 and 4 share a label; any type outside 1..5 keeps the initial label.
        switch (resultType) {
            case 1:
                resultLabel = "";
                break;
            case 2:
                resultLabel = "";
                break;
            case 3:
            case 4:
                resultLabel = "";
                break;
            case 5:
                resultLabel = "";
                break;
        }

        String winnerInfo = UiUtils.unescapeString(new String(data[field++]));
        long totalBetAmount = UiUtils.parseLongBytes(data[field++]);
        int oddsRate = UiUtils.parseIntBytes(data[field++]);
        int optionCount = UiUtils.parseIntBytes(data[field++]);

        byte[][] labelParts = UiUtils.splitBytes(data[field++], (byte) '}');
        byte[][] stakeParts = UiUtils.splitBytes(data[field++], (byte) '}');
        byte[][] odds = UiUtils.splitBytes(data[field++], (byte) '}');
        optionCount = partCount(partCount(partCount(optionCount, labelParts), stakeParts), odds);

        String[] optionLabels = new String[optionCount];
        int[] stakeAmounts = new int[optionCount];
        int[] payoutAmounts = new int[optionCount];

        for (int i = 0; i < optionCount; i++) {
            optionLabels[i] = UiUtils.unescapeString(new String(labelParts[i]));
        }

        for (int i = 0; i < optionCount; i++) {
            stakeAmounts[i] = UiUtils.parseIntBytes(stakeParts[i]);
        }
        int winningsTotal = 0;
        for (int i = 0; i < optionCount; i++) {
            payoutAmounts[i] = UiUtils.parseIntBytes(odds[i]);
            // Net result sums payout minus stake times rate; e.g. stake 2, rate 50 and payout 150
            // add 150 - 100 = 50, and a negative total means a net loss.
            winningsTotal += payoutAmounts[i] - stakeAmounts[i] * oddsRate;
        }

        StringBuffer optionsTable = new StringBuffer();
        for (int i = 0; i < optionCount; i++) {
            optionsTable.append("\n    ");
            optionsTable.append(optionLabels[i]);
            optionsTable.append("  " + stakeAmounts[i] + "");
        }

        StringBuffer page = new StringBuffer();
        page.append("<page><SET leftcmd=null rightcmd=QuitIE></SET> \u6bd4\u8cfd\u76e4\u53e3:\n    ");
        page.append(awayName);
        page.append(":\n    ");
        page.append(resultLabel);
        page.append(":\n    ");
        page.append(homeName);
        page.append(":");
        if (winnerInfo != null && winnerInfo.length() != 0) {
            page.append("\n    ");
            page.append(winnerInfo);
        }
        page.append(":\n    ");
        page.append(totalBetAmount);
        page.append(":");
        page.append(optionsTable.toString());
        page.append(":");
        // The net line appears only when extra info is present and the result type is 4; the sign
        // picks the prefix and the amount is printed as an absolute value.
        if (winnerInfo != null && winnerInfo.length() != 0 && resultType == 4) {
            page.append("\n    ");
            page.append(winningsTotal >= 0 ? ("") : (""));
            page.append(winningsTotal >= 0 ? winningsTotal : -winningsTotal);
            page.append("");
        }
        page.append("</page>");

        String output = page.toString();
        BrowserPage browser = new BrowserPage(instance.listener, instance.display.currentWindow);
        browser.showPage(output);
        instance.display.setWindow(browser);
    }

    private void requestBetDetail(int betGroupId) {
        display.enqueueUrgent("", "");
        listener.sendFields(new byte[]{},
                new byte[][]{
                    UiUtils.intToBytes(betGroupId)
                });
    }

    /**
     * Parses match id, two names, the user's bet-group limit, a balance, one skipped int and a
     * stop time. It then reads the bet groups (ids, labels, rates) and the groups the user already
     * bet on (ids, limits), and builds one browser document holding the main page plus a confirm
     * and an input page per group.
     */
    public static void showConfirmPage(byte[][] data) {
        int field = 0;
        int matchId = UiUtils.parseIntBytes(data[field++]);
        String awayName = UiUtils.unescapeString(new String(data[field++]));
        String homeName = UiUtils.unescapeString(new String(data[field++]));
        int maxUserBets = UiUtils.parseIntBytes(data[field++]);
        long balanceAmount = UiUtils.parseLongBytes(data[field++]);
        UiUtils.parseIntBytes(data[field++]);
        String stopTimeStr = UiUtils.unescapeString(new String(data[field++]));

        int groupCount = UiUtils.parseIntBytes(data[field++]);
        byte[][] mainIdParts = UiUtils.splitBytes(data[field++], (byte) '}');
        byte[][] labelParts = UiUtils.splitBytes(data[field++], (byte) '}');
        byte[][] rateParts = UiUtils.splitBytes(data[field++], (byte) '}');
        groupCount = partCount(partCount(partCount(groupCount, mainIdParts), labelParts), rateParts);

        int[] mainIds = new int[groupCount];
        for (int i = 0; i < groupCount; i++) {
            mainIds[i] = UiUtils.parseIntBytes(mainIdParts[i]);
        }

        String[] groupLabels = new String[groupCount];
        for (int i = 0; i < groupCount; i++) {
            groupLabels[i] = UiUtils.unescapeString(new String(labelParts[i]));
        }

        int[] rates = new int[groupCount];
        for (int i = 0; i < groupCount; i++) {
            rates[i] = UiUtils.parseIntBytes(rateParts[i]);
        }

        int userBetCount = UiUtils.parseIntBytes(data[field++]);
        byte[][] userBetParts = UiUtils.splitBytes(data[field++], (byte) '}');
        byte[][] limitParts = UiUtils.splitBytes(data[field++], (byte) '}');
        userBetCount = partCount(partCount(userBetCount, userBetParts), limitParts);

        int[] userBetIds = new int[userBetCount];
        for (int i = 0; i < userBetCount; i++) {
            userBetIds[i] = UiUtils.parseIntBytes(userBetParts[i]);
        }

        int[] betLimits = new int[userBetCount];
        for (int i = 0; i < userBetCount; i++) {
            betLimits[i] = UiUtils.parseIntBytes(limitParts[i]);
        }

        int availableToBet = UiUtils.parseIntBytes(data[field++]);

        // Without `availableToBet == 1` every entry stays false and no group buttons are written.
        // With it, a group is enabled while the user is under the limit or already bet on it; for
        // example limit 2 with 2 bets enables only those 2 groups.
        boolean[] enable = new boolean[groupCount];
        if (availableToBet == 1) {
            for (int i = 0; i < groupCount; i++) {
                boolean matched = false;
                for (int j = 0; j < userBetIds.length; j++) {
                    if (userBetIds[j] == mainIds[i]) {
                        matched = true;
                        break;
                    }
                }
                enable[i] = (userBetCount < maxUserBets) || matched;
            }
        }

        // Suffix depends on whether the user already bet on the group, and is reused in the button
        // text and on its input page.
        String[] suffix = new String[groupCount];
        for (int i = 0; i < groupCount; i++) {
            boolean matched = false;
            for (int j = 0; j < userBetIds.length; j++) {
                if (userBetIds[j] == mainIds[i]) {
                    matched = true;
                    break;
                }
            }
            suffix[i] = (matched ? ("") : (""));
        }

        // Throws NumberFormatException if setting 21 is not a plain integer; e.g. 1230 gives 24 as
        // the input maximum.
        int totalBalance = Integer.parseInt(instance.listener.getSetting(21));
        // each bet costs 50, so this is the largest number of bets the balance allows
        int digits = totalBalance / 50;
        // Rates are padded to equal width so the bracketed values line up in the proportional
        // canvas font.
        String[] displayLabels = formatLabels(rates, GameCanvas2.getFont());
        StringBuffer groupItems = new StringBuffer();
        for (int i = 0; i < groupCount; i++) {
            groupItems.append("\n    ");
            groupItems.append(groupLabels[i]);
            groupItems.append("\n    ");
            groupItems.append("[ ");
            groupItems.append(displayLabels[i]);
            groupItems.append("");
            groupItems.append(" ]  ");
            // Each enabled button switches to the matching `inputPage<i>` section appended after
            // `</page>`.
            groupItems.append(availableToBet == 1
                    ? ("<item"
                    + i + " type=BUTTON enable="
                    + enable[i]
                    + " action=SETPAGE <PARA0>inputPage" + i
                    + "</PARA0>>"
                    + suffix[i]
                    + "</item" + i + ">")
                    : (""));
        }

        StringBuffer page = new StringBuffer();
        page.append("<page>");
        page.append(awayName);
        page.append("");
        page.append(":  ");
        page.append(balanceAmount);
        page.append("");
        page.append(":");
        page.append(groupItems.toString());
        page.append("");
        page.append("<item3 type=BUTTON  action=SENDMSG <PARA0>0x780106</PARA0> <PARA1>");
        page.append(matchId);
        page.append("</PARA1> <PARA2>1</PARA2> <PARA3>30</PARA3>>");
        page.append("");
        page.append("</item3>");
        page.append("");

        page.append("下注截止時間");
        page.append(":\n  ");
        page.append(stopTimeStr);
        page.append("");
        page.append("");
        page.append(":\n  ");
        page.append(homeName == null ? ("") : homeName);
        page.append("</page>");

        String pageData = page.toString();
        StringBuffer allPage = new StringBuffer(pageData);

        // Sections `confirmPage<i>`/`inputPage<i>` follow the main page in the same string, with
        // `i` tying them to the `SETPAGE` targets in the button markup above.
        for (int i = 0; i < mainIds.length; i++) {
            StringBuffer confirm = new StringBuffer();
            confirm.append("<confirmPage" + i + ">");
            confirm.append("<SET leftcmd=QuitIE rightcmd=QuitIE></SET>");
            confirm.append("");
            confirm.append("[&item&]");
            confirm.append("");
            confirm.append(groupLabels[i]);
            confirm.append(",");
            confirm.append("");
            confirm.append("</confirmPage" + i + ">");

            StringBuffer input = new StringBuffer();
            input.append("<inputPage" + i + ">");
            input.append("你已選擇購買" + groupLabels[i] + "," + "");
            input.append(suffix[i]);
            input.append("");
            // The input is bounded 1..`digits` and sends match id, group id and the entered value,
            // then switches to that group's confirm page; a balance under 50 makes the maximum 0.
            input.append(":\n      <item type=INPUT offsetH=6 hAncer=CENTER MIN=1 MAX=" + digits + " action=SENDMSG <PARA0>0x780105</PARA0> <PARA1>" + matchId + "</PARA1> <PARA2>" + mainIds[i] + "</PARA2> <PARA3>&item&</PARA3> 1action=SETPAGE <1PARA0>confirmPage");
            input.append(i);
            input.append("</1PARA0>>####</item>");
            input.append("你當前的總額為");
            input.append(totalBalance);
            input.append("");
            input.append(",");
            input.append("");
            input.append(suffix[i]);
            input.append("");
            input.append(digits);
            input.append("");
            input.append("\n");
            input.append("");
            input.append(":");
            input.append("\n");
            input.append("");
            input.append(50);
            input.append("");
            input.append("\n");

            input.append("2: 下注後,你可以加注,但不可以改變竟猜選項");
            input.append("</inputPage" + i + ">");

            allPage.append(confirm.toString());
            allPage.append(input.toString());
        }
        String finalPage = allPage.toString();

        BrowserPage browser = new BrowserPage(instance.listener, instance.display.currentWindow);
        browser.showPage(finalPage);
        instance.display.setWindow(browser);
    }

    /**
     * Returns the count limited to 0..`parts.length`, with any negative count becoming 0.
     */
    private static int partCount(int count, byte[][] parts) {
        if (count < 0) {
            return 0;
        }
        return count < parts.length ? count : parts.length;
    }

    /**
     * Left-pads each value with spaces to at most the pixel width of the largest value; `maxValue`
     * starts at 0, so an empty or all-negative array measures against "0".
     */
    private static String[] formatLabels(int[] values, Font font) {
        String[] result = new String[values.length];
        int maxValue = 0;

        for (int i = 0; i < result.length; i++) {
            if (values[i] > maxValue) {
                maxValue = values[i];
            }
        }

        int maxWidth = font.stringWidth(maxValue + "");

        // left-pad each value with spaces up to the width of the largest one
        for (int i = 0; i < result.length; i++) {
            result[i] = ("") + values[i];
            while (true) {
                // A space is added only while the padded string still fits, so a label never grows
                // past `maxWidth`, and one already wider gets no padding.
                if (font.stringWidth(" " + result[i]) <= maxWidth) {
                    result[i] = " " + result[i];
                } else {
                    break;
                }
            }
        }

        return result;
    }
}
