/*
 * Each client connection is served on its own thread that reads newline-ended commands, and a
 * control socket becomes a raw byte pipe after STREAM CONNECT, as in SAM; unlike a router, all
 * state lives in this object's maps, so sessions last only while their control socket stays open.
 */
package sambridge;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.i2p.client.I2PClientFactory;
import net.i2p.crypto.SigType;
import net.i2p.data.Base64;
import net.i2p.data.Destination;
import net.i2p.data.PrivateKeyFile;

/**
 * Stand-in for an I2P router's SAM v3 bridge: a small working replacement on 127.0.0.1:7656 for
 * HELLO, AUTH, DEST GENERATE, SESSION CREATE STYLE=STREAM, NAMING LOOKUP, STREAM FORWARD, STREAM
 * CONNECT and PING, with unquoted values. Keys and addresses are real (net.i2p:i2p), but streams
 * reach only the sessions of this bridge, forwarded to ports on this machine.
 */
public class SamBridge implements Closeable {
    private final ServerSocket serverSocket = new ServerSocket(7656, 50, InetAddress.getLoopbackAddress());
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final Map<String, String> users = new HashMap<>();
    private final Map<String, Connection> sessions = new HashMap<>();
    private boolean authEnabled;

    /** A client connection, with the session it created or the session it forwards. */
    private static class Connection {
        final Socket socket;
        boolean hello;
        String id;
        Destination destination;
        Connection forward;
        Connection forwarding;
        int port;
        boolean silent;
        Socket stream;

        Connection(Socket socket) {
            this.socket = socket;
        }
    }

    /** Runs the bridge until the process ends. */
    public static void main(String[] args) throws IOException {
        new SamBridge();
        System.out.println("SAM bridge stand-in listening on 127.0.0.1:7656");
    }

