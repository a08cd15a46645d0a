/*
 * Works through a phone-number and subscription check for a game client as a chain of one-shot
 * java.util.Timer tasks. Each task sets the shared state field when it is built. When it fires, it
 * branches on that field to one step: read the number (from the JAD, or over HTTP on platform code
 * 21), query paid subscription, query free-trial status, show a confirm screen, fetch an order,
 * subscribe, and log in. Steps either schedule the next task or put a dialog or message screen on
 * the game canvas. startStep, checkPendingOrder and resumeAfterPayment let outside callers move
 * the chain on, and every HTTP query goes through httpGet, which yields null on any failure.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** 资费流程处理 */

public final class Updater {
    /**
     * State codes are stored in state and matched by the branching in every TimerTask. They are
     * compared only for equality, so their numeric order carries no meaning, and the initial value
     * 0 matches none of them.
     */
    static final int STATE_LOAD_MDN = 1;
    static final int STATE_FETCH_MDN = 3;
    static final int STATE_SHOW_CONFIRM = 4;
    static final int STATE_REGISTER = 5;
    static final int STATE_CHECK_FREE_TRIAL = 10;
    static final int STATE_LOGIN_GAME = 9;
    static final int STATE_ORDER_PROCESS = 6;
    /**
     * Owning client, which supplies the canvas for dialogs, the display, settings, the network
     * connect and login, URL opening and app exit.
     */
    private GameClient midlet;
    private int spId;
    /**
     * Read once in the constructor. The value 21 selects the HTTP number lookup in
     * loadMdnAndSchedule and fetchMdn, and it is the only value for which completeOrder
     * subscribes.
     */
    private int platformCode;
    /**
     * Single timer shared by every step. java.util.Timer runs its tasks one after another on one
     * background thread, so the blocking HTTP calls and sleeps below run there and never overlap
     * each other.
     */
    private Timer timer;
    /**
     * Current step, written by each TimerTask's initializer through setState and read again when
     * the task fires. checkPendingOrder and resumeAfterPayment also branch on it.
     */
    private int state = 0;
    /**
     * Set by the login branch just before authenticateMdn runs, so any later task that fires in
     * STATE_LOGIN_GAME does nothing.
     */
    public boolean loginStarted = false;
    /**
     * Result of checkSubscription: -1 before a reply or for a "-1" code, 0 for "0:0" or any
     * unrecognised pair, 1 for "1:A", 2 for "1:B", 3 for "2:A".
     */
    private int paidState = -1;
    /**
     * Result of checkFreeTrial, mapped from the reply's prefix and length. It stays -1 until a
     * reply matches, which also lets checkFreeTrial query again on a later call.
     */
    private int trialState = -1;
    /**
     * Indexed by startStep's step argument; steps 1 to 5 open the matching entry through the
     * client.
     */
    private static final String[] serverUrls = {
        "http://mobile.carrier.example/checker/nogs/sp/msite/index.jsp?type=2&tourl=%2Fgamedown%2Fgamedown.do%3Fmethod%3DgetGameInfo%26hallGroupID%3D51%26sp%3D21", 
        "http://download.vendor.example:8080/dl/carrier/10011112121SES700.jad", 
        "http://download.vendor.example:8080/dl/carrier/10021112121SES700.jad", 
        "http://download.vendor.example:8080/dl/carrier/10771112121SES700.jad", 
        "http://download.vendor.example:8080/dl/carrier/10761112121SES700.jad", 
        "http://download.vendor.example:8080/dl/carrier/10121112121SES700.jad"};
    /**
     * Created afresh by each completeOrder call on platform 21.
     */
    private SubscribeClient client;
    /**
     * Number used in queries and login. fetchMdn ensures a leading "852", while a value read from
     * the User-MDN property is kept as given.
     */
    private String mdn = "";
    private String altMdn = "";      
    /**
     * When 1, the queries use altMdn instead of mdn, checkPendingOrder restarts the number fetch,
     * and resumeAfterPayment exits.
     */
    private int mdnIndex = 0;        
    /**
     * completeOrder continues after a successful subscribe only when this is 0; at 1 it returns
     * with nothing further scheduled.
     */
    private int loginPhase = 0;      
    /**
     * Set by startStep to 1 or 2 and sent as the aoc parameter by fetchGetInfo and
     * fetchSubscribeDb. The value 1 also makes completeOrder check the subscribe database.
     */
    private int verifyMode = -1;     
    /**
     * Parsed by handleOrderResponse from the text before '#' and passed to
     * SubscribeClient.subscribe.
     */
    private String orderId = null;

    /**
     * Caches the op and sp ids from the client and starts the chain in STATE_LOAD_MDN after 500
     * ms.
     */
    public Updater(GameClient midlet) {
        this.midlet = midlet;
        this.platformCode = midlet.getOpId();
        this.spId = midlet.getSpId();
        this.timer = new Timer();
        // The anonymous task's instance initializer runs as the task is built, so state switches
        // to the new step at once, before the delay. run() reads state again when it fires, so
        // whatever state holds at that moment decides the step.
        this.timer.schedule(new TimerTask() {
            private final Updater updater;

            {
                this.updater = Updater.this;
                Updater.setState(this.updater, Updater.STATE_LOAD_MDN);
            }

            public final void run() {
                if (Updater.getState(this.updater) == Updater.STATE_LOAD_MDN) {
                    Updater.invokeLoadMdn(this.updater);
                } else if (Updater.getState(this.updater) == Updater.STATE_FETCH_MDN) {
                    Updater.invokeFetchMdn(this.updater);
                } else if (Updater.getState(this.updater) == Updater.STATE_SHOW_CONFIRM) {
                    Updater.invokeCheckSubscription(this.updater);
                } else if (Updater.getState(this.updater) == Updater.STATE_ORDER_PROCESS) {
                    Updater.invokeHandleOrderResponse(this.updater);
                } else if (Updater.getState(this.updater) == Updater.STATE_CHECK_FREE_TRIAL) {
                    Updater.invokeCheckFreeTrial(this.updater);
                } else if (Updater.getState(this.updater) == Updater.STATE_REGISTER) {
                    Updater.invokeCompleteOrder(this.updater);
                } else if (Updater.getState(this.updater) == Updater.STATE_LOGIN_GAME && !this.updater.loginStarted) {
                    this.updater.loginStarted = true;
                    Updater.invokeAuthenticateMdn(this.updater);
                }
                // Cancels this task only; the shared timer stays usable for the next step.
                cancel();
            }
        }, 500L);
    }

