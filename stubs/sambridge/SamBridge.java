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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.i2p.client.I2PClientFactory;
import net.i2p.crypto.SigType;
import net.i2p.data.Base64;
import net.i2p.data.Destination;
import net.i2p.data.PrivateKeyFile;

/**
 * Stand-in for an I2P router's SAM v3 bridge: a small working replacement that listens on
 * 127.0.0.1:7656 and answers HELLO, AUTH, DEST GENERATE, SESSION CREATE (STYLE=STREAM), NAMING
 * LOOKUP, STREAM FORWARD, STREAM CONNECT and PING. Keys and addresses are real (net.i2p:i2p), but
 * streams only reach sessions of this bridge, whose forwards are on this machine.
 */
public class SamBridge implements Closeable {
    private final ServerSocket serverSocket = new ServerSocket(7656, 50, InetAddress.getLoopbackAddress());
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final Map<String, String> users = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private boolean authEnabled;

    /** A live session, and the connection that forwards its incoming streams. */
    private static class Session {
        final String id;
        final Destination destination;
        Connection forward;
        int port;
        boolean silent;

        Session(String id, Destination destination) {
            this.id = id;
            this.destination = destination;
        }
    }

    /** What the bridge keeps for one client connection. */
    private static class Connection {
        final Socket socket;
        boolean hello;
        Session session;
        Session forwarding;
        Socket stream;

        Connection(Socket socket) {
            this.socket = socket;
        }
    }

