package valdenia.friendcode.sam;

import com.google.common.collect.ImmutableMap;

import java.net.InetSocketAddress;

/**
 * I2PSamStreamConnector opens an I2P stream from a session to a b32
 * address; once started, its socket carries that stream.
 */
public class I2PSamStreamConnector extends I2PSamStateMachine {
	private final InetSocketAddress samBridgeAddress;
	private final String id;
	private final String b32;

	/**
	 * Creates a stream connection.
	 *
	 * @param samBridgeAddress address of the SAM bridge
	 * @param id session ID
	 * @param b32 the i2p b32 address to connect to
	 */
	public I2PSamStreamConnector(InetSocketAddress samBridgeAddress, String id, String b32) {
		this.samBridgeAddress = samBridgeAddress;
		this.id = id;
		this.b32 = b32;
	}

	@Override
	public boolean connect() {
		// Each connector opens its own bridge connection, which carries only this one stream.
		return connect(samBridgeAddress);
	}

	/**
	 * Connects the stream.
	 *
	 * @return true if succeeded, false if failed
	 */
	@Override
	public boolean start() {
		// A fresh connection needs its own HELLO before STREAM CONNECT; after RESULT=OK the socket
		// carries the stream's bytes.
		return super.start() && request(new I2PSamCommand("STREAM", "CONNECT",
				ImmutableMap.of("ID", id, "DESTINATION", b32)), "STREAM", "STATUS");
	}
}