    /**
     * First step. On platform 21 it shows a reading message and schedules the HTTP lookup.
     * Otherwise it takes the number from the User-MDN application property and, when present, goes
     * straight to the subscription check, skipping fetchMdn.
     */
    private void loadMdnAndSchedule() {
        Timer timer;
        TimerTask task;
        if (this.platformCode == 21) {
            midlet.gameCanvas.enqueueUrgent(null, "正在讀取手機號碼");
            timer = this.timer;
            task = new TimerTask() {
                private final Updater updater;

                {
                    this.updater = Updater.this;
                    Updater.setState(this.updater, Updater.STATE_FETCH_MDN);
                }

                public final void run() {
                    if (Updater.getState(this.updater) == Updater.STATE_LOAD_MDN) {
                        Updater.invokeLoadMdn(this.updater);
                    } else if (Updater.getState(this.updater) == Updater.STATE_FETCH_MDN) {
                        Updater.invokeFetchMdn(this.updater);
                    } else if (Updater.getState(this.updater) == Updater.STATE_SHOW_CONFIRM) {
                        Updater.invokeCheckSubscription(this.updater);
                    } else if (Updater.getState(this.updater) == Updater.STATE_ORDER_PROCESS) {
                        Updater.invokeHandleOrderResponse(this.updater);
                    } else if (Updater.getState(this.updater) == Updater.STATE_CHECK_FREE_TRIAL) {
                        Updater.invokeCheckFreeTrial(this.updater);
                    } else if (Updater.getState(this.updater) == Updater.STATE_REGISTER) {
                        Updater.invokeCompleteOrder(this.updater);
                    } else if (Updater.getState(this.updater) == Updater.STATE_LOGIN_GAME && !this.updater.loginStarted) {
                        this.updater.loginStarted = true;
                        Updater.invokeAuthenticateMdn(this.updater);
                    }
                    cancel();
                }
            };
        } else {
            // getAppProperty gives null when the descriptor lacks the key; null and empty both end
            // the chain with a dialog.
            this.mdn = midlet.midlet.getAppProperty("User-MDN");
            if (this.mdn == null || this.mdn.length() == 0) {
                midlet.gameCanvas.enqueueDialog(null, "Jad無手機號碼", 14, "確定", 0, null, -1);
                return;
            }
            timer = this.timer;
            task = new TimerTask() {
                private final Updater updater;

                {
                    this.updater = Updater.this;
                    Updater.setState(this.updater, Updater.STATE_SHOW_CONFIRM);
                }

                public final void run() {
                    if (Updater.getState(this.updater) == Updater.STATE_LOAD_MDN) {
                        Updater.invokeLoadMdn(this.updater);
                    } else if (Updater.getState(this.updater) == Updater.STATE_FETCH_MDN) {
                        Updater.invokeFetchMdn(this.updater);
                    } else if (Updater.getState(this.updater) == Updater.STATE_SHOW_CONFIRM) {
                        Updater.invokeCheckSubscription(this.updater);
                    } else if (Updater.getState(this.updater) == Updater.STATE_ORDER_PROCESS) {
                        Updater.invokeHandleOrderResponse(this.updater);
                    } else if (Updater.getState(this.updater) == Updater.STATE_CHECK_FREE_TRIAL) {
                        Updater.invokeCheckFreeTrial(this.updater);
                    } else if (Updater.getState(this.updater) == Updater.STATE_REGISTER) {
                        Updater.invokeCompleteOrder(this.updater);
                    } else if (Updater.getState(this.updater) == Updater.STATE_LOGIN_GAME && !this.updater.loginStarted) {
                        this.updater.loginStarted = true;
                        Updater.invokeAuthenticateMdn(this.updater);
                    }
                    cancel();
                }
            };
        }
        // Both branches share this one-second delay; the task's initializer has already set the
        // next state.
        timer.schedule(task, 1000L);
    }