    /** Starts the bridge and runs until the process ends. */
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
            for (String line = readLine(in); line != null; line = readLine(in)) {
                List<String> words = new ArrayList<>();
                Map<String, String> parameters = parse(line, words);
                if (words.isEmpty()) {
                    continue;
                }
                String command = String.join(" ", words.subList(0, Math.min(2, words.size())));
                if (!c.hello && !command.equals("HELLO VERSION") && !words.get(0).equals("PING")) {
                    break;
                }
                String reply;
                try {
                    reply = words.get(0).equals("PING") ? "PONG" + line.substring(4) : handle(c, command, parameters);
                } catch (Exception e) {
                    reply = words.get(0) + " STATUS RESULT=I2P_ERROR";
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
                    break;
                }
            }
        } catch (IOException ignored) {
        } finally {
            synchronized (this) {
                if (c.session != null) {
                    sessions.remove(c.session.id);
                    if (c.session.forward != null) {
                        closeQuietly(c.session.forward.socket);
                    }
                }
                if (c.forwarding != null && c.forwarding.forward == c) {
                    c.forwarding.forward = null;
                }
            }
            sockets.remove(c.socket);
        }
    }

    private synchronized String handle(Connection c, String command, Map<String, String> p) throws Exception {
        switch (command) {
            case "HELLO VERSION": {
                String password = users.get(p.get("USER"));
                c.hello = !authEnabled || password != null && password.equals(p.get("PASSWORD"));
                return "HELLO REPLY RESULT=" + (c.hello ? "OK VERSION=3.3" : "I2P_ERROR");
            }
            case "AUTH ADD":
                return "AUTH STATUS RESULT=" + (users.putIfAbsent(p.get("USER"), p.get("PASSWORD")) == null ? "OK" : "I2P_ERROR");
            case "AUTH REMOVE":
                return "AUTH STATUS RESULT=" + (users.remove(p.get("USER")) != null ? "OK" : "I2P_ERROR");
            case "AUTH ENABLE":
                authEnabled = true;
                return "AUTH STATUS RESULT=OK";
            case "DEST GENERATE": {
                ByteArrayOutputStream keys = new ByteArrayOutputStream();
                Destination destination = I2PClientFactory.createClient()
                        .createDestination(keys, SigType.parseSigType(p.get("SIGNATURE_TYPE")));
                return "DEST REPLY PUB=" + destination.toBase64() + " PRIV=" + Base64.encode(keys.toByteArray());
            }
            case "SESSION CREATE": {
                Destination destination;
                try {
                    byte[] keys = Base64.decode(p.get("DESTINATION"));
                    destination = new PrivateKeyFile(new ByteArrayInputStream(keys)).getDestination();
                } catch (Exception e) {
                    return "SESSION STATUS RESULT=INVALID_KEY";
                }
                if (sessions.containsKey(p.get("ID"))) {
                    return "SESSION STATUS RESULT=DUPLICATED_ID";
                }
                if (c.session != null || !"STREAM".equals(p.get("STYLE"))) {
                    return "SESSION STATUS RESULT=I2P_ERROR";
                }
                if (find(destination.toBase64()) != null) {
                    return "SESSION STATUS RESULT=DUPLICATED_DEST";
                }
                c.session = new Session(p.get("ID"), destination);
                sessions.put(c.session.id, c.session);
                return "SESSION STATUS RESULT=OK DESTINATION=" + p.get("DESTINATION");
            }
            case "NAMING LOOKUP": {
                String name = p.get("NAME");
                Destination destination;
                if (name.equals("ME") || name.endsWith(".b32.i2p")) {
                    Session session = name.equals("ME") ? c.session : find(name);
                    destination = session == null ? null : session.destination;
                } else {
                    try {
                        destination = new Destination(name);
                    } catch (Exception e) {
                        return "NAMING REPLY RESULT=INVALID_KEY NAME=" + name;
                    }
                }
                return "NAMING REPLY RESULT=" + (destination == null ? "KEY_NOT_FOUND NAME=" + name
                        : "OK NAME=" + name + " VALUE=" + destination.toBase64());
            }
            case "STREAM FORWARD": {
                Session session = sessions.get(p.get("ID"));
                if (session == null) {
                    return "STREAM STATUS RESULT=INVALID_ID";
                }
                session.forward = c;
                session.port = Integer.parseInt(p.get("PORT"));
                session.silent = "true".equals(p.get("SILENT"));
                c.forwarding = session;
                return "STREAM STATUS RESULT=OK";
            }
            case "STREAM CONNECT": {
                Session from = sessions.get(p.get("ID"));
                if (from == null) {
                    return "STREAM STATUS RESULT=INVALID_ID";
                }
                Session to = find(p.get("DESTINATION"));
                try {
                    c.stream = new Socket(to.forward.socket.getInetAddress(), to.port);
                } catch (IOException | NullPointerException e) {
                    return "STREAM STATUS RESULT=CANT_REACH_PEER";
                }
                if (!to.silent) {
                    c.stream.getOutputStream().write((from.destination.toBase64() + "\n").getBytes(StandardCharsets.UTF_8));
                }
                return "STREAM STATUS RESULT=OK";
            }
            default:
                throw new IllegalArgumentException(command);
        }
    }

    /** Finds the live session of a b32 address or base64 destination. */
    private Session find(String name) {
        for (Session session : sessions.values()) {
            if (session.destination.toBase32().equals(name) || session.destination.toBase64().equals(name)) {
                return session;
            }
        }
        return null;
    }

    /** Splits a command line into its words and its KEY=VALUE parameters, quoted or escaped. */
    private static Map<String, String> parse(String line, List<String> words) {
        Map<String, String> parameters = new HashMap<>();
        for (int i = 0; i < line.length(); i++) {
            StringBuilder key = new StringBuilder();
            StringBuilder value = null;
            boolean quoted = false;
            for (; i < line.length() && (quoted || line.charAt(i) != ' '); i++) {
                char ch = line.charAt(i);
                if (ch == '\\' && i + 1 < line.length()) {
                    (value == null ? key : value).append(line.charAt(++i));
                } else if (ch == '"') {
                    quoted = !quoted;
                } else if (ch == '=' && value == null) {
                    value = new StringBuilder();
                } else {
                    (value == null ? key : value).append(ch);
                }
            }
            if (value == null) {
                words.add(key.toString());
            } else {
                parameters.put(key.toString(), value.toString());
            }
        }
        return parameters;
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

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) { }
    }
}
