/*
 * Tests I2PSamControl and its stream connections against a SAM bridge that is started on a fresh
 * config for each test. Covered: how strong authentication is taken up, how session keys map to
 * destinations, and a full round trip of bytes between a friend's connector and a forwarded local
 * port. startBridge and eventually are shared with FriendCodeTest.
 */
package valdenia.friendcode.sam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import net.i2p.data.Destination;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import sambridge.SamBridge;

@Timeout(60)
public class I2PSamControlTest {
    private SamBridge bridge;

    /** Starts a fresh SAM bridge stand-in on a fresh config. */
    public static SamBridge startBridge() throws IOException {
        // Deleting the config means every bridge starts with no stored strong pair.
        Files.createDirectories(I2PSamAuthUtilTest.CONFIG.getParent());
        Files.deleteIfExists(I2PSamAuthUtilTest.CONFIG);
        return new SamBridge();
    }

    /** Waits up to five seconds for the condition. */
    public static void eventually(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked once before any sleep, so a condition that already holds costs
        // no wait. At most 100 retries of 50 ms give five seconds.
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 100 && !met; i++) {
            Thread.sleep(50);
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    @BeforeEach
    void start() throws IOException {
        bridge = startBridge();
    }

    @AfterEach
    void stop() throws IOException {
        bridge.close();
    }

    private static I2PSamControl started(String privateKey) {
        I2PSamControl control = new I2PSamControl(true, privateKey);
        assertTrue(control.connect() && control.start());
        return control;
    }

    @Test
    void startKeepsOnlyAcceptedStrongAuthThenRequiresIt() throws IOException {
        // A scripted server replies OK to HELLO, OK to the first AUTH, then I2P_ERROR. Start must
        // fail, and the strong pair must not be kept. The Scanner holds the socket open until
        // "DEST" is read or the stream ends.
        try (ServerSocket refusing = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket sam = refusing.accept()) {
                    sam.getOutputStream().write("HELLO REPLY RESULT=OK\nAUTH STATUS RESULT=OK\nAUTH STATUS RESULT=I2P_ERROR\n".getBytes());
                    new Scanner(sam.getInputStream()).findWithinHorizon("DEST", 0);
                } catch (IOException ignored) { }
            }).start();
            I2PSamControl refused = new I2PSamControl(true, null);
            assertTrue(refused.connect((InetSocketAddress) refusing.getLocalSocketAddress()));
            assertFalse(refused.start() || I2PSamAuthUtil.isStrongAuth());
        }
        // Against the bridge, a start stores the strong pair, and a second start succeeds with it.
        started(null);
        assertTrue(I2PSamAuthUtil.isStrongAuth());
        started(null);
        // Without the stored pair, the client falls back to the fallback pair, which the bridge
        // now refuses.
        Files.delete(I2PSamAuthUtilTest.CONFIG);
        I2PSamControl fallback = new I2PSamControl(true, null);
        assertTrue(fallback.connect());
        assertFalse(fallback.start());
    }

    @Test
    void sessionsGetOwnIdsAndASavedKeyKeepsItsDestination() throws InterruptedException {
        I2PSamControl first = started(null);
        I2PSamControl second = started(null);
        assertNotEquals(first.publicKey(), second.publicKey());
        // A second session with a key that is already in use is refused.
        I2PSamControl sameKey = new I2PSamControl(true, first.privateKey());
        assertTrue(sameKey.connect());
        assertFalse(sameKey.start());

        first.close();
        I2PSamControl again = new I2PSamControl(true, first.privateKey());
        // Once the first session is closed, the same key is accepted again. Polling allows for the
        // bridge releasing it later. Matching public keys show that the destination follows the
        // key.
        eventually(() -> again.connect() && again.start());
        assertEquals(first.publicKey(), again.publicKey());
    }

    @Test
    void aFriendReachesAPublishedSessionByItsB32() throws Exception {
        try (ServerSocket game = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            I2PSamControl host = started(null);
            I2PSamStreamForwarder forwarder = host.forwardStream(Integer.toString(game.getLocalPort()));
            assertTrue(forwarder.connect() && forwarder.start());
            // The friend code is the base32 form of the host's public destination.
            String b32 = new Destination(host.publicKey()).toBase32();

            I2PSamControl friend = started(null);
            assertEquals(I2PSamControl.NameStatus.OK, friend.checkName(b32));
            // An address made of 52 'a's names no session, so it is unknown.
            assertEquals(I2PSamControl.NameStatus.UNKNOWN, friend.checkName("a".repeat(52) + ".b32.i2p"));
            I2PSamStreamConnector stream = friend.connectStream(b32);
            assertTrue(stream.connect() && stream.start());
            // Bytes written to the friend's stream reach the game socket through the forwarder,
            // and the reply travels back the same way.
            stream.getOutputStream().write("ping".getBytes());
            try (Socket player = game.accept()) {
                assertEquals("ping", new String(player.getInputStream().readNBytes(4)));
                player.getOutputStream().write("pong".getBytes());
                assertEquals("pong", new String(stream.getInputStream().readNBytes(4)));
            }
        }
    }

    @Test
    void noBridgeNoConnection() throws IOException {
        // With the bridge closed, connect fails within its 3-second connect timeout.
        bridge.close();
        assertFalse(new I2PSamControl(true, null).connect());
    }
}