    /**
     * Second step, on platform 21. spId 11 uses the alias endpoint and other sp ids the msisdn
     * endpoint; any other platform leaves result null and gets the dialog. A reply longer than
     * four characters becomes mdn and leads to the subscription check, while a reply of one to
     * four characters returns with no dialog and no further task.
     */
    private void fetchMdn() {
        String result = null;
        if (this.platformCode == 21) {
            if (this.spId == 11) {
                result = queryAlias("http://m1.carrier.example/games_e/getAlias.jsp");
            } else {
                result = queryMsisdn("http://m1.carrier.example/games_e/getMsisdn.jsp");
            }
        }
        if (result != null && result.length() != 0) {
            if (result.length() > 4) {
                this.mdn = result;
                // Adds "852" unless already present, e.g. "91234567" becomes "85291234567".
                // stripCountryCode removes it again for the on-screen text.
                if (this.mdn != null && !this.mdn.startsWith("852")) {
                    this.mdn = new StringBuffer("852").append(this.mdn).toString();
                }
                // Closes the reading message before queuing the verifying message.
                midlet.gameCanvas.closeDialog();
                midlet.gameCanvas.enqueueUrgent(null, new StringBuffer().append(stripCountryCode(this.mdn)).append("正在認證終端，請稍候").toString());
                this.timer.schedule(new TimerTask() {
                    private final Updater updater;

                    {
                        this.updater = Updater.this;
                        Updater.setState(this.updater, Updater.STATE_SHOW_CONFIRM);
                    }

                    public final void run() {
                        if (Updater.getState(this.updater) == Updater.STATE_LOAD_MDN) {
                            Updater.invokeLoadMdn(this.updater);
                        } else if (Updater.getState(this.updater) == Updater.STATE_FETCH_MDN) {
                            Updater.invokeFetchMdn(this.updater);
                        } else if (Updater.getState(this.updater) == Updater.STATE_SHOW_CONFIRM) {
                            Updater.invokeCheckSubscription(this.updater);
                        } else if (Updater.getState(this.updater) == Updater.STATE_ORDER_PROCESS) {
                            Updater.invokeHandleOrderResponse(this.updater);
                        } else if (Updater.getState(this.updater) == Updater.STATE_CHECK_FREE_TRIAL) {
                            Updater.invokeCheckFreeTrial(this.updater);
                        } else if (Updater.getState(this.updater) == Updater.STATE_REGISTER) {
                            Updater.invokeCompleteOrder(this.updater);
                        } else if (Updater.getState(this.updater) == Updater.STATE_LOGIN_GAME && !this.updater.loginStarted) {
                            this.updater.loginStarted = true;
                            Updater.invokeAuthenticateMdn(this.updater);
                        }
                        cancel();
                    }
                }, 1000L);
            }
            return;
        }
        midlet.gameCanvas.enqueueDialog(null,
                "無法取得手機號碼,本遊戲僅供3尊貴用戶試玩.如有疑問:12345678", 14, "確定", 0, null, -1);
    }

