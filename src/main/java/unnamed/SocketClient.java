/*
 * TCP client with a reader thread and a writer thread. open runs run on a new thread, which
 * connects, writes a handshake, copies four bytes of the 8-byte reply into header, sets running
 * and starts the writer and the receiver. The reader loop then splits the stream into
 * length-prefixed packets and appends each body to receiveQueue. send appends to sendQueue, and
 * the writer frames and writes the head element, sending a heartbeat when the queue is empty.
 * close clears running first, wakes both queues and closes the streams and the connection.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.SocketConnection;

public final class SocketClient extends NetworkConnection
implements Runnable {
    private SocketConnection connection = null;
    private DataOutputStream outputStream;
    private DataInputStream inputStream;
    // Sent whenever the send queue is empty, to keep the connection alive.
    private static final byte[] heartbeatPacket = new byte[]{18, 1, 1};

    public SocketClient(String address, GameClient owner) {
        super(owner);
        this.connection = null;
        this.hostName = address;
        this.url = "socket://" + address;
    }

    public final void open() {
        Thread t = new Thread(this);
        t.setPriority(10);
        t.start();
    }

    private void startWriter() {
        Runnable writerRunnable = new Runnable(){

            public final void run() {
                while (SocketClient.this.running) {
                    byte[] payload;
                    // After the heartbeat is sent the queue is still empty, so the wait below
                    // makes an idle connection send about one heartbeat every 20 seconds unless
                    // send wakes the writer earlier.
                    if (SocketClient.this.sendQueue.isEmpty()) {
                        payload = heartbeatPacket;
                    } else {
                        payload = (byte[])SocketClient.this.sendQueue.elementAt(0);
                        // Only real payloads update lastActivityAt; heartbeats do not.
                        SocketClient.this.lastActivityAt = System.currentTimeMillis();
                    }
                    if (payload != null) {
                        try {
                            SocketClient.this.outputStream.write(SocketClient.this.frame(payload));
                            SocketClient.this.outputStream.flush();
                            // The element is removed only after a successful write, so a failed
                            // write leaves it at the head of the queue.
                            SocketClient.this.sendQueue.removeElement(payload);
                        }
                        catch (IOException ioe) {
                            // Once close has cleared running, write errors end the thread quietly.
                            // Otherwise the loss is reported with code 303 or 304.
                            if (!SocketClient.this.running) break;
                            SocketClient.this.owner.onConnectionLost(303, ioe.toString());
                            break;
                        }
                        catch (Exception e) {
                            if (!SocketClient.this.running) break;
                            SocketClient.this.owner.onConnectionLost(304, e.toString());
                            break;
                        }
                    }
                    Vector vector = SocketClient.this.sendQueue;
                    // The emptiness check is made under the queue's lock, so a notify from send
                    // cannot arrive between the check and the wait and be missed.
                    synchronized (vector) {
                        if (!SocketClient.this.sendQueue.isEmpty()) continue;
                        try {
                            SocketClient.this.sendQueue.wait(20000L);
                            continue;
                        }
                        catch (InterruptedException ie) {}
                        continue;
                    }
                }
            }
        };
        Thread t = new Thread(writerRunnable);
        t.setPriority(10);
        t.start();
    }

    public final void run() {
        try {
            this.connection = SocketOpener.open(this.url, 3, 15000);
            this.outputStream = this.connection.openDataOutputStream();
            this.outputStream.write("0010100000".getBytes());
            this.outputStream.flush();
            // The 8-byte handshake reply carries the header in its last four bytes.
            byte[] lengthHeader = new byte[8];
            this.inputStream = this.connection.openDataInputStream();
            this.inputStream.readFully(lengthHeader);
            System.arraycopy(lengthHeader, 4, this.header, 0, 4);
            this.running = true;
            this.startWriter();
        }
        catch (Exception e) {
            // If the failure comes before running is set, the receiver and the read loop below are
            // both skipped.
            this.connect(false, e.toString());
        }
        if (this.running) {
            this.owner.recordVersion = 2;
            this.owner.serverAddress = this.hostName;
            this.startReceiver();
        }
        while (this.running) {
            try {
                int packetLength;
                // Each packet starts with a two-byte length that counts itself.
                byte[] lengthBytes = new byte[2];
                this.inputStream.readFully(lengthBytes);
                // For example, a prefix of 10 reads 8 more bytes, and dropping their first 2
                // leaves a 6-byte body. A prefix below 4 gives a negative array size, which is
                // reported with code 302.
                byte[] packet = new byte[packetLength = UiUtils.readUnsignedShort(lengthBytes) - 2];
                this.inputStream.readFully(packet);
                byte[] game = new byte[packet.length - 2];
                System.arraycopy(packet, 2, game, 0, game.length);
                this.lastActivityAt = System.currentTimeMillis();
                Vector vector = this.receiveQueue;
                synchronized (vector) {
                    this.receiveQueue.addElement(game);
                    // Wakes one thread waiting on receiveQueue for the new packet.
                    this.receiveQueue.notify();
                    continue;
                }
            }
            catch (IOException ioe) {
                if (!this.running) break;
                this.owner.onConnectionLost(301, ioe.toString());
                break;
            }
            catch (Exception e) {
                if (!this.running) break;
                this.owner.onConnectionLost(302, e.toString());
                break;
            }
        }
    }

    /**
     * Wakes the writer if it is waiting on an empty queue.
     */
    public final void send(byte[] payload) {
        Vector vector = this.sendQueue;
        synchronized (vector) {
            this.sendQueue.addElement(payload);
            this.sendQueue.notify();
        }
    }

    /**
     * Clearing running first makes the IOExceptions raised in the reader and writer by the closes
     * below end those threads quietly instead of reporting a lost connection. Payloads still
     * queued are discarded.
     */
    public final void close() {
        if (!this.running) {
            return;
        }
        synchronized (this) {
            this.running = false;
        }
        Vector vector = this.receiveQueue;
        synchronized (vector) {
            this.receiveQueue.notify();
        }
        vector = this.sendQueue;
        synchronized (vector) {
            this.sendQueue.removeAllElements();
            this.sendQueue.notify();
        }
        if (this.outputStream != null) {
            try {
                this.outputStream.close();
                synchronized (this) {
                    this.outputStream = null;
                }
            }
            catch (Exception exception) {
            }
        }
        if (this.inputStream != null) {
            try {
                this.inputStream.close();
                synchronized (this) {
                    this.inputStream = null;
                }
            }
            catch (Exception exception) {
            }
        }
        if (this.connection != null) {
            try {
                this.connection.close();
                synchronized (this) {
                    this.connection = null;
                }
            }
            catch (Exception exception) {
                this.connection = null;
            }
        }
    }
}
