/*
 * Central controller for a J2ME game client. It keeps a 63-slot string settings table, persists
 * the account and a list of chat phrases in RMS record stores, owns the socket connection, and
 * caches lazily built screens and images. Outgoing requests go through sendFields, which joins
 * byte fields with separator bytes and hands the packet to send; empty packets go to send
 * directly, and send drops anything while no connection exists. The connection lifecycle runs
 * connect, then disconnect or onConnectionLost, while switchStage swaps in a new PacketSender and
 * installs it on the live connection. The constructor loads the stored account before creating the
 * first PacketSender, so a stored server address and record version override the built-in
 * defaults.
 */
package unnamed;

import game.AbstractMain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class GameClient
  implements CommandListener
{
  public Display display;
  public GameCanvas2 gameCanvas;
  public AbstractMain midlet;
  public PacketSender packetSender;
  /**
   * Settings table indexed by fixed slot numbers. getSetting turns an unset slot into "-1" and
   * setSetting turns null into "", so callers that parse a slot as a number get -1 for a slot
   * never written. loadAccount fills slot 0 from the platform user id, and the password form
   * stores its password in slot 1.
   */
  public String[] settings;
  /**
   * Declared volatile, so a write made on one thread is visible to reads on other threads without
   * locking.
   */
  public volatile boolean busy;
  public boolean ready;
  
  public boolean waiting;
  
  /**
   * Five strings in the order setPendingResult writes them: game id, room id, sent-at, seat count,
   * room mode. enterPendingRoom parses them back by position, so both methods must keep the same
   * order.
   */
  public String[] pendingResult;
  
  public int gameMode;
  
  public int refreshInterval;
  
  public SoundPlayer soundPlayer;
  
  public NetworkConnection connection;
  
  /**
   * Only one game id is listed; getGameId(0), connect, sendLeaveRoom and the constructor all read
   * slot 0.
   */
  public static final int[] gameIds = { 1016 };
  /**
   * Written into the account record and read back by loadAccount. The constructor raises it to 2
   * before loading, and a stored value replaces it only when it is positive.
   */
  public int recordVersion;
  /**
   * Host and port joined by a colon. loadAccount accepts a stored address only if it contains a
   * colon.
   */
  public String serverAddress;
  public String homeUrl;
  private MenuPanel messagePanel;
  private RechargeScreen rechargeScreen;
  private PetScreen petScreen;
  private ProfileSettingsScreen optionScreen;
  private PromptScreen gameMenu;
  private LobbyScreen2 hallScreen;
  private Form editForm;
  private LobbyScreen2 popupScreen;
  private LobbyScreen2 busyScreen;
  private MenuPanel tipScreen;
  private MenuPanel helpScreen;
  private MenuPanel notifyScreen;
  private LobbyScreen battleLobby;
  private MessageScreen mailScreen;
  public FriendScreen friendScreen;
  private MenuPanel rankingsPanel;
  public boolean needsRefresh;
  /**
   * Holds decoded Image objects keyed by name. It also holds empty-string markers keyed by icon
   * id, written by markSeen; getImage's instanceof check skips those markers.
   */
  public Hashtable imageCache;
  public static String[] sharedTexts;
  public static String[] sharedLabels;
  public Updater updater;
  /**
   * Set by the first onConnectionLost call so that later loss reports skip the teardown; connect
   * clears it.
   */
  private boolean closing;
  public boolean waitingReply;
  /**
   * Screen to return to when the message editor form closes. commandAction restores it and then
   * nulls it.
   */
  private BaseScreen pendingScreen;
  public String lastMessage;
  public String statusText;
  public MenuPanel listPanel;
  public TextField inputField;
  public TextField phoneField;
  /**
   * Which edit form is showing, and therefore which branch commandAction takes; -1 means no form
   * has been built yet.
   */
  private int formType;
  /**
   * Recharge screens by mode: slot 0 holds mode 0 and slot 1 holds the most recent other mode.
   * disconnect drops the whole array.
   */
  private RechargeScreen[] rechargeModeScreens;
  private NoticeScreen noticeScreen;
  /**
   * Window to show after a successful leave-room reply. It is set by setResumeScreen and cleared
   * at the end of every onLeaveRoom call.
   */
  private BaseScreen resumeScreen;
  /**
   * Game id that the current PacketSender was installed for. It becomes 0 on disconnect and
   * changes only while a connection exists.
   */
  private int currentGameId;
  public static final String[] descriptions = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
  /**
   * Parallel to descriptions: the position of an id in this array selects the text that
   * getDescription returns.
   */
  public static final int[] descriptionIds = { 1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010, 1011, 1012, 1013, 1014, 1015, 1018, 1019, 1020, 1021, 1022, 1023, 1024, 1025, 1026, 1027, 1028, 1029, 1030, 1031, 1032, 1033, 1034, 1035, 1036 };
  
  public GameClient(Display display, AbstractMain midlet, GameCanvas2 canvas)
  {
    settings = new String[63];
    ready = true;
    refreshInterval = 60;
    recordVersion = 1;
    homeUrl = "wap.portal.example";
    imageCache = new Hashtable(5);
    String[] chatLines;
    closing = false;
    waitingReply = false;
    listPanel = null;
    formType = -1;

    this.display = display;
    this.gameCanvas = canvas;
    this.midlet = midlet;
    // Both values are set before loadAccount runs, so a valid stored record can replace them.
    this.recordVersion = 2;
    this.serverAddress = "msite.gs.server.example:5310";
    loadAccount();
    // The connection is still null here, so switchStage only creates the PacketSender and leaves
    // currentGameId at 0.
    switchStage(gameIds[0]);
    // loadChatLog returns an empty array when the store is missing or unreadable, so a first run
    // also falls through to the built-in phrases, which are then written back.
    if ((((chatLines = loadChatLog()) == null) || (chatLines.length == 0)))
    {
      chatLines = new String[] { "HELLO, \u5927\u5bb6\u597d\uff01just to say hi", "\u5febD\u5566,\u868a\u90fd\u8a13\u5587!", "", "", "\u5481\u904e\u766e,\u4e00\u65bc\u73a9\u901a\u5bb5!", "\u9802!\u8b58\u5514\u8b58\u73a9\u554a\u4f60!", "\u4ed4\u5b9a\u4fc2\u5973\u554a,\u6211\u54cb\u505a\u500b\u670b\u53cb\u5566!", "\u4f60\u96fb\u8a71\u5e7e\u591a\u865f\u554a!", "\u54fc,\u4f60\u50bb\u4eba\u6709\u50bb\u798f, \u5febD\u569f\u591a\u5c40!", "", "", "\u5343\u7941\u5514\u597d\u6025, \u6700\u7dca\u8981\u5feb.", "\u8001\u53cb, \u7747\u4f60\u5514\u51fa, \u771f\u4eba\u4e0d\u9732\u76f8\u5440." };
      saveChatLog(chatLines);
    }
  }
  
  /**
   * Returns only real Image entries; a missing name or a markSeen marker yields null.
   */
  public final Image getImage(String name)
  {
    Object cached;
    if (((cached = this.imageCache.get(name)) != null) && ((cached instanceof Image))) {
      return (Image)cached;
    }
    return null;
  }
  
  public final void putImage(String name, Image image)
  {
    this.imageCache.put(name, image);
  }
  
  /**
   * Null or empty data is ignored. Otherwise the bytes are decoded and cached. When the name
   * equals the name held in slot 4, the raw bytes are also stored through UiUtils.saveRecord, with
   * storage errors ignored. The canvas repaints so the new image shows.
   */
  public final void loadImage(String name, byte[] data)
  {
    if ((data != null) && (data.length > 0))
    {
      putImage(name, Image.createImage(data, 0, data.length));
      if (name.equals(getSetting(4))) {
        try
        {
          UiUtils.saveRecord(data, name);
        }
        catch (Exception localException) {}
      }
      this.gameCanvas.repaint();
    }
  }
  
  /**
   * With a null argument, the first three strings come from slots 0, 1 and 8. Any exception is
   * swallowed, including a full store or a slot that fails to parse; since the old store is
   * already deleted by then, loadAccount falls back to its defaults on the next start.
   */
  public final void saveAccount(String[] paramArrayOfString)
  {
    RecordStore localRecordStore = null;
    try
    {
      // Deleting first leaves the recreated store with a single record; in a fresh store that
      // record gets id 1, the id loadAccount reads.
      RecordStore.deleteRecordStore("wawa_hk");
    }
    catch (Throwable localThrowable1) {}
    try
    {
      localRecordStore = RecordStore.openRecordStore("wawa_hk", true);
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
      if (paramArrayOfString == null)
      {
        paramArrayOfString = new String[3];
        paramArrayOfString[0] = getSetting(0);
        paramArrayOfString[1] = getSetting(1);
        paramArrayOfString[2] = getSetting(8);
      }
      // The write order is the record format. loadAccount reads the same fields in the same
      // sequence, so a new field has to be appended in both methods.
      localDataOutputStream.writeUTF(paramArrayOfString[0]);
      localDataOutputStream.writeUTF(paramArrayOfString[1]);
      localDataOutputStream.writeUTF(paramArrayOfString[2]);
      localDataOutputStream.writeUTF(SocketOpener.cancelled ? "true" : "false");
      localDataOutputStream.writeInt(this.recordVersion);
      localDataOutputStream.writeUTF(this.serverAddress);
      // Slots 36, 37, 52 and 51 are written as ints. An unset slot reads as "-1" and is stored as
      // -1, while non-numeric text throws here before the record is added.
      localDataOutputStream.writeInt(Integer.parseInt(getSetting(36)));
      localDataOutputStream.writeInt(GameRoomScreen.backgroundSkin);
      localDataOutputStream.writeInt(BaseScreen.themeIndex);
      localDataOutputStream.writeInt(Integer.parseInt(getSetting(37)));
      localDataOutputStream.writeUTF(getSetting(50));
      localDataOutputStream.writeInt(Integer.parseInt(getSetting(52)));
      localDataOutputStream.writeInt(Integer.parseInt(getSetting(51)));
      localDataOutputStream.flush();
      byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
      localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
      localDataOutputStream.close();
      localByteArrayOutputStream.close();
    }
    catch (RecordStoreFullException localRecordStoreFullException) {}catch (Throwable localThrowable2) {}finally
    {
      if (localRecordStore != null) {
        try
        {
          localRecordStore.closeRecordStore();
        }
        catch (Throwable localThrowable3) {}
      }
    }
  }
  
  /**
   * Any failure lands in the catch, including a missing store or a record shorter than expected.
   * The catch resets slots 0, 1, 8, 36, 37 and 51 to defaults, but other slots that were read
   * before the failure keep their values.
   */
  private void loadAccount()
  {
    RecordStore localRecordStore = null;
    try
    {
      localRecordStore = RecordStore.openRecordStore("wawa_hk", false);
      byte[] arrayOfByte = localRecordStore.getRecord(1);
      ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
      DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);
      String userId;
      // An empty stored id falls back to the platform user id from the midlet.
      if (((userId = localDataInputStream.readUTF()) == null) || (userId.length() <= 0)) {
        userId = this.midlet.getUserUid();
      }
      setSetting(0, userId);
      setSetting(1, localDataInputStream.readUTF());
      setSetting(8, localDataInputStream.readUTF());
      SocketOpener.cancelled = "true".equals(localDataInputStream.readUTF());
      int version;
      // A stored version of 0 or less keeps the current recordVersion.
      if ((version = localDataInputStream.readInt()) > 0) {
        this.recordVersion = version;
      }
      String address;
      // An address without a colon keeps the built-in server address.
      if (((address = localDataInputStream.readUTF()) != null) && (address.length() > 0) && (address.indexOf(":") != -1)) {
        this.serverAddress = address;
      }
      setSetting(36, localDataInputStream.readInt() + "");
      GameRoomScreen.backgroundSkin = localDataInputStream.readInt();
      BaseScreen.themeIndex = localDataInputStream.readInt();
      setSetting(37, localDataInputStream.readInt() + "");
      setSetting(50, localDataInputStream.readUTF());
      setSetting(52, Integer.toString(localDataInputStream.readInt()));
      setSetting(51, localDataInputStream.readInt() + "");
      localByteArrayInputStream.close();
      localDataInputStream.close();
    }
    catch (Exception localException)
    {
      setSetting(0, this.midlet.getUserUid());
      setSetting(1, "");
      setSetting(8, "1");
      setSetting(36, "1");
      setSetting(37, "1");
      setSetting(51, "60");
    }
    finally
    {
      if (localRecordStore != null) {
        try
        {
          localRecordStore.closeRecordStore();
        }
        catch (Throwable localThrowable1) {}
      }
    }
    // Runs whether or not the record loaded, so every start begins with menu index 0 and slot 14
    // at "0".
    PromptScreen.selectedIndex = 0;
    setSetting(14, "0");
  }
  
  /**
   * The store is deleted before the argument is checked, so null or an empty array simply removes
   * the stored phrases. The record is an int count followed by that many UTF strings, the layout
   * loadChatLog reads; errors are swallowed.
   */
  public static void saveChatLog(String[] paramArrayOfString)
  {
    RecordStore localRecordStore = null;
    try
    {
      RecordStore.deleteRecordStore("chat_hk");
    }
    catch (Throwable localThrowable1) {}
    if ((paramArrayOfString == null) || (paramArrayOfString.length == 0)) {
      return;
    }
    try
    {
      localRecordStore = RecordStore.openRecordStore("chat_hk", true);
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
      int i = paramArrayOfString.length;
      localDataOutputStream.writeInt(i);
      for (int j = 0; j < i; j++) {
        localDataOutputStream.writeUTF(paramArrayOfString[j]);
      }
      byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
      localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
      localDataOutputStream.close();
      localByteArrayOutputStream.close();
    }
    catch (RecordStoreFullException localRecordStoreFullException) {}catch (Throwable localThrowable2) {}finally
    {
      if (localRecordStore != null) {
        try
        {
          localRecordStore.closeRecordStore();
        }
        catch (Throwable localThrowable3) {}
      }
    }
  }
  
  /**
   * The result starts as an empty array and is replaced only once the count has been read, so a
   * missing store returns an empty array and never null. A record that fails part-way through
   * leaves the remaining entries null.
   */
  public static String[] loadChatLog()
  {
    RecordStore localRecordStore = null;
    String[] arrayOfString = new String[0];
    try
    {
      localRecordStore = RecordStore.openRecordStore("chat_hk", false);
      byte[] arrayOfByte = localRecordStore.getRecord(1);
      ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
      DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);
      arrayOfString = new String[localDataInputStream.readInt()];
      for (int i = 0; i < arrayOfString.length; i++) {
        arrayOfString[i] = localDataInputStream.readUTF();
      }
      localByteArrayInputStream.close();
      localDataInputStream.close();
    }
    catch (Exception localException) {}finally
    {
      if (localRecordStore != null) {
        try
        {
          localRecordStore.closeRecordStore();
        }
        catch (Throwable localThrowable2) {}
      }
    }
    return arrayOfString;
  }
  
  /**
   * Only setting the flag to true touches the canvas; clearing it just resets the flag.
   */
  public final void setBusy(boolean busy)
  {
    this.busy = busy;
    if (busy) {
      this.gameCanvas.addScrollMessage(null);
    }
  }
  
  public final void setPendingResult(String gameId, String roomId, String sentAt, String seatCount, String roomMode)
  {
    this.pendingResult = new String[] { gameId, roomId, sentAt, seatCount, roomMode };
  }
  
  /**
   * Reads the User-SP application property; a missing or non-numeric value keeps the default 10.
   * The result is sent with login, registration and user-info requests.
   */
  public final int getSpId()
  {
    String property = this.midlet.getAppProperty("User-SP");
    int id = 10;
    try
    {
      id = Integer.parseInt(property);
    }
    catch (Exception localException) {}
    return id;
  }
  
  /**
   * Same scheme as getSpId, using the User-OP property and a default of 11.
   */
  public final int getOpId()
  {
    String property = this.midlet.getAppProperty("User-OP");
    int id = 11;
    try
    {
      id = Integer.parseInt(property);
    }
    catch (Exception localException) {}
    return id;
  }
  
  public static int getGameId(int index)
  {
    return gameIds[index];
  }
  
  /**
   * Valid slots are 0 to 62; any other index throws ArrayIndexOutOfBoundsException.
   */
  public final void setSetting(int index, String value)
  {
    if (value == null) {
      value = "";
    }
    this.settings[index] = value;
  }
  
  /**
   * Reading an unset slot writes "-1" into it, so the slot keeps that value until setSetting
   * replaces it.
   */
  public final String getSetting(int index)
  {
    if (this.settings[index] == null) {
      this.settings[index] = "-1";
    }
    return this.settings[index];
  }
  
  // Joins the header and the fields into one packet; every field is preceded by a 127 separator byte.
  public final void sendFields(byte[] header, byte[][] fields)
  {
    // The size is the header, plus one separator per field, plus the field lengths; a null field
    // still costs its separator. For example, an empty header with a 4-byte field and a null field
    // gives 0 + 2 + 4 = 6 bytes: 127, the four bytes, then 127.
    int size = header.length + fields.length;
    for (int f = 0; f < fields.length; f++) {
      if (fields[f] != null) {
        size += fields[f].length;
      }
    }
    byte[] packet = new byte[size];
    System.arraycopy(header, 0, packet, 0, header.length);
    int pos = header.length;
    for (int f = 0; f < fields.length; f++)
    {
      packet[pos] = 127;
      pos++;
      if (fields[f] != null)
      {
        System.arraycopy(fields[f], 0, packet, pos, fields[f].length);
        pos += fields[f].length;
      }
    }
    send(packet);
  }
  
  /**
   * Slot 34 picks the payload shape, and slot 0 must parse as a long user id.
   */
  public final void sendPayment(int paramInt)
  {
    int j = Integer.parseInt(getSetting(34));
    String str = "";
    int i, m, i1, n;
    int k = i = m = i1 = n = 0;
    // In mode 2, slot 35 must hold five comma-separated integers, which become the five trailing
    // ints while the string field is empty. For example, "3,4,5,6,7" gives k=3, i=4, m=5, i1=6,
    // n=7. In any other mode, slot 35 is sent as escaped text and the five ints are 0.
    if (j == 2)
    {
      String[] arrayOfString;
      k = Integer.parseInt((arrayOfString = UiUtils.split(getSetting(35), ","))[0]);
      i = Integer.parseInt(arrayOfString[1]);
      m = Integer.parseInt(arrayOfString[2]);
      i1 = Integer.parseInt(arrayOfString[3]);
      n = Integer.parseInt(arrayOfString[4]);
    }
    else
    {
      str = getSetting(35);
    }
    sendFields(new byte[0], new byte[][] { UiUtils.longToBytes(Long.parseLong(getSetting(0))), UiUtils.escapeString(str).getBytes(), UiUtils.intToBytes(j), UiUtils.intToBytes(paramInt), UiUtils.intToBytes(21), UiUtils.intToBytes(k), UiUtils.intToBytes(i), UiUtils.intToBytes(m), UiUtils.intToBytes(i1), UiUtils.intToBytes(n) });
  }
  
  /**
   * Closes any previous connection first, then builds a socket client for serverAddress. If
   * disconnect left no PacketSender, switchStage recreates one. The handler is installed on the
   * new connection before open() is called.
   */
  public final void connect()
  {
    this.closing = false;
    disconnect();
    this.connection = new SocketClient(this.serverAddress, this);
    if (this.packetSender == null) {
      switchStage(gameIds[0]);
    }
    this.packetSender.installHandler(this.connection);
    this.connection.open();
  }
  
  /**
   * Does nothing when there is no connection. Otherwise it clears pending canvas messages, the
   * busy and reply flags, the recharge screens and the room slots, and drops both the connection
   * and the PacketSender. Resetting currentGameId to 0 makes the next switchStage call build and
   * install a fresh sender.
   */
  public final void disconnect()
  {
    if (this.connection != null)
    {
      this.rechargeModeScreens = null;
      this.gameCanvas.pendingMessages.removeAllElements();
      this.gameCanvas.taskIdle = true;
      this.waitingReply = (this.busy = false);
      this.connection.close();
      this.connection = null;
      this.packetSender = null;
      this.currentGameId = 0;
      resetRoomSettings();
      LobbyScreen2.resetMenu();
      this.ready = true;
    }
  }
  
  /**
   * Returns room-related slots 14, 33, 9, 46, 45 and 44 to their idle values. onLeaveRoom reads
   * slot 9 before calling this.
   */
  public final void resetRoomSettings()
  {
    setSetting(14, "0");
    setSetting(33, "0");
    setSetting(9, "");
    setSetting(46, "-1");
    setSetting(45, "-1");
    setSetting(44, "-1");
  }
  
  /**
   * Created on first use with the volume parsed from slot 51, which loadAccount defaults to "60".
   * Later changes to that slot do not reach an existing player through this method.
   */
  public final SoundPlayer getSoundPlayer()
  {
    if (this.soundPlayer == null)
    {
      this.soundPlayer = new SoundPlayer(this);
      int i = Integer.parseInt(getSetting(51));
      this.soundPlayer.setVolume(i);
    }
    return this.soundPlayer;
  }
  
  /**
   * waitingReply and the canvas menu are reset on every call, but the rest runs only once until
   * connect clears closing. A non-zero error code replaces the message with the code followed by
   * ")", so code 5 shows "5)". The dialog is queued last, after pending messages are cleared and
   * the current window is set again.
   */
  public final void onConnectionLost(int errorCode, String message)
  {
    this.waitingReply = false;
    this.gameCanvas.openMenu();
    if (this.closing) {
      return;
    }
    this.closing = true;
    GameRoomScreen.isMaintaining = false;
    disconnect();
    message = errorCode == 0 ? message : "" + errorCode + ")";
    this.gameCanvas.addScrollMessage(null);
    this.gameCanvas.pendingMessages.removeAllElements();
    this.gameCanvas.closeDialog();
    this.gameCanvas.setWindow(this.gameCanvas.currentWindow);
    this.gameCanvas.enqueueDialog("", message, 13, "", 0, null, -1);
  }
  
  /**
   * Dispatches on the formType recorded by createEditForm: form 0 checks the password and phone
   * fields, and form 1 drives the message editor.
   */
  public final void commandAction(Command command, Displayable displayable)
  {
    if (this.formType == 0)
    {
      Alert alert;
      if (command.getCommandType() == Command.OK)
      {
        String password = this.inputField.getString();
        String phone = this.phoneField.getString().trim();
        alert = null;
        // The password must be 6 to 10 alphanumeric characters. The phone number may be empty, but
        // if given it must be exactly 11 characters after trimming. The first failing check
        // decides which alert text is shown.
        if ((password == null) || (password.length() < 6) || (password.length() > 10) || (!UiUtils.isAlphanumeric(password))) {
          alert = new Alert("");
          alert.setString("\u60a8\u7684\u5bc6\u78bc\u8f38\u5165\u6709\u8aa4\uff01");
        } else if ((phone != null) && (phone.length() > 0) && (phone.length() != 11)) {
          alert = new Alert("");
          alert.setString("\u60a8\u7684\u624b\u6a5f\u865f\u8f38\u5165\u6709\u8aa4\uff01");
        }
        // On success the password and phone are stored in slots 1 and 48 before the request built
        // by sendRegister goes out, so saveAccount can later persist the password from slot 1.
        if (alert == null)
        {
          this.display.setCurrent(this.gameCanvas);
          this.gameCanvas.showLoading("");
          setSetting(1, password);
          setSetting(48, phone);
          sendRegister(1, 0, password, "", "", 2, "", 0, 0L, 2, getOpId(), getSpId(), "", phone, 2);
        }
        else
        {
          // Invalid input shows an error alert for 3000 ms. Under MIDP, the display then returns
          // to the form that was current, so the user can correct the input.
          alert.setType(AlertType.ERROR);
          alert.setTimeout(3000);
          this.display.setCurrent(alert);
        }
      }
      else if (command.getCommandType() == Command.BACK)
      {
        this.display.setCurrent(this.gameCanvas);
        this.gameCanvas.setWindow(getGameMenu());
      }
    }
    else if (this.formType == 1) {
      if ("".equals(command.getLabel()))
      {
        this.display.setCurrent(this.gameCanvas);
        this.gameCanvas.setWindow(this.pendingScreen);
        this.gameCanvas.enqueueUrgent(null, "");
        this.pendingScreen = null;
        // The sender id comes from slot 0 and the target from slot 49, which showMessageEditor
        // stored; both must parse as longs.
        sendMessage(Long.parseLong(getSetting(0)), Long.parseLong(getSetting(49)), 0, 1L, 1, this.inputField.getString());
      }
      else if ("".equals(command.getLabel()))
      {
        // The picker gets the form and its input field, and becomes the canvas window that
        // receives input.
        EmoticonPicker picker = new EmoticonPicker(this, this.gameCanvas, this.inputField, -1, this.editForm);
        this.gameCanvas.currentWindow = picker;
        this.display.setCurrent(this.gameCanvas);
      }
      else if ("".equals(command.getLabel()))
      {
        this.display.setCurrent(this.gameCanvas);
        this.gameCanvas.setWindow(this.pendingScreen);
        this.pendingScreen = null;
      }
    }
  }
  
  /**
   * Slot 49 is written before the form is built because the input field's label includes that
   * slot's value. The return screen is kept for commandAction.
   */
  public final void showMessageEditor(long targetId, BaseScreen returnScreen)
  {
    setSetting(49, targetId + "");
    this.display.setCurrent(createEditForm(1));
    this.pendingScreen = returnScreen;
  }
  
  /**
   * clearScreens always leaves gameMenu null, so every call builds a new PromptScreen, after
   * refreshSession has run.
   */
  public final BaseScreen getGameMenu()
  {
    clearScreens();
    refreshSession();
    if (this.gameMenu == null) {
      this.gameMenu = new PromptScreen(this, this.gameCanvas);
    }
    return this.gameMenu;
  }
  
  /**
   * One panel is reused for every state, and each case rewrites its text, header, frame and
   * buttons. States 13 and 20 share a layout that shows the caller's text. State 14 shows
   * statusText, building a zeroed version first if none exists. An unlisted state keeps the
   * previous content but still records the new state.
   */
  public final MenuPanel getMessageScreen(int state, String text)
  {
    if (this.messagePanel == null) {
      this.messagePanel = new MenuPanel(this, this.gameCanvas, "");
    }
    this.messagePanel.state = state;
    switch (state)
    {
    case 14: 
      this.messagePanel.setText("");
      if (this.statusText == null) {
        buildStatusText(0L, 0L, 0L, 0L, 0);
      }
      this.messagePanel.setHeaderText(this.statusText);
      this.messagePanel.setFrame(3);
      this.messagePanel.setButtons("confirm", 0, null, -1);
      break;
    case 9: 
      this.messagePanel.setText("");
      StringBuffer about = new StringBuffer();
      about.append("\u7248\u6b0a\u6240\u6709\uff1a\nExample Studio\n\u7248\u672c\uff1a").append(" ");
      about.append("2.5.3");
      about.append("");
      this.messagePanel.setHeaderText(about.toString());
      this.messagePanel.setFrame(2);
      this.messagePanel.setButtons("", -1, "back", 2);
      break;
    case 10: 
      this.messagePanel.setText("");
      this.messagePanel.showHelpMenu();
      break;
    case 13: 
    case 20: 
      this.messagePanel.setText("");
      this.messagePanel.setHeaderText(text);
      this.messagePanel.setButtons("confirm", 0, "back", 2);
      break;
    case 12: 
      this.messagePanel.setText("");
      this.messagePanel.setHeaderText("");
      this.messagePanel.setFrame(0);
      this.messagePanel.setButtons("confirm", 0, "back", 2);
      break;
    }
    this.messagePanel.sink = this.messagePanel;
    return this.messagePanel;
  }
  
  /**
   * Slot 2 is included only once it has been set to something other than "-1". The counts appear
   * in the order fourth, second, first, third, with an extra line when the int flag is 1. The
   * result is cached in statusText for state 14 of getMessageScreen.
   */
  public final void buildStatusText(long paramLong1, long paramLong2, long paramLong3, long paramLong4, int paramInt)
  {
    StringBuffer localStringBuffer;
    (localStringBuffer = new StringBuffer()).append("");
    String str;
    if (((str = getSetting(2)) != null) && (!"-1".equals(str))) {
      localStringBuffer.append(str);
    }
    localStringBuffer.append("");
    localStringBuffer.append("\u60a8\u5728\u672c\u904a\u6232\u5a1b\u6a02\u4e86[" + paramLong4 + "");
    if (paramInt == 1) {
      localStringBuffer.append("\u4f7f\u7528\u4e86\u96d9\u500d\u7d93\u9a57\u503c\u9053\u5177\uff0c");
    }
    localStringBuffer.append("" + paramLong2 + "");
    localStringBuffer.append("" + paramLong1 + "");
    localStringBuffer.append("" + paramLong3 + "");
    localStringBuffer.append("");
    this.statusText = localStringBuffer.toString();
  }
  
  /**
   * Built once and kept, with state 17 and itself as sink, until clearScreens drops it.
   */
  public final PetScreen getRankScreen()
  {
    if (this.petScreen == null)
    {
      this.petScreen = new PetScreen(this, this.gameCanvas, null);
      this.petScreen.state = 17;
      this.petScreen.sink = this.petScreen;
    }
    return this.petScreen;
  }
  
  /**
   * Built once with frame 10 and itself as sink, and reused until clearScreens drops it.
   */
  public final ProfileSettingsScreen getOptionScreen()
  {
    if (this.optionScreen == null)
    {
      this.optionScreen = new ProfileSettingsScreen(this, this.gameCanvas, null);
      this.optionScreen.setFrame(10);
      this.optionScreen.sink = this.optionScreen;
    }
    return this.optionScreen;
  }
  
  /**
   * The panel object is reused, but it is refilled with the given options on every call.
   */
  public final MenuPanel getGameListPanel(String[] options)
  {
    if (this.listPanel == null)
    {
      this.listPanel = new MenuPanel(this, this.gameCanvas, "");
      this.listPanel.sink = this.listPanel;
    }
    this.listPanel.showGameList(options);
    return this.listPanel;
  }
  
  /**
   * Replaces the previous form and input field on each call. Forms 1 and 2 have a 100-character
   * free-text field labelled with the slot 49 target, two OK commands and a CANCEL command. Form 0
   * has a 10-character password field and an 11-character NUMERIC phone field, with OK and BACK.
   * Command types 4, 3 and 2 are the MIDP OK, CANCEL and BACK constants. This object is the
   * listener, so input comes back through commandAction.
   */
  public final Form createEditForm(int formType)
  {
    this.formType = formType;
    this.editForm = null;
    if (this.formType == 1)
    {
      this.editForm = new Form("");
      this.inputField = new TextField("" + getSetting(49) + "," + "\u7de8\u8f2f\u5167\u5bb9(100\u5b57\u4ee5\u5167)\uff1a", "", 100, 0);
      this.editForm.append(this.inputField);
      Command localCommand1 = new Command("", 4, 1);
      Command localCommand2 = new Command("", 4, 1);
      Command localCommand3 = new Command("", 3, 2);
      this.editForm.addCommand(localCommand1);
      this.editForm.addCommand(localCommand2);
      this.editForm.addCommand(localCommand3);
    }
    else if (this.formType == 2)
    {
      this.editForm = new Form("");
      this.inputField = new TextField("" + getSetting(49) + "," + "\u7de8\u8f2f\u5167\u5bb9(100\u5b57\u4ee5\u5167)\uff1a", "", 100, 0);
      this.editForm.append(this.inputField);
      Command localCommand1 = new Command("", 4, 1);
      Command localCommand2 = new Command("", 4, 1);
      Command localCommand3 = new Command("", 3, 2);
      this.editForm.addCommand(localCommand1);
      this.editForm.addCommand(localCommand2);
      this.editForm.addCommand(localCommand3);
    }
    else if (this.formType == 0)
    {
      this.editForm = new Form("");
      this.inputField = new TextField("\u5bc6\u78bc(6\u523010\u4f4d\u5143\u7684\u6578\u4f4d\u6216\u5b57\u6bcd)", "", 10, 0);
      this.phoneField = new TextField("\u624b\u6a5f\u865f(\u627e\u56de\u5bc6\u78bc\u6642\u91cd\u8981)", "", 11, 2);
      Command localCommand1 = new Command("", 4, 1);
      Command localCommand2 = new Command("", 2, 2);
      this.editForm.append(this.inputField);
      this.editForm.append(this.phoneField);
      this.editForm.addCommand(localCommand1);
      this.editForm.addCommand(localCommand2);
    }
    this.editForm.setCommandListener(this);
    return this.editForm;
  }
  
  /**
   * clearScreens always nulls hallScreen, so the creation branch, including the scroll-message
   * call, runs on every call.
   */
  public final LobbyScreen2 getConfirmScreen()
  {
    clearScreens();
    setSetting(14, "0");
    if (this.hallScreen == null)
    {
      this.hallScreen = new LobbyScreen2(this, this.gameCanvas, 1);
      this.hallScreen.setButtons("confirm", 0, "back", 4);
      this.hallScreen.sink = this.hallScreen;
      this.gameCanvas.addScrollMessage(null);
    }
    return this.hallScreen;
  }
  
  /**
   * Drops the lighter screens and requests garbage collection before creating the lobby. The
   * lobby's mode comes from slot 14, which enterPendingRoom sets to "1" and the reset paths set to
   * "0". The lobby is then reused until clearScreens.
   */
  public final LobbyScreen getLoadingScreen()
  {
    this.hallScreen = null;
    this.mailScreen = null;
    this.popupScreen = null;
    this.busyScreen = null;
    this.tipScreen = null;
    this.helpScreen = null;
    this.notifyScreen = null;
    System.gc();
    if (this.battleLobby == null) {
      this.battleLobby = new LobbyScreen(this, this.gameCanvas, Integer.parseInt(getSetting(14)));
    }
    return this.battleLobby;
  }
  
  /**
   * Grows the array to index + 1 when needed, copying the existing entries. For example, a
   * length-1 array and index 1 give a length-2 array with slot 0 kept.
   */
  private void setScreenAt(int index, RechargeScreen screen)
  {
    int count = 0;
    if (this.rechargeModeScreens != null) {
      count = this.rechargeModeScreens.length;
    }
    if (count > index)
    {
      this.rechargeModeScreens[index] = screen;
      return;
    }
    RechargeScreen[] grown = new RechargeScreen[index + 1];
    if (count > 0) {
      System.arraycopy(this.rechargeModeScreens, 0, grown, 0, count);
    }
    grown[index] = screen;
    this.rechargeModeScreens = grown;
  }
  
  /**
   * showState runs only when the requested state differs, so repeated calls with the same state
   * keep the screen's current content.
   */
  public final RechargeScreen getListScreen(int state)
  {
    if (this.rechargeScreen == null)
    {
      this.rechargeScreen = new RechargeScreen(this, this.gameCanvas, null);
      this.rechargeScreen.sink = this.rechargeScreen;
    }
    if (this.rechargeScreen.state != state)
    {
      this.rechargeScreen.state = state;
      this.rechargeScreen.showState();
    }
    return this.rechargeScreen;
  }
  
  /**
   * Mode 0 reuses slot 0 when it is filled. A positive mode reuses slot 1 only if that screen was
   * built for the same mode; otherwise a new screen replaces it. For example, mode 3 followed by
   * mode 5 leaves only the mode 5 screen in slot 1. The mode 0 header is rewrapped from slot 21 on
   * every call.
   */
  public final RechargeScreen getScreenForType(int mode)
  {
    RechargeScreen screen = null;
    if (this.rechargeModeScreens == null)
    {
      screen = new RechargeScreen(this, this.gameCanvas, "");
      screen.rechargeMode = mode;
      this.setScreenAt(mode == 0 ? 0 : 1, screen);
    }
    else if ((mode == 0) && (this.rechargeModeScreens.length > 0) && (this.rechargeModeScreens[0] != null))
    {
      screen = this.rechargeModeScreens[0];
    }
    else if ((mode > 0) && (this.rechargeModeScreens.length > 1) && (mode == this.rechargeModeScreens[1].rechargeMode))
    {
      screen = this.rechargeModeScreens[1];
    }
    else
    {
      screen = new RechargeScreen(this, this.gameCanvas, "");
      screen.rechargeMode = mode;
      this.setScreenAt(mode == 0 ? 0 : 1, screen);
    }
    if ((screen != null) && (mode == 0)) {
      screen.headerLines = UiUtils.wrapText("" + getSetting(21) + "", GameCanvas2.getFont(), screen.textWidth, false);
    }
    return screen;
  }
  
  /**
   * Built lazily and reused until clearProgress or clearScreens drops it.
   */
  public final MessageScreen getProgressScreen()
  {
    if (this.mailScreen == null) {
      this.mailScreen = new MessageScreen(this, this.gameCanvas, "");
    }
    return this.mailScreen;
  }
  
  public final void clearProgress()
  {
    if (this.mailScreen != null)
    {
      this.mailScreen.clearStyledText();
      this.mailScreen = null;
    }
  }
  
  public final void clearConfirm()
  {
    if (this.hallScreen != null)
    {
      this.hallScreen.release();
      this.hallScreen = null;
    }
  }
  
  /**
   * Failures while destroying the midlet are ignored.
   */
  public final void exitApp()
  {
    try
    {
      this.midlet.destroyApp(true);
    }
    catch (Exception localException) {}
  }
  
  /**
   * exitApp runs only if platformRequest returns normally; a failed request leaves the application
   * running.
   */
  public final void openUrl(String url)
  {
    try
    {
      this.midlet.platformRequest(url);
      exitApp();
    }
    catch (Throwable localThrowable) {}
  }
  
  public final void openHomePage()
  {
    openUrl(this.homeUrl);
    exitApp();
  }
  
  public final FriendScreen getFriendScreen()
  {
    if (this.friendScreen == null)
    {
      this.friendScreen = new FriendScreen(this, this.gameCanvas, "");
      this.friendScreen.sink = this.friendScreen;
    }
    return this.friendScreen;
  }
  
  /**
   * The avatar picker content is filled once, when the panel is created.
   */
  public final MenuPanel getRankingsPanel()
  {
    if (this.rankingsPanel == null)
    {
      this.rankingsPanel = new MenuPanel(this, this.gameCanvas, "");
      this.rankingsPanel.showAvatarPicker();
      this.rankingsPanel.sink = this.rankingsPanel;
    }
    return this.rankingsPanel;
  }
  
  public final void clearFriend()
  {
    if (this.friendScreen != null)
    {
      this.friendScreen.clearStyledText();
      this.friendScreen = null;
    }
  }
  
  /**
   * clearScreens does not release this screen, so once built it stays for the life of this client.
   */
  public final NoticeScreen getSettingsScreen()
  {
    if (this.noticeScreen == null) {
      this.noticeScreen = new NoticeScreen(this, this.gameCanvas, "", (byte)4, null);
    }
    return this.noticeScreen;
  }
  
  // Releases every cached screen; only the player's own avatar image survives the cache reset.
  public final void clearScreens()
  {
    // The slot 4 image is taken out before the cache is cleared and put back afterwards.
    // Everything else is dropped, including markSeen markers, so those icons are requested again
    // on their next markSeen call.
    Image localImage = getImage(getSetting(4));
    this.imageCache.clear();
    if (localImage != null) {
      putImage(getSetting(4), localImage);
    }
    if (this.messagePanel != null)
    {
      this.messagePanel.clearStyledText();
      this.messagePanel = null;
    }
    if (this.popupScreen != null)
    {
      this.popupScreen.release();
      this.popupScreen = null;
    }
    if (this.busyScreen != null)
    {
      this.busyScreen.release();
      this.busyScreen = null;
    }
    if (this.tipScreen != null)
    {
      this.tipScreen.clearStyledText();
      this.tipScreen = null;
    }
    if (this.helpScreen != null)
    {
      this.helpScreen.clearStyledText();
      this.helpScreen = null;
    }
    if (this.notifyScreen != null)
    {
      this.notifyScreen.clearStyledText();
      this.notifyScreen = null;
    }
    if (this.battleLobby != null)
    {
      this.battleLobby.clearLists();
      this.battleLobby = null;
    }
    if (this.gameMenu != null)
    {
      this.gameMenu.release();
      this.gameMenu = null;
    }
    if (this.hallScreen != null)
    {
      this.hallScreen.release();
      this.hallScreen = null;
    }
    if (this.mailScreen != null)
    {
      this.mailScreen.clearStyledText();
      this.mailScreen = null;
    }
    if (this.optionScreen != null)
    {
      this.optionScreen.clearStyledText();
      this.optionScreen = null;
    }
    if (this.friendScreen != null)
    {
      this.friendScreen.clearStyledText();
      this.friendScreen = null;
    }
    if (this.rankingsPanel != null)
    {
      this.rankingsPanel.clearStyledText();
      this.rankingsPanel = null;
    }
    if (this.listPanel != null)
    {
      this.listPanel.clearStyledText();
      this.listPanel = null;
    }
    if (this.rechargeScreen != null)
    {
      this.rechargeScreen.clearStyledText();
      this.rechargeScreen = null;
    }
    if (this.petScreen != null)
    {
      this.petScreen.clearStyledText();
      this.petScreen = null;
    }
  }
  
  /**
   * Releases the confirm and progress screens, then requests garbage collection.
   */
  public final void prepareAccountScreen()
  {
    clearConfirm();
    clearProgress();
    System.gc();
  }
  
  /**
   * Does nothing when disconnect has already dropped the sender.
   */
  public final void refreshSession()
  {
    if (this.packetSender != null) {
      this.packetSender.closeAccount();
    }
  }
  
  /**
   * Needs a PacketSender; disconnect sets it to null until switchStage or connect creates a new
   * one.
   */
  public final GameRoomScreen getProfile()
  {
    return this.packetSender.getAccount();
  }
  
  /**
   * Packets are dropped without notice while there is no connection, so every send method is a
   * no-op when disconnected.
   */
  private void send(byte[] packet)
  {
    if (this.connection != null) {
      this.connection.send(packet);
    }
  }
  
  /**
   * The field order is the wire format. The SP and OP ids, the game id and the client version
   * string travel with the account and password.
   */
  public final void sendLogin(String account, String password, int loginType)
  {
    sendFields(new byte[0], new byte[][] { account.getBytes(), password.getBytes(), UiUtils.intToBytes(loginType), UiUtils.intToBytes(getSpId()), UiUtils.intToBytes(getOpId()), UiUtils.intToBytes(getGameId(0)), UiUtils.intToBytes(2), UiUtils.intToBytes(1016111), "2.5.3".getBytes(), "".getBytes(), "1".getBytes(), "0".getBytes(), UiUtils.intToBytes(3) });
  }
  
  public final void sendRegister(int paramInt1, int paramInt2, String paramString1, String paramString2, String paramString3, int paramInt3, String paramString4, int paramInt4, long paramLong, int paramInt5, int paramInt6, int paramInt7, String paramString5, String paramString6, int paramInt8)
  {
    sendFields(new byte[0], new byte[][] { UiUtils.intToBytes(paramInt1), UiUtils.intToBytes(paramInt2), paramString1.getBytes(), paramString2.getBytes(), paramString3.getBytes(), UiUtils.intToBytes(paramInt3), paramString4.getBytes(), UiUtils.intToBytes(paramInt4), UiUtils.longToBytes(paramLong), UiUtils.intToBytes(paramInt5), UiUtils.intToBytes(paramInt6), UiUtils.intToBytes(paramInt7), paramString5.getBytes(), paramString6.getBytes(), UiUtils.intToBytes(paramInt8) });
  }
  
  public final void sendPing()
  {
    sendFields(new byte[0], new byte[][] { getSetting(0).getBytes(), "1".getBytes() });
  }
  
  public final void sendTrade(int paramInt1, int paramInt2, long paramLong1, String paramString, long paramLong2, long paramLong3)
  {
    sendFields(new byte[0], new byte[][] { UiUtils.intToBytes(paramInt1), UiUtils.intToBytes(paramInt2), UiUtils.longToBytes(paramLong1), paramString.getBytes(), UiUtils.longToBytes(paramLong2), UiUtils.longToBytes(paramLong3), "0".getBytes() });
  }
  
  /**
   * The first call for an icon stores a marker and sends the request. Later calls with the same id
   * send nothing until clearScreens wipes the cache; for example, markSeen(7) stores the key "7".
   */
  public final void markSeen(int iconId)
  {
    if (this.imageCache.get(iconId + "") == null)
    {
      this.imageCache.put(iconId + "", "");
      sendTrade(2, 3, iconId, "0", 0L, 0L);
    }
  }
  
  /**
   * Null or empty strings become null fields, which sendFields emits as a bare separator, so the
   * later fields keep their positions. The user id from slot 0 always leads.
   */
  public final void sendProfile(String paramString1, String paramString2, int paramInt1, int paramInt2, int paramInt3, String paramString3, long paramLong, int paramInt4, int paramInt5, String paramString4, int paramInt6)
  {
    sendFields(new byte[0], new byte[][] { getSetting(0).getBytes(), (paramString1 == null) || (paramString1.length() < 1) ? null : paramString1.getBytes(), (paramString2 == null) || (paramString2.length() < 1) ? null : UiUtils.escapeString(paramString2).getBytes(), UiUtils.intToBytes(paramInt1), UiUtils.intToBytes(paramInt2), UiUtils.intToBytes(paramInt3), (paramString3 == null) || (paramString3.length() < 1) ? null : UiUtils.escapeString(paramString3).getBytes(), UiUtils.longToBytes(paramLong), UiUtils.intToBytes(paramInt4), UiUtils.intToBytes(paramInt5), (paramString4 == null) || (paramString4.length() < 1) ? null : UiUtils.escapeString(paramString4).getBytes(), UiUtils.intToBytes(paramInt6) });
  }
  
  public final void sendPlayerAction(long paramLong1, long paramLong2, int paramInt1, int paramInt2, int paramInt3)
  {
    sendFields(new byte[0], new byte[][] { UiUtils.longToBytes(paramLong1), UiUtils.longToBytes(paramLong2), UiUtils.intToBytes(paramInt1), UiUtils.intToBytes(paramInt2), UiUtils.intToBytes(paramInt3) });
  }
  
  /**
   * Shows the loading text before sending; slot 12 must hold an integer.
   */
  public final void requestZoneList(int paramInt, String paramString)
  {
    this.gameCanvas.showLoading("\u6b63\u5728\u7372\u53d6\u904a\u6232\u5340...");
    sendFields(new byte[0], new byte[][] { UiUtils.intToBytes(Integer.parseInt(getSetting(12))), getSetting(0).getBytes(), UiUtils.intToBytes(paramInt), paramString.getBytes() });
  }
  
  public final void sendRoomCommand(int roomId, int mode, String password)
  {
    sendFields(new byte[0], new byte[][] { getSetting(12).getBytes(), getSetting(0).getBytes(), UiUtils.intToBytes(roomId), UiUtils.intToBytes(mode), password.getBytes() });
  }
  
  public final void sendJoinRoom(int paramInt1, int paramInt2, long paramLong1, long paramLong2, int paramInt3)
  {
    sendFields(new byte[0], new byte[][] { UiUtils.intToBytes(paramInt1), UiUtils.intToBytes(paramInt2), UiUtils.longToBytes(paramLong1), UiUtils.longToBytes(paramLong2), UiUtils.longToBytes(paramInt3) });
  }
  
  public final void sendQuery(int gameId, long userId)
  {
    sendFields(new byte[0], new byte[][] { UiUtils.intToBytes(gameId), UiUtils.longToBytes(userId) });
  }
  
  public final void sendRangeQuery(int paramInt, long paramLong1, long paramLong2)
  {
    sendFields(new byte[0], new byte[][] { UiUtils.intToBytes(paramInt), UiUtils.longToBytes(paramLong1), UiUtils.longToBytes(paramLong2) });
  }
  
  /**
   * Bypasses sendFields, so an empty array reaches send with no separators.
   */
  public final void sendHeartbeat()
  {
    send(new byte[0]);
  }
  
  public final void sendIntTriple(int paramInt1, int paramInt2, int paramInt3)
  {
    sendFields(new byte[0], new byte[][] { UiUtils.intToBytes(paramInt1), UiUtils.intToBytes(paramInt2), UiUtils.intToBytes(paramInt3) });
  }
  
  public final void sendUserAction(long paramLong, int paramInt)
  {
    sendFields(new byte[0], new byte[][] { UiUtils.longToBytes(paramLong), UiUtils.intToBytes(paramInt) });
  }
  
  public final void sendUserQuery(long paramLong, int paramInt)
  {
    sendFields(new byte[0], new byte[][] { UiUtils.longToBytes(paramLong), UiUtils.intToBytes(paramInt) });
  }
  
  public final void sendUserOption(int paramInt1, int paramInt2)
  {
    sendFields(new byte[0], new byte[][] { getSetting(0).getBytes(), UiUtils.intToBytes(paramInt1), UiUtils.intToBytes(paramInt2) });
  }
  
  /**
   * A null target means the current user id from slot 0.
   */
  public final void requestUserInfo(String paramString, int paramInt1, int paramInt2)
  {
    if (paramString == null) {
      paramString = getSetting(0);
    }
    sendFields(new byte[0], new byte[][] { paramString.getBytes(), UiUtils.intToBytes(paramInt1), UiUtils.intToBytes(paramInt2), UiUtils.intToBytes(getOpId()), UiUtils.intToBytes(getSpId()) });
  }
  
  public final void sendBytes(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5)
  {
    sendFields(new byte[0], new byte[][] { paramString1.getBytes(), UiUtils.intToBytes(0), paramString2.getBytes(), paramString3.getBytes(), paramString4.getBytes(), paramString5.getBytes() });
  }
  
  public final void sendInt(int paramInt)
  {
    sendFields(new byte[0], new byte[][] { UiUtils.intToBytes(paramInt) });
  }
  
  // Ids below 4 carry an extra trailing int field.
  public final void sendChat(long recipientId, int kind, String content, int cost)
  {
    if (recipientId < 4L)
    {
      sendFields(new byte[0], new byte[][] { UiUtils.longToBytes(recipientId), UiUtils.intToBytes(kind), UiUtils.escapeString(content).getBytes(), UiUtils.intToBytes(cost) });
    }
    else
    {
      sendFields(new byte[0], new byte[][] { UiUtils.longToBytes(recipientId), UiUtils.intToBytes(kind), UiUtils.escapeString(content).getBytes() });
    }
  }
  
  public final void sendUserCommand(long paramLong, int paramInt)
  {
    sendFields(new byte[0], new byte[][] { UiUtils.longToBytes(paramLong), UiUtils.intToBytes(paramInt) });
  }
  
  /**
   * Slots 5, 6 and 7 are parsed as longs, so an unset slot is sent as -1.
   */
  public final void sendScore(long paramLong1, int paramInt, long paramLong2)
  {
    sendFields(new byte[0], new byte[][] { UiUtils.longToBytes(paramLong1), UiUtils.longToBytes(paramInt), UiUtils.longToBytes(Long.parseLong(getSetting(5))), UiUtils.longToBytes(Long.parseLong(getSetting(6))), UiUtils.longToBytes(Long.parseLong(getSetting(7))), UiUtils.longToBytes(paramLong2) });
  }
  
  public final void sendNote(long userId, long targetId, int gameId, int roomId, String text)
  {
    sendFields(new byte[0], new byte[][] { UiUtils.longToBytes(userId), UiUtils.longToBytes(targetId), UiUtils.longToBytes(gameId), UiUtils.longToBytes(roomId), text.getBytes() });
  }
  
  public final void sendMessage(long paramLong1, long paramLong2, int paramInt1, long paramLong3, int paramInt2, String paramString)
  {
    sendFields(new byte[0], new byte[][] { UiUtils.longToBytes(paramLong1), UiUtils.longToBytes(paramLong2), UiUtils.longToBytes(paramInt1), UiUtils.longToBytes(paramLong3), UiUtils.longToBytes(paramInt2), UiUtils.escapeString(paramString).getBytes() });
  }
  
  /**
   * The screen is stored before the leave request goes out, so the onLeaveRoom call that handles
   * the reply can find it.
   */
  public final void setResumeScreen(BaseScreen screen)
  {
    this.resumeScreen = screen;
    this.gameCanvas.setWindowStatus(null);
    sendLeaveRoom();
  }
  
  public final void onLeaveRoom(boolean allowed)
  {
    this.gameCanvas.hideHint();
    if (allowed)
    {
      String str = getSetting(9);
      // Slot 9 is read before resetRoomSettings clears it to ""; read afterwards, this check would
      // always be false.
      int i = (!str.equals("-1")) && (str.length() > 0) ? 1 : 0;
      setBusy(false);
      resetRoomSettings();
      try
      {
        if (this.resumeScreen != null) {
          this.gameCanvas.setWindow(this.resumeScreen);
        }
        refreshSession();
      }
      catch (Exception localException) {}
      // The pending room is entered only when slot 9 was set and no resume screen was requested.
      if ((i != 0) && (this.resumeScreen == null)) {
        enterPendingRoom();
      }
    }
    else
    {
      this.gameCanvas.enqueueNotice(null, "\u4f3a\u670d\u5668\u66ab\u4e0d\u5141\u8a31\u60a8\u96e2\u958b\u904a\u6232\u3002");
    }
    // Cleared whether or not the server allowed leaving.
    this.resumeScreen = null;
  }
  
  /**
   * Without a stored invitation nothing happens. The room slots are written before switchStage and
   * the join request, so later screens can read the target room. Slot 14 then becomes "1" and the
   * window switches to getProfile(). Every invitation string must parse as a number.
   */
  public final void enterPendingRoom()
  {
    String[] invitation;
    if ((invitation = this.pendingResult) == null) {
      return;
    }
    int gameId = Integer.parseInt(invitation[0]);
    int roomId = Integer.parseInt(invitation[1]);
    int seatCount = Integer.parseInt(invitation[3]);
    int roomMode = Integer.parseInt(invitation[4]);
    setSetting(12, gameId + "");
    setSetting(13, roomId + "");
    setSetting(33, seatCount + "");
    setSetting(44, roomMode + "");
    switchStage(gameId);
    sendJoinRoom(gameId, roomId, Integer.parseInt(invitation[2]), Long.parseLong(getSetting(0)), 0);
    setSetting(14, "1");
    clearFriend();
    this.gameCanvas.setWindow(getProfile());
  }
  
  /**
   * The current slot 12 value goes into the packet before the slot is reset to "0".
   */
  public final void sendLeaveRoom()
  {
    sendFields(new byte[0], new byte[][] { getSetting(12).getBytes(), getSetting(0).getBytes(), (gameIds[0] + "").getBytes() });
    setSetting(12, "0");
  }
  
  public final void sendUserIntPair(long paramLong, int paramInt1, int paramInt2)
  {
    sendFields(new byte[0], new byte[][] { UiUtils.longToBytes(paramLong), UiUtils.intToBytes(paramInt1), UiUtils.intToBytes(paramInt2) });
  }
  
  public final void sendIdLong(int gameId, long userId)
  {
    sendFields(new byte[0], new byte[][] { UiUtils.intToBytes(gameId), UiUtils.longToBytes(userId) });
  }
  
  public final void sendEmptyPacket()
  {
    send(new byte[0]);
  }
  
  public final void sendItemTrade(long paramLong, int paramInt1, int paramInt2)
  {
    sendFields(new byte[0], new byte[][] { UiUtils.longToBytes(paramLong), UiUtils.intToBytes(paramInt1), UiUtils.intToBytes(paramInt2), "0".getBytes() });
  }
  
  /**
   * true sends action 5 and false sends action 6, with slot 0 as the user id.
   */
  public final void sendToggle(boolean on)
  {
    sendItemTrade(Long.parseLong(getSetting(0)), on ? 5 : 6, 0);
  }
  
  public final void sendSearch(String paramString, int paramInt1, int paramInt2, int paramInt3)
  {
    sendFields(new byte[0], new byte[][] { UiUtils.escapeString(paramString).getBytes(), UiUtils.intToBytes(paramInt1), UiUtils.intToBytes(paramInt2), UiUtils.intToBytes(paramInt3) });
  }
  
  public final void sendGameRequest(int paramInt1, long paramLong1, int paramInt2, long paramLong2)
  {
    sendFields(new byte[0], new byte[][] { UiUtils.intToBytes(paramInt1), UiUtils.longToBytes(paramLong1), UiUtils.intToBytes(paramInt2), UiUtils.longToBytes(paramLong2), UiUtils.intToBytes(Integer.parseInt(getSetting(12))), UiUtils.intToBytes(this.gameMode) });
  }
  
  public final void sendIntPair(int paramInt1, int paramInt2)
  {
    sendFields(new byte[0], new byte[][] { UiUtils.intToBytes(paramInt1), UiUtils.intToBytes(paramInt2) });
  }
  
  /**
   * The same id as the current one keeps the existing sender. Otherwise a new sender is built; it
   * is installed and its id recorded only when a connection exists. For example, in the
   * constructor currentGameId is 0 and the connection is null, so a sender is created but the id
   * stays 0.
   */
  public final void switchStage(int paramInt)
  {
    if (paramInt == this.currentGameId) {
      return;
    }
    this.packetSender = new PacketSender(this);
    if ((this.connection != null) && (paramInt != this.currentGameId))
    {
      this.currentGameId = paramInt;
      this.packetSender.installHandler(this.connection);
    }
  }
  
  public final void initUpdater()
  {
    this.updater = new Updater(this);
  }
  
  /**
   * Ids of 0 or less, and ids not found in descriptionIds, return the empty string; otherwise the
   * entry at the same position in descriptions is returned.
   */
  public static String getDescription(int id)
  {
    int index = -1;
    if (id > 0) {
      index = UiUtils.indexOf(id, descriptionIds);
    }
    if (index != -1) {
      return descriptions[index];
    }
    return "";
  }
}