    /**
     * Sends a GET with a fixed User-Agent. A 3xx status returns the Location header value without
     * following it, and 200 returns the body decoded as UTF-8 and trimmed. Any other status throws
     * an IOException that, like every other exception here, is caught and turned into null.
     */
    private static String httpGet(String url) {
        HttpConnection connection = null;
        InputStream stream = null;
        Object placeholder = null;
        ByteArrayOutputStream output = null;
        String result;
        try {
            (connection = (HttpConnection) Connector.open(url)).setRequestProperty("User-Agent",
                    "ACS-NF/3.0 NEC-c616/");
            connection.setRequestMethod("GET");
            int responseCode;
            if ((responseCode = connection.getResponseCode()) >= 300 && responseCode < 400) {
                result = connection.getHeaderField("Location");
            } else {
                if (responseCode != 200) {
                    throw new IOException(new StringBuffer().append("HTTP Status:").append(responseCode).toString());
                }
                stream = connection.openInputStream();
                output = new ByteArrayOutputStream();
                int i = 0;
                int read;
                // Copies one byte at a time until end of stream, so the whole body is read whether
                // or not a length header is sent.
                while ((read = stream.read()) != -1) {
                    output.write(read);
                }
                result = new String(output.toByteArray(), "utf-8").trim();
            }
        } catch (Exception ex) {
            Object unused = null;
            // The finally block still runs after this return, closing whatever was opened.
            return null;
        } finally {
            // Each close has its own catch, so one failing close does not skip the others.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ex) {
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * A failed request yields the string "false", which lacks "msisdn=" and so counts as a miss
     * for the retry loops.
     */
    private String fetchMsisdn(String url) {
        String response;
        if ((response = httpGet(url)) != null) {
            return extractMsisdn(response);
        }
        return "false";
    }

    /**
     * Returns the text from "msisdn=" up to the first "</p></div>" after it, or failing that the
     * first "</p></td>", keeping "msisdn=" at the front. For example,
     * "<p>msisdn=85291234567</p></div>" gives "msisdn=85291234567". With no marker, or no
     * "msisdn=", it returns "false".
     */
    private static String extractMsisdn(String body) {
        if (body.indexOf("msisdn=") != -1) {
            if (body.indexOf("</p></div>") != -1) {
                return body.substring(body.indexOf("msisdn="), body.length())
                        .substring(0, body.substring(body.indexOf("msisdn="), body.length()).indexOf("</p></div>"));
            }
            if (body.indexOf("</p></td>") != -1) {
                return body.substring(body.indexOf("msisdn="), body.length())
                        .substring(0, body.substring(body.indexOf("msisdn="), body.length()).indexOf("</p></td>"));
            }
            return "false";
        }
        return "false";
    }

    /**
     * Takes everything after the first '=' in the body and drops three more characters, e.g.
     * "msisdn=85291234567" gives "91234567". The caller passes only text that contains "msisdn=".
     */
    private static String stripMsisdnPrefix(String body) {
        String result = "";
        if (body.indexOf("msisdn=") != -1) {
            result = body.substring(body.indexOf("=") + 1, body.length());
        }
        return result.substring(3);
    }

    /**
     * Makes up to three attempts with no pause between them. It returns the stripped number from
     * the first reply containing "msisdn=", otherwise the empty string, which fetchMdn treats as
     * no number.
     */
    private String queryMsisdn(String url) {
        Object placeholder = null;
        for (int i = 0; i < 3; i++) {
            String response;
            if ((response = fetchMsisdn(url)).indexOf("msisdn=") != -1) {
                return stripMsisdnPrefix(response);
            }
        }
        return "";
    }

    /**
     * Same retry pattern as queryMsisdn, but a reply must also contain "alias" to be accepted.
     */
    private String queryAlias(String url) {
        Object placeholder = null;
        for (int i = 0; i < 3; i++) {
            String response;
            if ((response = fetchMsisdn(url)).indexOf("msisdn=") != -1 && response.indexOf("alias") != -1) {
                return extractAlias(response);
            }
        }
        return "";
    }

    /**
     * Keeps the text between the first '=' and "alias=", cut to its last eight characters when
     * longer. For example, "msisdn=85291234567alias=x" gives "85291234567", then "91234567".
     */
    private static String extractAlias(String body) {
        String result = "";
        String detail;
        if (body.indexOf("msisdn=") != -1
                && (result = (detail = body.substring(body.indexOf("=") + 1, body.length()))
                        .substring(0, detail.indexOf("alias="))).length() > 8) {
            result = result.substring(result.length() - 8);
        }
        return result;
    }

    /**
     * Third step. Tries fetchSubscribeInfo up to three times with 300 ms pauses, then maps the
     * "code:detail" reply to paidState. Unless that result is -1, it schedules the free-trial
     * check after one second.
     */
    private void checkSubscription() {
        String response = null;
        for (int i = 0; i < 3; i++) {
            if ((response = fetchSubscribeInfo()) != null)
                break;
            UiUtils.sleep(300L);
        }
        if (response == null) {
            midlet.gameCanvas.enqueueDialog(null, "無法獲得3遊戲服務訂購信息,請稍後再試!", 14, "確定",
                    0, null, -1);
            return;
        }
        // The reply is split at its first colon, e.g. "1:B" gives code "1", detail "B" and
        // paidState 2. The split expects the reply to contain a colon.
        String code = response.substring(0, response.indexOf(":"));
        String detail = response.substring(response.indexOf(":") + 1, response.length());
        if (code.equals("-1")) {
            this.paidState = -1;
        } else if (code.equals("0") && detail.equals("0")) {
            this.paidState = 0;
        } else if (code.equals("1") && detail.equals("A")) {
            this.paidState = 1;
        } else if (code.equals("2") && detail.equals("A")) {
            this.paidState = 3;
        } else if (code.equals("1") && detail.equals("B")) {
            this.paidState = 2;
        } else {
            this.paidState = 0;
        }
        // Only a "-1" code reaches the dialog below.
        if (this.paidState != -1) {
            this.timer.schedule(new TimerTask() {
                private final Updater updater;

                {
                    this.updater = Updater.this;
                    Updater.setState(this.updater, Updater.STATE_CHECK_FREE_TRIAL);
                }

                public final void run() {
                    if (Updater.getState(this.updater) == Updater.STATE_LOAD_MDN) {
                        Updater.invokeLoadMdn(this.updater);
                    } else if (Updater.getState(this.updater) == Updater.STATE_FETCH_MDN) {
                        Updater.invokeFetchMdn(this.updater);
                    } else if (Updater.getState(this.updater) == Updater.STATE_SHOW_CONFIRM) {
                        Updater.invokeCheckSubscription(this.updater);
                    } else if (Updater.getState(this.updater) == Updater.STATE_ORDER_PROCESS) {
                        Updater.invokeHandleOrderResponse(this.updater);
                    } else if (Updater.getState(this.updater) == Updater.STATE_CHECK_FREE_TRIAL) {
                        Updater.invokeCheckFreeTrial(this.updater);
                    } else if (Updater.getState(this.updater) == Updater.STATE_REGISTER) {
                        Updater.invokeCompleteOrder(this.updater);
                    } else if (Updater.getState(this.updater) == Updater.STATE_LOGIN_GAME && !this.updater.loginStarted) {
                        this.updater.loginStarted = true;
                        Updater.invokeAuthenticateMdn(this.updater);
                    }
                    cancel();
                }
            }, 1000L);
            return;
        }
        midlet.gameCanvas.enqueueDialog(null, "無法獲得3遊戲服務訂購信息,請稍後再試!", 14, "確定",
                0, null, -1);
    }

    /**
     * Fourth step, which runs only while trialState is negative. After up to three tries with 300
     * ms pauses, a "0:", "1:" or "2:" prefix with total length at most 3 (e.g. "0:" or "0:x")
     * gives 0, 4 or 6, and a longer reply gives 1, 2 or 5. "-1:" gives -1, and other replies leave
     * the value unchanged.
     */
    private void checkFreeTrial() {
        if (this.trialState < 0) {
            String response = null;
            for (int i = 0; i < 3; i++) {
                if ((response = fetchPreloadInfo()) != null)
                    break;
                UiUtils.sleep(300L);
            }
            if (response == null) {
                midlet.gameCanvas.enqueueDialog(null, "無法獲得遊戲免費試玩服務訂購信息,請稍後再試!", 14, "確定",
                        0, null, -1);
                return;
            }
            if (response.startsWith("-1:")) {
                this.trialState = -1;
            } else if (response.startsWith("0:") && response.length() <= 3) {
                this.trialState = 0;
            } else if (response.startsWith("0:") && response.length() > 3) {
                this.trialState = 1;
            } else if (response.startsWith("1:") && response.length() > 3) {
                this.trialState = 2;
            } else if (response.startsWith("1:") && response.length() <= 3) {
                this.trialState = 4;
            } else if (response.startsWith("2:") && response.length() > 3) {
                this.trialState = 5;
            } else if (response.startsWith("2:") && response.length() <= 3) {
                this.trialState = 6;
            }
            // paidState 1 or 2 takes priority and passes false; paidState 0 and 3 fall through to
            // the trial cases. Trial values 0, 2, 4 and 6 pass true, 1 and 5 pass false, and -1
            // gets the dialog.
            if (this.paidState == 1 || this.paidState == 2) {
                showConfirmScreen(false);
                return;
            } else if (this.trialState == 0) {
                showConfirmScreen(true);
                return;
            } else if (this.trialState == 1) {
                showConfirmScreen(false);
                return;
            } else if (this.trialState == 5) {
                showConfirmScreen(false);
                return;
            } else if (this.trialState == 6) {
                showConfirmScreen(true);
                return;
            } else if (this.trialState == 2 || this.trialState == 4) {
                showConfirmScreen(true);
                return;
            }
            midlet.gameCanvas.enqueueDialog(null, "無法獲得遊戲免費試玩服務訂購信息,請稍後再試!", 14, "確定",
                    0, null, -1);
        }
    }

    /**
     * Replaces the canvas window with an ImageGrid built with the given flag, then brings the
     * canvas to the front.
     */
    private void showConfirmScreen(boolean flag) {
        midlet.gameCanvas.setWindow(new ImageGrid(this.midlet, midlet.gameCanvas, flag));
        midlet.display.setCurrent(midlet.gameCanvas);
    }

    /**
     * Removes a leading "852" for display, e.g. "85291234567" gives "91234567". null and numbers
     * without that prefix come back unchanged.
     */
    private static String stripCountryCode(String msisdn) {
        String result = msisdn;
        if (msisdn != null && result.startsWith("852")) {
            result = result.substring(3, result.length());
        }
        return result;
    }

    /**
     * Brings the canvas forward, closes any open dialog, then queues the text as an urgent
     * message; used before each step that makes the user wait.
     */
    private void showLoadingMessage(String text) {
        midlet.display.setCurrent(midlet.gameCanvas);
        midlet.gameCanvas.closeDialog();
        midlet.gameCanvas.enqueueUrgent(null, text);
    }

    /**
     * Runs in STATE_REGISTER, on platform 21 only. Subscribes with orderId, the number 0 parsed
     * from "000000", and 1. A result of 200 leads on to login, while any other result shows a
     * failure message screen.
     */
    private void completeOrder() {
        if (platformCode == 21) {
            this.client = new SubscribeClient();
            String orderId = this.orderId;
            String spIdText = String.valueOf("000000");
            int code = this.client.subscribe(orderId, Integer.parseInt(spIdText), 1);
            if (code == 200) {
                if (loginPhase == 1) {
                    return;
                }
                if (loginPhase == 0) {
                    // With verifyMode 1, the subscribe database is queried, and a "-1" code or a
                    // "0:0" reply sets an error message screen. The login message and task below
                    // follow whatever the reply.
                    if (verifyMode == 1) {
                        String response;
                        String detail = (response = fetchSubscribeDb(this.verifyMode)).substring(
                                response.indexOf(":") + 1, response.length());
                        if (response == null || response.substring(0, response.indexOf(":")).equals("-1")
                                || detail.equals("0") && response.substring(0, response.indexOf(":")).equals("0")) {
                            midlet.gameCanvas.setWindow(midlet.getMessageScreen(20,
                                    "系統異常,註冊失敗！請重試或致電12345678"));
                        }
                    }
                    showLoadingMessage(new StringBuffer().append(stripCountryCode(this.mdn)).append("正在登入遊戲... ")
                            .toString());
                    // Hands off to authenticateMdn after 500 ms.
                    this.timer.schedule(new TimerTask() {
                        private final Updater updater;

                        {
                            this.updater = Updater.this;
                            Updater.setState(this.updater, Updater.STATE_LOGIN_GAME);
                        }

                        public final void run() {
                            if (Updater.getState(this.updater) == Updater.STATE_LOAD_MDN) {
                                Updater.invokeLoadMdn(this.updater);
                            } else if (Updater.getState(this.updater) == Updater.STATE_FETCH_MDN) {
                                Updater.invokeFetchMdn(this.updater);
                            } else if (Updater.getState(this.updater) == Updater.STATE_SHOW_CONFIRM) {
                                Updater.invokeCheckSubscription(this.updater);
                            } else if (Updater.getState(this.updater) == Updater.STATE_ORDER_PROCESS) {
                                Updater.invokeHandleOrderResponse(this.updater);
                            } else if (Updater.getState(this.updater) == Updater.STATE_CHECK_FREE_TRIAL) {
                                Updater.invokeCheckFreeTrial(this.updater);
                            } else if (Updater.getState(this.updater) == Updater.STATE_REGISTER) {
                                Updater.invokeCompleteOrder(this.updater);
                            } else if (Updater.getState(this.updater) == Updater.STATE_LOGIN_GAME
                                    && !this.updater.loginStarted) {
                                this.updater.loginStarted = true;
                                Updater.invokeAuthenticateMdn(this.updater);
                            }
                            cancel();
                        }
                    }, 500L);
                    return;
                }
            } else {
                midlet.gameCanvas.setWindow(midlet.getMessageScreen(20, "訂購遊戲服務失敗,請稍後再試!如有疑問:12345678"));
                midlet.display.setCurrent(midlet.gameCanvas);
            }
        }
    }

    /**
     * Runs in STATE_ORDER_PROCESS and expects "OK:orderId#message" from fetchGetInfo. For example,
     * "OK:A17#Hello" sets orderId "A17" and shows a message screen reading "Hello". A code other
     * than OK queues a dialog.
     */
    private void handleOrderResponse() {
        String response;
        String code = (response = fetchGetInfo(verifyMode)).substring(0, response.indexOf(":"));
        String detail;
        if ((detail = response.substring(response.indexOf(":") + 1, response.length())) == null || !code.equals("OK")) {
            midlet.gameCanvas.enqueueDialog(null, "無法獲得付費信息,請稍後再試!", 14, "確定",
                    0, null, -1);
        }
        this.orderId = detail.substring(0, detail.indexOf("#"));
        String message = detail.substring(detail.indexOf("#") + 1, detail.length());
        if (this.orderId == null || !code.equals("OK")) {
            midlet.gameCanvas.enqueueDialog(null, "訂購遊戲服務失敗,請稍後再試!如有疑問:12345678!", 14, "確定",
                    0, null, -1);
        }
        midlet.gameCanvas.setWindow(midlet.getMessageScreen(20, message));
        midlet.display.setCurrent(midlet.gameCanvas);
    }

    /**
     * Builds the subscription query from the active number and the first game id, and returns
     * httpGet's result, or null on failure.
     */
    private String fetchSubscribeInfo() {
        StringBuffer buffer;
        (buffer = new StringBuffer())
                .append("http://info.vendor.example:9566/carrier/auth/carrier_subscribeinfo.jsp");
        buffer.append("?mdn=");
        buffer.append(this.mdnIndex == 0 ? this.mdn : this.altMdn);
        buffer.append("&gameid=");
        buffer.append(GameClient.gameIds[0]);
        return httpGet(buffer.toString());
    }

    /**
     * Reads the sp id from the client on each call rather than using the cached spId field.
     */
    private String fetchPreloadInfo() {
        StringBuffer buffer;
        (buffer = new StringBuffer())
                .append("http://info.vendor.example:9566/carrier/auth/preload_3_subscribeinfo_mas.jsp");
        buffer.append("?sp=");
        buffer.append(midlet.getSpId());
        buffer.append("&mdn=");
        buffer.append(this.mdnIndex == 0 ? this.mdn : this.altMdn);
        return httpGet(buffer.toString());
    }

    /**
     * Sends verifyMode as aoc; handleOrderResponse parses the reply.
     */
    private String fetchGetInfo(int code) {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append("http://info.vendor.example:9566/carrier/auth/preload_3_getinfo.jsp");
        buffer.append("?aoc=");
        buffer.append(code);
        return httpGet(buffer.toString());
    }

    /**
     * Sends verifyMode, mdn and a verify value derived from mdn.
     */
    private String fetchSubscribeDb(int code) {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append("http://info.vendor.example:9566/carrier/auth/preload_3_subscribe_masdb.jsp");
        buffer.append("?aoc=");
        buffer.append(code);
        buffer.append("&mdn=");
        buffer.append(this.mdn);
        // verify is the first five and last five characters of mdn read as integers, summed and
        // divided by 3 with truncation, e.g. "85291234567" gives (85291 + 34567) / 3 = 39952. A
        // shorter or non-numeric mdn makes the parse throw, which leaves 0.
        int verify = 0;
        try {
            verify = (Integer.parseInt(this.mdn.substring(0, 5))
                    + Integer.parseInt(this.mdn.substring(this.mdn.length() - 5, this.mdn.length()))) / 3;
        } catch (Exception exception) {
        }
        buffer.append("&verify=");
        buffer.append(verify);
        return httpGet(buffer.toString());
    }

    /**
     * Last step. Turns off the canvas loading flag and normalises the number, then stores it as
     * setting 48, connects, and sends the login with an empty second argument and type 8.
     */
    private void authenticateMdn() {
        midlet.gameCanvas.loading = false;
        String msisdn;
        // A number longer than eight characters loses its first three: "85291234567" becomes
        // "91234567", while "91234567" is kept as it is.
        if ((msisdn = this.mdn) != null && msisdn.length() > 8) {
            msisdn = msisdn.substring(3, msisdn.length());
        }
        // Numbers starting with 6, 9 or 5 get "852" put back, e.g. "91234567" becomes
        // "85291234567". Others show a dialog and continue unprefixed.
        if (msisdn == null
                || !msisdn.startsWith("6") && !msisdn.startsWith("9") && !msisdn.startsWith("5")) {
            midlet.gameCanvas.enqueueDialog(null, "暫時未能識別你的手機號碼！請致電：852 12345678", 14, "確定",
                    0, null, -1);
        } else {
            msisdn = new StringBuffer("852").append(msisdn).toString();
        }
        midlet.setSetting(48, msisdn);
        midlet.connect();
        // An empty string skips the login and shows a dialog instead.
        if (msisdn != null && !msisdn.equals("")) {
            midlet.sendLogin(msisdn, "", 8);
            return;
        }
        midlet.gameCanvas.enqueueDialog(null, "認證失敗(null)，電話號碼為空，請致電客服852 12345678", 14, "確定",
                0, null, -1);
    }

    /**
     * Step 0 picks the next stage from paidState and trialState. Trial 0 sets verifyMode 1 and
     * orders; paidState 0 with trial 1 or 5 sets verifyMode 2 and orders. paidState above 0 with
     * trial 1 or 5, or trial 2 or 4, goes straight to login, and anything else, including trial 6,
     * gets the dialog.
     */
    public final void startStep(int step) {
        if (step == 0) {
            if (this.trialState == 0) {
                this.verifyMode = 1;
                showLoadingMessage(new StringBuffer().append(stripCountryCode(this.mdn)).append("正在認證終端，請稍候")
                        .toString());
                this.timer.schedule(new TimerTask() {
                    private final Updater updater;

                    {
                        this.updater = Updater.this;
                        Updater.setState(this.updater, Updater.STATE_ORDER_PROCESS);
                    }

                    public final void run() {
                        if (Updater.getState(this.updater) == Updater.STATE_LOAD_MDN) {
                            Updater.invokeLoadMdn(this.updater);
                        } else if (Updater.getState(this.updater) == Updater.STATE_FETCH_MDN) {
                            Updater.invokeFetchMdn(this.updater);
                        } else if (Updater.getState(this.updater) == Updater.STATE_SHOW_CONFIRM) {
                            Updater.invokeCheckSubscription(this.updater);
                        } else if (Updater.getState(this.updater) == Updater.STATE_ORDER_PROCESS) {
                            Updater.invokeHandleOrderResponse(this.updater);
                        } else if (Updater.getState(this.updater) == Updater.STATE_CHECK_FREE_TRIAL) {
                            Updater.invokeCheckFreeTrial(this.updater);
                        } else if (Updater.getState(this.updater) == Updater.STATE_REGISTER) {
                            Updater.invokeCompleteOrder(this.updater);
                        } else if (Updater.getState(this.updater) == Updater.STATE_LOGIN_GAME
                                && !this.updater.loginStarted) {
                            this.updater.loginStarted = true;
                            Updater.invokeAuthenticateMdn(this.updater);
                        }
                        cancel();
                    }
                }, 100L);
                return;
            } else if (this.paidState == 0 && (this.trialState == 1 || this.trialState == 5)) {
                this.verifyMode = 2;
                showLoadingMessage(new StringBuffer().append(stripCountryCode(this.mdn)).append("正在認證終端，請稍候")
                        .toString());
                this.timer.schedule(new TimerTask() {
                    private final Updater updater;

                    {
                        this.updater = Updater.this;
                        Updater.setState(this.updater, Updater.STATE_ORDER_PROCESS);
                    }

                    public final void run() {
                        if (Updater.getState(this.updater) == Updater.STATE_LOAD_MDN) {
                            Updater.invokeLoadMdn(this.updater);
                        } else if (Updater.getState(this.updater) == Updater.STATE_FETCH_MDN) {
                            Updater.invokeFetchMdn(this.updater);
                        } else if (Updater.getState(this.updater) == Updater.STATE_SHOW_CONFIRM) {
                            Updater.invokeCheckSubscription(this.updater);
                        } else if (Updater.getState(this.updater) == Updater.STATE_ORDER_PROCESS) {
                            Updater.invokeHandleOrderResponse(this.updater);
                        } else if (Updater.getState(this.updater) == Updater.STATE_CHECK_FREE_TRIAL) {
                            Updater.invokeCheckFreeTrial(this.updater);
                        } else if (Updater.getState(this.updater) == Updater.STATE_REGISTER) {
                            Updater.invokeCompleteOrder(this.updater);
                        } else if (Updater.getState(this.updater) == Updater.STATE_LOGIN_GAME
                                && !this.updater.loginStarted) {
                            this.updater.loginStarted = true;
                            Updater.invokeAuthenticateMdn(this.updater);
                        }
                        cancel();
                    }
                }, 100L);
                return;
            } else if (this.paidState > 0 && (this.trialState == 1 || this.trialState == 5)) {
                showLoadingMessage(new StringBuffer().append(stripCountryCode(this.mdn)).append("正在登入遊戲... ")
                        .toString());
                this.timer.schedule(new TimerTask() {
                    private final Updater updater;

                    {
                        this.updater = Updater.this;
                        Updater.setState(this.updater, Updater.STATE_LOGIN_GAME);
                    }

                    public final void run() {
                        if (Updater.getState(this.updater) == Updater.STATE_LOAD_MDN) {
                            Updater.invokeLoadMdn(this.updater);
                        } else if (Updater.getState(this.updater) == Updater.STATE_FETCH_MDN) {
                            Updater.invokeFetchMdn(this.updater);
                        } else if (Updater.getState(this.updater) == Updater.STATE_SHOW_CONFIRM) {
                            Updater.invokeCheckSubscription(this.updater);
                        } else if (Updater.getState(this.updater) == Updater.STATE_ORDER_PROCESS) {
                            Updater.invokeHandleOrderResponse(this.updater);
                        } else if (Updater.getState(this.updater) == Updater.STATE_CHECK_FREE_TRIAL) {
                            Updater.invokeCheckFreeTrial(this.updater);
                        } else if (Updater.getState(this.updater) == Updater.STATE_REGISTER) {
                            Updater.invokeCompleteOrder(this.updater);
                        } else if (Updater.getState(this.updater) == Updater.STATE_LOGIN_GAME
                                && !this.updater.loginStarted) {
                            this.updater.loginStarted = true;
                            Updater.invokeAuthenticateMdn(this.updater);
                        }
                        cancel();
                    }
                }, 500L);
                return;
            } else if (this.trialState == 2 || this.trialState == 4) {
                showLoadingMessage(new StringBuffer().append(stripCountryCode(this.mdn)).append("正在登入遊戲... ")
                        .toString());
                this.timer.schedule(new TimerTask() {
                    private final Updater updater;

                    {
                        this.updater = Updater.this;
                        Updater.setState(this.updater, Updater.STATE_LOGIN_GAME);
                    }

                    public final void run() {
                        if (Updater.getState(this.updater) == Updater.STATE_LOAD_MDN) {
                            Updater.invokeLoadMdn(this.updater);
                        } else if (Updater.getState(this.updater) == Updater.STATE_FETCH_MDN) {
                            Updater.invokeFetchMdn(this.updater);
                        } else if (Updater.getState(this.updater) == Updater.STATE_SHOW_CONFIRM) {
                            Updater.invokeCheckSubscription(this.updater);
                        } else if (Updater.getState(this.updater) == Updater.STATE_ORDER_PROCESS) {
                            Updater.invokeHandleOrderResponse(this.updater);
                        } else if (Updater.getState(this.updater) == Updater.STATE_CHECK_FREE_TRIAL) {
                            Updater.invokeCheckFreeTrial(this.updater);
                        } else if (Updater.getState(this.updater) == Updater.STATE_REGISTER) {
                            Updater.invokeCompleteOrder(this.updater);
                        } else if (Updater.getState(this.updater) == Updater.STATE_LOGIN_GAME
                                && !this.updater.loginStarted) {
                            this.updater.loginStarted = true;
                            Updater.invokeAuthenticateMdn(this.updater);
                        }
                        cancel();
                    }
                }, 500L);
                return;
            }
            midlet.gameCanvas.enqueueDialog(null, "認證失敗(unknow)，請致電客服12345678", 14, "確定", 0, null, -1);
        } else if (step >= 1 && step <= serverUrls.length - 1) {
            midlet.openUrl(serverUrls[step]);
        }
    }

    /**
     * Exits when the alternate number is active or the chain is in the order or subscribe step;
     * otherwise does nothing.
     */
    public final void resumeAfterPayment() {
        if (this.mdnIndex == 1 || this.state == STATE_ORDER_PROCESS || this.state == STATE_REGISTER) {
            midlet.exitApp();
        }
    }

    /**
     * Moves the chain on. With the alternate number it refetches the number after 100 ms. In
     * STATE_ORDER_PROCESS it shows an ordering message and moves to completeOrder after 500 ms,
     * and in STATE_REGISTER it exits.
     */
    public final void checkPendingOrder() {
        if (this.mdnIndex == 1) {
            this.timer.schedule(new TimerTask() {
                private final Updater updater;

                {
                    this.updater = Updater.this;
                    Updater.setState(this.updater, Updater.STATE_FETCH_MDN);
                }

                public final void run() {
                    if (Updater.getState(this.updater) == Updater.STATE_LOAD_MDN) {
                        Updater.invokeLoadMdn(this.updater);
                    } else if (Updater.getState(this.updater) == Updater.STATE_FETCH_MDN) {
                        Updater.invokeFetchMdn(this.updater);
                    } else if (Updater.getState(this.updater) == Updater.STATE_SHOW_CONFIRM) {
                        Updater.invokeCheckSubscription(this.updater);
                    } else if (Updater.getState(this.updater) == Updater.STATE_ORDER_PROCESS) {
                        Updater.invokeHandleOrderResponse(this.updater);
                    } else if (Updater.getState(this.updater) == Updater.STATE_CHECK_FREE_TRIAL) {
                        Updater.invokeCheckFreeTrial(this.updater);
                    } else if (Updater.getState(this.updater) == Updater.STATE_REGISTER) {
                        Updater.invokeCompleteOrder(this.updater);
                    } else if (Updater.getState(this.updater) == Updater.STATE_LOGIN_GAME && !this.updater.loginStarted) {
                        this.updater.loginStarted = true;
                        Updater.invokeAuthenticateMdn(this.updater);
                    }
                    cancel();
                }
            }, 100L);
            return;
        } else if (this.state == STATE_ORDER_PROCESS) {
            showLoadingMessage("訂購中...");
            this.timer.schedule(new TimerTask() {
                private final Updater updater;

                {
                    this.updater = Updater.this;
                    Updater.setState(this.updater, Updater.STATE_REGISTER);
                }

                public final void run() {
                    if (Updater.getState(this.updater) == Updater.STATE_LOAD_MDN) {
                        Updater.invokeLoadMdn(this.updater);
                    } else if (Updater.getState(this.updater) == Updater.STATE_FETCH_MDN) {
                        Updater.invokeFetchMdn(this.updater);
                    } else if (Updater.getState(this.updater) == Updater.STATE_SHOW_CONFIRM) {
                        Updater.invokeCheckSubscription(this.updater);
                    } else if (Updater.getState(this.updater) == Updater.STATE_ORDER_PROCESS) {
                        Updater.invokeHandleOrderResponse(this.updater);
                    } else if (Updater.getState(this.updater) == Updater.STATE_CHECK_FREE_TRIAL) {
                        Updater.invokeCheckFreeTrial(this.updater);
                    } else if (Updater.getState(this.updater) == Updater.STATE_REGISTER) {
                        Updater.invokeCompleteOrder(this.updater);
                    } else if (Updater.getState(this.updater) == Updater.STATE_LOGIN_GAME && !this.updater.loginStarted) {
                        this.updater.loginStarted = true;
                        Updater.invokeAuthenticateMdn(this.updater);
                    }
                    cancel();
                }
            }, 500L);
            return;
        } else if (this.state == STATE_REGISTER) {
            midlet.exitApp();
        }
    }

    /**
     * Static accessors let the anonymous tasks read and write state; setState returns the value it
     * stored.
     */
    public static int setState(Updater updater, int state) {
        updater.state = state;
        return state;
    }

    public static int getState(Updater updater) {
        return updater.state;
    }

    /**
     * Static bridges from the tasks' branching to the private steps; each one only forwards the
     * call.
     */
    public static void invokeLoadMdn(Updater updater) {
        updater.loadMdnAndSchedule();
    }

    public static void invokeFetchMdn(Updater updater) {
        updater.fetchMdn();
    }

    public static void invokeCheckSubscription(Updater updater) {
        updater.checkSubscription();
    }

    public static void invokeHandleOrderResponse(Updater updater) {
        updater.handleOrderResponse();
    }

    public static void invokeCheckFreeTrial(Updater updater) {
        updater.checkFreeTrial();
    }

    public static void invokeCompleteOrder(Updater updater) {
        updater.completeOrder();
    }

    /**
     * The task branching calls this after setting loginStarted, so a repeated login task does not
     * reach it.
     */
    public static void invokeAuthenticateMdn(Updater updater) {
        updater.authenticateMdn();
    }
}
