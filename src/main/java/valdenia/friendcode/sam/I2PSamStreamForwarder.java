package valdenia.friendcode.sam;

import com.google.common.collect.ImmutableMap;

import java.net.InetSocketAddress;

/**
 * I2PSamStreamForwarder has the SAM bridge forward a session's
 * incoming streams to a local port, for as long as it stays connected.
 */
public class I2PSamStreamForwarder extends I2PSamStateMachine {
	private final InetSocketAddress samBridgeAddress;
	private final String id;
	private final String port;

	/**
	 * Creates a stream forwarding connection.
	 *
	 * @param samBridgeAddress address of the SAM bridge
	 * @param id session ID
	 * @param port local TCP port to forward to
	 */
	public I2PSamStreamForwarder(InetSocketAddress samBridgeAddress, String id, String port) {
		this.samBridgeAddress = samBridgeAddress;
		this.id = id;
		this.port = port;
	}

	@Override
	public boolean connect() {
		// Forwarding takes its own bridge connection, separate from the session's control
		// connection.
		return connect(samBridgeAddress);
	}

	/**
	 * Starts forwarding. SILENT=true keeps the peer's destination line
	 * out of the forwarded connection, which the game would read as data.
	 *
	 * @return true if succeeded, false if failed
	 */
	@Override
	public boolean start() {
		// STREAM FORWARD is sent only after HELLO succeeds; closing this connection ends the
		// forwarding.
		return super.start() && request(new I2PSamCommand("STREAM", "FORWARD",
				ImmutableMap.of("ID", id, "PORT", port, "SILENT", "true")), "STREAM", "STATUS");
	}
}
