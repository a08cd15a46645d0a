/*
 * Holds a lazily created account screen for the client and sends small game messages through the
 * client. Each message is built as an empty data array plus a fixed sequence of byte fields that
 * starts with the client's game mode and the user id.
 */
package unnamed;

public final class PacketSender {
    private Account account;
    private GameClient context;

    public PacketSender(GameClient cc) {
        this.context = cc;
        context.lastMessage = "";
    }

    /**
     * Creates the account screen at most once until closeAccount, preparing the client first; the
     * account is set as its own sink.
     */
    public final GameRoomScreen getAccount() {
        if (account == null) {
            this.context.prepareAccountScreen();
            account = new Account(this.context, this.context.gameCanvas);
            this.account.sink = this.account;
        }
        return this.account;
    }

    /**
     * Stops the account and drops it, so the next getAccount builds a new one.
     */
    public final void closeAccount() {
        if (account != null) {
            account.stop();
            account = null;
        }
    }

    /**
     * Replaces the connection's handler each time with a new GamePacket for this client.
     */
    public final void installHandler(NetworkConnection handler) {
        handler.handler = new GamePacket(this.context);
    }

    /**
     * Fields in order: game mode as an int, user id as a long, and the single flag byte.
     */
    public final void sendFlag(long userId, byte flag) {
        byte[] data = {};
        byte[][] parts = {
            UiUtils.intToBytes(this.context.gameMode),
            UiUtils.longToBytes(userId),
            {flag}
        };
        context.sendFields(data, parts);
    }

    /**
     * Same header fields, followed by both point totals as ints, the outcome byte and the bid
     * bytes as given.
     */
    public final void sendMessage(long userId, int gainedPoints, int oppPoints, byte outcome, byte[] bid) {
        byte[] data = {};
        byte[][] parts = {
            UiUtils.intToBytes(this.context.gameMode),
            UiUtils.longToBytes(userId),
            UiUtils.intToBytes(gainedPoints),
            UiUtils.intToBytes(oppPoints),
            {outcome},
            bid
        };
        context.sendFields(data, parts);
    }
}