    /** Starts listening. */
    public SamBridge() throws IOException {
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    sockets.add(socket);
                    new Thread(() -> serve(new Connection(socket))).start();
                }
            } catch (IOException ignored) { }
        }).start();
    }

    /** Stops listening and closes every connection. */
    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (Socket socket : sockets) {
            socket.close();
        }
    }

    private void serve(Connection c) {
        try (Socket socket = c.socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                String[] words = line.split(" ");
                Map<String, String> p = new HashMap<>();
                for (String word : words) {
                    int equals = word.indexOf('=');
                    if (equals > 0) {
                        p.put(word.substring(0, equals), word.substring(equals + 1));
                    }
                }
                String command = words[0] + " " + (words.length > 1 ? words[1] : "");
                String reply;
                try {
                    reply = words[0].equals("PING") ? "PONG" + line.substring(4) : handle(c, command, p);
                } catch (Exception e) {
                    reply = words[0] + " STATUS RESULT=I2P_ERROR";
                }
                out.write(reply + "\n");
                out.flush();
                if (!c.hello) {
                    break;
                }
                if (c.stream != null) {
                    Socket stream = c.stream;
                    sockets.add(stream);
                    new Thread(() -> {
                        try (stream; socket) {
                            stream.getInputStream().transferTo(socket.getOutputStream());
                        } catch (IOException ignored) { }
                    }).start();
                    try (stream) {
                        in.transferTo(stream.getOutputStream());
                    }
                }
            }
        } catch (IOException ignored) {
        } finally {
            synchronized (this) {
                sessions.remove(c.id, c);
                if (c.forward != null) {
                    try {
                        c.forward.socket.close();
                    } catch (IOException ignored) { }
                }
                if (c.forwarding != null && c.forwarding.forward == c) {
                    c.forwarding.forward = null;
                }
            }
            sockets.remove(c.socket);
        }
    }

    private synchronized String handle(Connection c, String command, Map<String, String> p) throws Exception {
        if (command.equals("HELLO VERSION")) {
            String password = users.get(p.get("USER"));
            c.hello = !authEnabled || password != null && password.equals(p.get("PASSWORD"));
            return "HELLO REPLY RESULT=" + (c.hello ? "OK VERSION=3.3" : "I2P_ERROR");
        } else if (!c.hello) {
            throw new IllegalStateException("no HELLO");
        }
        String status = command.split(" ")[0] + " STATUS RESULT=";
        switch (command) {
            case "AUTH ADD":
                return status + (users.putIfAbsent(p.get("USER"), p.get("PASSWORD")) == null ? "OK" : "I2P_ERROR");
            case "AUTH REMOVE":
                return status + (users.remove(p.get("USER")) != null ? "OK" : "I2P_ERROR");
            // This stub has no AUTH DISABLE case, though the SAM spec defines one, so that command
            // gets I2P_ERROR and auth cannot be turned back off.
            case "AUTH ENABLE":
                authEnabled = true;
                return status + "OK";
            case "DEST GENERATE": {
                ByteArrayOutputStream keys = new ByteArrayOutputStream();
                Destination destination = I2PClientFactory.createClient()
                        .createDestination(keys, SigType.parseSigType(p.get("SIGNATURE_TYPE")));
                return "DEST REPLY PUB=" + destination.toBase64() + " PRIV=" + Base64.encode(keys.toByteArray());
            }
            case "SESSION CREATE": {
                Destination destination;
                try {
                    // Unlike SAM, DESTINATION=TRANSIENT gets no generated key here: every value is
                    // decoded as a base64 private key.
                    byte[] keys = Base64.decode(p.get("DESTINATION"));
                    destination = new PrivateKeyFile(new ByteArrayInputStream(keys)).getDestination();
                } catch (Exception e) {
                    return status + "INVALID_KEY";
                }
                if (sessions.containsKey(p.get("ID"))) {
                    return status + "DUPLICATED_ID";
                }
                if (find(destination.toBase64()) != null) {
                    return status + "DUPLICATED_DEST";
                }
                // Only STREAM sessions are made here; SAM's DATAGRAM and RAW styles get I2P_ERROR.
                if (c.id != null || !"STREAM".equals(p.get("STYLE"))) {
                    return status + "I2P_ERROR";
                }
                c.id = p.get("ID");
                c.destination = destination;
                sessions.put(c.id, c);
                return status + "OK DESTINATION=" + p.get("DESTINATION");
            }
            case "NAMING LOOKUP": {
                String name = p.get("NAME");
                Connection session = name.equals("ME") ? c : find(name);
                Destination destination = session != null ? session.destination : null;
                // Unlike a router, no address book or network lookup runs here, so a hostname or
                // b32 address not held by a live session of this bridge is not resolved.
                if (destination == null && !name.equals("ME") && !name.endsWith(".b32.i2p")) {
                    try {
                        destination = new Destination(name);
                    } catch (Exception e) {
                        return "NAMING REPLY RESULT=INVALID_KEY NAME=" + name;
                    }
                }
                return "NAMING REPLY RESULT=" + (destination == null ? "KEY_NOT_FOUND" : "OK VALUE=" + destination.toBase64())
                        + " NAME=" + name;
            }
            case "STREAM FORWARD": {
                Connection session = sessions.get(p.get("ID"));
                if (session == null) {
                    return status + "INVALID_ID";
                }
                session.forward = c;
                c.forwarding = session;
                c.port = Integer.parseInt(p.get("PORT"));
                c.silent = "true".equals(p.get("SILENT"));
                return status + "OK";
            }
            case "STREAM CONNECT": {
                Connection session = sessions.get(p.get("ID"));
                if (session == null) {
                    return status + "INVALID_ID";
                }
                Connection peer = find(p.get("DESTINATION"));
                if (peer == null || peer.forward == null) {
                    return status + "CANT_REACH_PEER";
                }
                try {
                    c.stream = new Socket(peer.forward.socket.getInetAddress(), peer.forward.port);
                    if (!peer.forward.silent) {
                        c.stream.getOutputStream().write((session.destination.toBase64() + "\n").getBytes(StandardCharsets.UTF_8));
                    }
                } catch (IOException e) {
                    return status + "CANT_REACH_PEER";
                }
                return status + "OK";
            }
            default:
                throw new IllegalArgumentException(command);
        }
    }

    /** Finds the live session of a b32 address or base64 destination. */
    private Connection find(String name) {
        for (Connection session : sessions.values()) {
            if (session.destination.toBase32().equals(name) || session.destination.toBase64().equals(name)) {
                return session;
            }
        }
        return null;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                return null;
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}
