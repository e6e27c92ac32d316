package valdenia.friendcode.sam;

import com.google.common.collect.ImmutableMap;
import valdenia.friendcode.util.ConfigUtil;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * I2PSamControl connects to I2P's SAM bridge and sets up an I2P
 * destination, S&K pair, and establishes a socket forwarding session.
 */
public class I2PSamControl extends I2PSamStateMachine
{
	private final boolean zeroHop;
	private String privateKey;
	private String publicKey;
	private String id;

	/**
	 * Creates a new SAM control connection.
	 *
	 * Set 0 hop to tunnels if the SAM bridge's router's
	 * settings justify it or if debugging, otherwise
	 * set that to false.
	 *
	 * @param zeroHop True if you want to send your connection
	 *                through 0 hop tunnels
	 * @param privateKey existing private key, or null to generate a new one
	 */
	public I2PSamControl(boolean zeroHop, String privateKey)
	{
		this.zeroHop = zeroHop;
		this.privateKey = privateKey;
	}

	/**
	 * Connects to the I2P SAM bridge. Tries IPv6 first, if that fails
	 * or times out it will try IPv4.
	 */
	@Override
	public boolean connect()
	{
		try
		{
			Socket samSocket = new Socket();
			samSocket.connect(new InetSocketAddress(Inet6Address.getByAddress(
					"localhost",
					new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1},
					0), 7656), 3000);

			// Once the IPv6 socket connects, its result is returned as is, and IPv4 is not tried
			// even if the result is false.
			return connect(samSocket);
		}
		catch (IOException ignored) { }
		// try IPv4
		try
		{
			Socket samSocket = new Socket();
			samSocket.connect(new InetSocketAddress(Inet4Address.getByAddress(
					"localhost",
					new byte[]{127, 0, 0, 1}), 7656), 3000);

			return connect(samSocket);
		}
		catch (IOException ignored) { }

