package valdenia.friendcode.sam;

import com.google.common.collect.ImmutableMap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * I2PSamStateMachine is one line-based connection to I2P's SAM bridge.
 */
public abstract class I2PSamStateMachine implements Closeable {
	/**
	 * connect(Socket) and close() share one lock and the closed flag, so a close() that comes
	 * first means a later connect() keeps no socket open.
	 */
	private Socket samSocket;
	private InputStream reader;
	private Writer writer;
	private boolean closed;

	/**
	 * Connects to the SAM bridge.
	 *
	 * @return true if connected
	 */
	public abstract boolean connect();

	/**
	 * Uses the given socket, connected to the SAM bridge.
	 *
	 * @return true if its streams could be opened, false also once closed
	 */
	public synchronized boolean connect(Socket samSocket) {
		try {
			// A close() that came first wins: the new socket is closed instead of kept.
			if (closed) {
				samSocket.close();
				return false;
			}
			// Lines are read byte by byte, so that no byte after a line is taken from a stream
			// that goes on to carry data.
			reader = new BufferedInputStream(samSocket.getInputStream());
			// UTF-8 here matches the decoding of reply lines in getCommand.
			writer = new OutputStreamWriter(samSocket.getOutputStream(), StandardCharsets.UTF_8);
			this.samSocket = samSocket;
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Connects to the SAM bridge at the given address.
	 *
	 * @return true if connected
	 */
	protected boolean connect(InetSocketAddress samBridgeAddress) {
		try {
			Socket samSocket = new Socket();
			// Connecting gives up after 3000 ms; reads on the socket have no timeout.
			samSocket.connect(samBridgeAddress, 3000);
			return connect(samSocket);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Greets the SAM bridge with the mod's authentication pair.
	 *
	 * @return true if the bridge accepted
	 */
	public boolean start() {
		I2PSamAuthUtil.AuthenticationPair auth = I2PSamAuthUtil.getAuthPair();
		// Asks for SAM 3.1 to 3.3; only a HELLO REPLY carrying RESULT=OK counts as accepted.
		return request(new I2PSamCommand("HELLO", "VERSION", ImmutableMap.of("MIN", "3.1", "MAX", "3.3",
				"USER", auth.user(), "PASSWORD", auth.password())), "HELLO", "REPLY");
	}

	/**
	 * Sends a command and reads its reply.
	 *
	 * @return true if the reply's RESULT is OK
	 */
	protected boolean request(I2PSamCommand command, String replyName, String replyOpcode) {
		try {
			sendCommand(command);
			// A reply without RESULT counts as a refusal; a closed connection, a malformed line or
			// an unexpected command all give false.
			return "OK".equals(getCommand(replyName, replyOpcode).parameters().get("RESULT"));
		} catch (IOException e) {
			return false;
		}
	}

	protected void sendCommand(I2PSamCommand command) throws IOException {
		// Each command is one line ending in '\n', flushed at once because its reply is awaited
		// next.
		writer.write(command.buildCommandLine() + "\n");
		writer.flush();
	}

	/**
	 * Reads the next command, answering the bridge's PINGs on the way.
	 *
	 * @throws IOException if the connection closes or another command arrives
	 */
	protected I2PSamCommand getCommand(String name, String opcode) throws IOException {
		while (true) {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			// End of stream in the middle of a line drops the partial line and fails.
			for (int b = reader.read(); b != '\n'; b = reader.read()) {
				if (b < 0) {
					throw new IOException("SAM bridge closed the connection");
				}
				line.write(b);
			}
			I2PSamCommand command;
			try {
				// parse gives null for an empty line, and the loop skips such lines.
				command = I2PSamCommand.parse(line.toString(StandardCharsets.UTF_8));
			} catch (IllegalArgumentException e) {
				throw new IOException(e);
			}
			if (command != null && command.name().equals("PING")) {
				// The PONG repeats the PING's text, and the loop goes on waiting for the reply it
				// wants.
				sendCommand(new I2PSamCommand("PONG", command.opcode()));
			} else if (command != null) {
				// Objects.equals because the opcode may be null on either side.
				if (!command.name().equals(name) || !Objects.equals(command.opcode(), opcode)) {
					throw new IOException("Unexpected SAM command: " + command);
				}
				return command;
			}
		}
	}

	/**
	 * Blocks while the SAM bridge keeps this connection open.
	 */
	public void waitForClose() {
		try {
			// With a null name every command but PING throws, so this returns on the first other
			// command as well as on close.
			getCommand(null, null);
		} catch (IOException ignored) { }
	}

	/**
	 * Returns the bytes that arrive after the last command.
	 */
	public InputStream getInputStream() {
		// This is the buffered stream itself, so bytes buffered past the last reply line are not
		// lost.
		return reader;
	}

	/**
	 * Returns the stream for bytes to send after the last command.
	 */
	public OutputStream getOutputStream() throws IOException {
		// Goes around the writer; that is fine because the writer is flushed after every command.
		return samSocket.getOutputStream();
	}

	/**
	 * Returns the address of the SAM bridge this connection reached.
	 */
	public InetSocketAddress getSamBridgeAddress() {
		return (InetSocketAddress) samSocket.getRemoteSocketAddress();
	}

	/**
	 * Closes the connection, which ends what the bridge keeps for it.
	 */
	@Override
	public synchronized void close() {
		// Set before closing, so a connect(Socket) that comes later refuses.
		closed = true;
		try {
			if (samSocket != null) {
				samSocket.close();
			}
		} catch (IOException ignored) { }
	}
}
