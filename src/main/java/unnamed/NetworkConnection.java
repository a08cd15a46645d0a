/*
 * Shared base for transports: it frames outgoing payloads, runs a receiver thread that decodes
 * queued packets and passes them to one Packet handler, and switches between two server endpoints
 * when a connection fails. Subclasses supply open, send and close. The receiver waits on
 * receiveQueue when it is empty, so code that adds packets must notify on that queue to wake it.
 */
package unnamed;

import java.util.Vector;

public abstract class NetworkConnection {

	public final Vector sendQueue = new Vector(5);

	public final Vector receiveQueue = new Vector(5);

	public String hostName;

	public String url = null;

	public final byte[] header = new byte[4];

	public byte[] sequence = new byte[2];

	public volatile boolean running = false;

	public long lastActivityAt = System.currentTimeMillis();

	public Packet handler = null;

	public GameClient owner = null;

	public NetworkConnection(GameClient owner) {
		this.owner = owner;
	}

	// Frame layout: marker byte 1, two length bytes, header, sequence, payload
	public final byte[] frame(byte[] payload) {
		byte[] packet;
		// The length counts the whole frame, so a 10-byte payload gives a 19-byte packet whose
		// bytes 1 and 2 encode 19.
		System.arraycopy(UiUtils.shortToBytes((packet = new byte[9 + payload.length]).length), 0, packet, 1, 2);
		packet[0] = 1;
		System.arraycopy(this.header, 0, packet, 3, 4);
		System.arraycopy(this.sequence, 0, packet, 7, 2);
		System.arraycopy(payload, 0, packet, 9, payload.length);
		return packet;
	}

	public abstract void send(byte[] data);

	public abstract void close();

	public abstract void open();

	public final void startReceiver() {
		Runnable receiver = new Runnable() {
			private final NetworkConnection connection;

			{
				this.connection = NetworkConnection.this;
			}

			public final void run() {
				while (this.connection.running) {
					while (!this.connection.receiveQueue.isEmpty()) {
						if (!this.connection.running) {
							this.connection.receiveQueue.removeAllElements();
							break;
						}

						try {
							byte[] packet = (byte[]) this.connection.receiveQueue.elementAt(0);
							this.connection.receiveQueue.removeElement(packet);
							// The first three bytes form the message type, big-endian: bytes 1, 2
							// and 3 give 66051. unpackPayload then skips the first four bytes.
							int messageType = (packet[0] & 0xFF) << 16 | (packet[1] & 0xFF) << 8 | packet[2] & 0xFF;
							byte[][] fields = decodePacket(this.connection, packet);
							// One handler object is reused, with fields and type overwritten
							// before each dispatch.
							getHandler(this.connection).fields = fields;
							getHandler(this.connection).messageType = messageType;
							getHandler(this.connection).dispatch();
							continue;
						} catch (Exception e) {
							// The failed packet was already removed, so it is dropped; while still
							// running the inner loop ends, and the thread waits only if the queue
							// is empty.
							if (!this.connection.running) {
								continue;
							}
						}
						break;
					}

					synchronized (this.connection.receiveQueue) {
						if (this.connection.receiveQueue.isEmpty()) {
							try {
								this.connection.receiveQueue.wait();
							} catch (InterruptedException e) {
							}
						}
					}
				}
			}
		};

		Thread thread;
		(thread = new Thread(receiver)).setPriority(10);
		thread.start();
	}

	public final void connect(boolean secondary, String message) {
		// The static reconnecting flag makes this a one-shot retry: the first failure switches
		// endpoints and reconnects, and a second failure before the flag is cleared reports error
		// 400 or 300 to the owner and resets the flag.
		if (SocketOpener.reconnecting) {
			int errorCode;
			if (secondary) {
				errorCode = 400;
			} else {
				errorCode = 300;
			}

			this.owner.onConnectionLost(errorCode, message);
			SocketOpener.reconnecting = false;
		} else {
			SocketOpener.reconnecting = true;
			String address;
			if (secondary) {
				this.owner.recordVersion = 2;
				address = "server.example:5310";
			} else {
				this.owner.recordVersion = 1;
				address = "server.example:5320";
			}

			this.owner.serverAddress = address;
			// Queued outgoing data is copied before owner.connect() and then resent through
			// whatever owner.connection holds after connecting.
			byte[][] pending = new byte[sendQueue.size()][];

			for (int i = 0; i < pending.length; ++i) {
				pending[i] = (byte[]) sendQueue.elementAt(i);
			}

			this.owner.connect();

			for (int i = 0; i < pending.length; ++i) {
				this.owner.connection.send(pending[i]);
			}
		}
	}

	private static byte[][] unpackPayload(byte[] packet) {
		byte[] payload = new byte[packet.length - 4];
		System.arraycopy(packet, 4, payload, 0, payload.length);
		// Fields are the bytes after the four-byte prefix, split on byte value 127.
		return UiUtils.splitBytes(payload, (byte) 127);
	}

	public static byte[][] decodePacket(NetworkConnection connection, byte[] packet) {
		return unpackPayload(packet);
	}

	public static Packet getHandler(NetworkConnection connection) {
		return connection.handler;
	}
}