		return false;
	}

	/**
	 * Creates the SAM session with I2P. Creates a new private
	 * key for the session socket if a private key isn't set.
	 *
	 * @return true if succeeded, false if failed
	 */
	public boolean start()
	{
		if (!super.start())
		{
			return false;
		}

		try
		{
			// Set up strong authentication if not done yet
			enableAuth();

			// generate new private key if required
			if (privateKey == null)
			{
				// make new destination keys
				sendCommand(new I2PSamCommand("DEST", "GENERATE", ImmutableMap
						.of("SIGNATURE_TYPE", "EdDSA_SHA512_Ed25519")));
				// When a key is generated, publicKey comes from PUB, so the NAMING LOOKUP below is
				// skipped.
				I2PSamCommand dest = getCommand("DEST", "REPLY");

				publicKey = dest.parameters().get("PUB");
				privateKey = dest.parameters().get("PRIV");
			}

			// Keep trying SESSION CREATE until we have a free session
			int i = 0;
			// Raises the ID suffix until the bridge accepts it, with no upper bound. Any result
			// other than DUPLICATED_ID or OK, including a missing one, ends with false.
			while(true) {
				i++;
				id = "minecraft_friendcode_" + i;
				ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
				// Passing an existing privateKey keeps the same destination, so the b32 address
				// stays the same across sessions.
				sendCommand(new I2PSamCommand("SESSION", "CREATE",
						builder.put("STYLE", "STREAM")
								.put("ID", id)
								.put("DESTINATION", privateKey)
								// on non-zero hops, reduce the tunnel length to 1 hop
								.put("inbound.length", zeroHop ? "0" : "1")
								.put("outbound.length", zeroHop ? "0" : "1")
								.put("inbound.allowZeroHop", "true")
								.put("outbound.allowZeroHop", "true")
								.put("shouldBundleReplyInfo", "true")
								.put("i2cp.dontPublishLeaseSet", "false")
								// increase max window size for max internet speed
								.put("streaming.maxWindowSize", "1024")
								.build()));

				String status = getCommand("SESSION", "STATUS").parameters().get("RESULT");
				if ("DUPLICATED_ID".equals(status)) {
					continue;
				} else if ("OK".equals(status)) {
					break;
				} else {
					return false;
				}
			}

			// When a private key was supplied, publicKey is still null here and is taken from a
			// lookup of "ME".
			if (publicKey != null)
			{
				return true;
			}

			// get our public key if not set
			// we can simply use the naming lookup to get it
			sendCommand(new I2PSamCommand("NAMING", "LOOKUP", ImmutableMap.of("NAME", "ME")));
			I2PSamCommand lookup = getCommand("NAMING", "REPLY");

			if ("OK".equals(lookup.parameters().get("RESULT")))
			{
				publicKey = lookup.parameters().get("VALUE");
				return true;
			}

			return false;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Opens a stream forwarding socket to this control connection.
	 *
	 * @param port TCP port number to forward I2P packets to
	 * @return A new stream forwarding socket on the same I2P destination.
	 */
	public I2PSamStreamForwarder forwardStream(String port)
	{
		// id is the last ID the bridge accepted. Before start succeeds, it is null.
		return new I2PSamStreamForwarder(getSamBridgeAddress(), id, port);
	}

	/**
	 * Opens an I2P stream connection via this connection, ending at the given b32.
	 *
	 * @param b32 The i2p b32 address to connect to
	 * @return A new stream connector socket on the same I2P destination.
	 */
	public I2PSamStreamConnector connectStream(String b32)
	{
		return new I2PSamStreamConnector(getSamBridgeAddress(), id, b32);
	}

	/**
	 * Returns the current public key for this control
	 * connection. Pass to clients for their control connection
	 * so they can reconnect if disconnected.
	 * @return Public key
	 */
	public String publicKey()
	{
		return publicKey;
	}

	/**
	 * Returns the current private key for this control
	 * connection.
	 * @return Private key
	 */
	public String privateKey()
	{
		return privateKey;
	}

	/**
	 * Enables SAM v3 strong authentication if supported by the current SAM
	 * bridge, eliminating the ability for unauthenticated users to see our
	 * session.
	 *
	 * @throws IOException if communication with the SAM bridge fails
	 */
	private void enableAuth() throws IOException
	{
		// Once a strong pair is stored in the config, the bridge is never contacted about auth
		// again.
		if(I2PSamAuthUtil.isStrongAuth())
		{
			return;
		}

		// Remove the default authentication pair
		sendCommand(new I2PSamCommand("AUTH", "REMOVE", ImmutableMap.of("USER", "minecraft_friendcode")));
		boolean removed = ("OK".equals(getCommand("AUTH", "STATUS").parameters().get("RESULT")));

		// The pair is stored before the bridge accepts it, and dropped below if AUTH ADD fails.
		I2PSamAuthUtil.AuthenticationPair strongAuth = I2PSamAuthUtil.upgradeAuthPair();
		sendCommand(new I2PSamCommand("AUTH", "ADD", ImmutableMap.of("USER", strongAuth.user(), "PASSWORD", strongAuth.password())));
		// AUTH ENABLE is sent only when ADD succeeded and REMOVE did not. The ENABLE reply is
		// read, but its result is not checked.
		if("OK".equals(getCommand("AUTH", "STATUS").parameters().get("RESULT")))
		{
			// Everything's fine, don't enable auth
			if(removed)
			{
				return;
			}

			// Enable auth
			sendCommand(new I2PSamCommand("AUTH", "ENABLE"));
			getCommand("AUTH", "STATUS");
		}
		else
		{
			ConfigUtil.removeSettings("i2p.sam.username", "i2p.sam.password");
		}
	}

	public enum NameStatus {
		OK, INVALID, UNKNOWN, FAILED
	}

	/**
	 * Performs an I2P name lookup for the given name.
	 *
	 * @param target the name or key to lookup
	 * @return one of {@link I2PSamControl.NameStatus}
	 */
	public NameStatus checkName(String target) {
		try {
			sendCommand(new I2PSamCommand("NAMING", "LOOKUP", ImmutableMap.of("NAME", target)));
			I2PSamCommand result = getCommand("NAMING", "REPLY");
			// Checked first because a switch on a null String throws NullPointerException.
			if (result.parameters().get("RESULT") == null) {
				return NameStatus.FAILED;
			}
			return switch (result.parameters().get("RESULT")) {
				case "OK" -> NameStatus.OK;
				case "INVALID_KEY" -> NameStatus.INVALID;
				case "KEY_NOT_FOUND" -> NameStatus.UNKNOWN;
				default -> NameStatus.FAILED;
			};
		} catch (IOException e) {
			return NameStatus.FAILED;
		}
	}
}
