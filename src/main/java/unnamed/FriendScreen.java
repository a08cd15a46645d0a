package unnamed;

/**
 * Battle list (約戰列表) and friends list (我的好友): players sent by the server (0x030102).
 * A player chosen in the battle list is asked for in detail (0x030107, shown only while setting 14 is 0);
 * a detail, or a friend, opens in the profile screen with this screen's options.
 */
public class FriendScreen extends MenuPanel {
    /**
     * Set by requestData and read by showList, which ignores its own kind argument and picks the
     * list type from this field.
     */
    public boolean inBattle;
    public int regionIndex;
    // 9 battle list shown, 1 friends list shown, 0 a player's details or a status text
    public int listKind;
    private long[] ids;
    private String[] names;
    private String[] labels;
    private long target;

    public FriendScreen(GameClient client, GameCanvas2 canvas, String title) {
        super(client, canvas, title);
        setButtons("confirm", 0, "back", 2);
    }

    // 12 battle list of regionIndex, 3 my friends
    public final void requestData(int kind) {
        // Any other kind, such as 3, gives the friends list in showList.
        inBattle = kind == 12;
        display.showLoading("");
        listener.sendUserOption(kind, regionIndex);
    }

    public final void requestNotice() {
        requestData(3);
    }

    public final void setStatusText(String msg) {
        // With ids null, the back key leaves this screen instead of rebuilding a list, and with
        // target 0 the confirm key opens no menu.
        ids = null;
        target = 0L;
        listKind = 0;
        setHeaderText(msg);
        display.setWindow(this);
    }

    public final void showList(int kind, int count, long[] playerIds, String[] playerNames, int[] a, int[] b, int[] c, int[] d, String[] playerLabels, int[] e) {
        ids = playerIds;
        names = playerNames;
        labels = playerLabels;
        target = 0L;
        listKind = inBattle ? 9 : 1;
        setTextAndFrame(inBattle ? "約戰列表" : "我的好友", 4);
        setItemsWithDetails(null, playerNames, playerLabels);
    }

    public final void showItem(long id, long v1, long v2, int v3, long v4, int v5, int v6, int v7, int v8, int v9) {
        target = id;
        listKind = 0;
        String name = "";
        // The loop does not stop at a match, so the last matching id wins. An id not in the list
        // leaves the name empty.
        for (int i = 0; ids != null && i < ids.length; i++) {
            if (ids[i] == id) {
                name = names[i];
            }
        }
        setHeaderText(name + "\n" + id + "\n" + v1 + "\n" + v2 + "\n" + v3 + "\n" + v4 + "\n" + v5 + "\n" + v6 + "\n" + v7 + "\n" + v8 + "\n" + v9);
    }

    public synchronized void onResult(String key) {
        if (key.equals(rightText)) {
            // Back from a detail rebuilds the list from the kept arrays; only inBattle decides
            // which list type it becomes.
            if (listKind == 0 && ids != null) {
                showList(0, ids.length, ids, names, null, null, null, null, labels, null);
            } else if (listener.getSetting(14).equals("1")) {
                // opened from the menu of a challenge table: back to that table
                display.setWindow(listener.getProfile());
            } else if (pendingAction == 5) {
                pendingAction = -1;
                display.setWindow(listener.getLoadingScreen());
            } else {
                display.setWindow(listener.getConfirmScreen());
            }
        } else if (key.equals(leftText)) {
            if (listKind != 0) {
                // An empty list, or a selection past its end, does nothing.
                if (ids == null || selectedIndex >= ids.length) {
                    return;
                }
                target = ids[selectedIndex];
                // Only the battle list, while setting 14 is "0", asks the server for details
                // first. Otherwise the menu opens at once for the chosen player.
                if (listKind == 9 && listener.getSetting(14).equals("0")) {
                    display.showLoading("");
                    listener.sendRangeQuery(regionIndex, Long.parseLong(listener.getSetting(0)), target);
                    return;
                }
            }
            if (target != 0L) {
                // Only the friends list offers 解除. The battle list and a detail view offer 加為好友
                // instead.
                menu.setItems(listKind == 1 ? new String[]{"約戰", "發送消息", "解除"} : new String[]{"約戰", "發送消息", "加為好友"}, null);
                listener.getRankScreen().openWithMenu(target, menu);
            }
        }
    }

    // Options chosen in the profile screen (PetScreen forwards them here)
    public void handle(String label, int index) {
        if (label.equals("約戰")) {
            pendingAction = -1;
            listener.setSetting(31, target + "");
            if (listener.getSetting(14).equals("1")) {
                // already at a challenge table: the player is asked to this table
                listener.sendNote(Long.parseLong(listener.getSetting(0)), target, Integer.parseInt(listener.getSetting(12)), Integer.parseInt(listener.getSetting(13)), "");
                display.setWindow(listener.getProfile());
                return;
            }
            // Setting 14 is set to "1" before the zone list is requested, so a later 約戰 takes the
            // sendNote branch above.
            listener.setSetting(14, "1");
            listener.setSetting(12, GameClient.getGameId(0) + "");
            listener.requestZoneList(0, "");
        } else if (label.equals("發送消息")) {
            listener.getProgressScreen().openDialog("發送資訊", target, null);
        } else if (label.equals("加為好友")) {
            listener.showMessageEditor(target, this);
        } else if (label.equals("解除")) {
            // The player to remove is stored in setting 25 before the confirm dialog is queued.
            listener.setSetting(25, target + "");
            display.enqueueDialog(null, names[selectedIndex], 3, "確定", 0, "取消", 1);
        }
    }

    // Back from the profile screen, which borrowed this screen's menu
    public final void onReturn() {
        // The profile screen borrowed this menu, so its listener is pointed back here.
        menu.visible = false;
        menu.listener = this;
    }
}
