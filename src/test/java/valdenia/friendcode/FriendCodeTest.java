/*
 * Drives FriendCode.publishWorld from start to finish against a SAM bridge that is started fresh
 * before each test and closed after it. The friend code is read from what publishing prints. A
 * separate checker session then looks the code's name up to see whether the world's I2P session is
 * live (OK) or gone (UNKNOWN). publishAndClose runs one full cycle: publish, read the code, check
 * it resolves, close the world, and wait until it no longer resolves.
 */
package valdenia.friendcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static valdenia.friendcode.sam.I2PSamControl.NameStatus.OK;
import static valdenia.friendcode.sam.I2PSamControl.NameStatus.UNKNOWN;
import static valdenia.friendcode.sam.I2PSamControlTest.eventually;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1132;
import net.minecraft.class_310;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import sambridge.SamBridge;
import valdenia.friendcode.sam.I2PSamControl;
import valdenia.friendcode.sam.I2PSamControlTest;

@Timeout(60)
class FriendCodeTest {
    @TempDir
    Path world;
    private SamBridge bridge;
    /**
     * A second session that is only used for name lookups. It is connected and started in start(),
     * after the bridge is up.
     */
    private final I2PSamControl checker = new I2PSamControl(true, null);

    @BeforeEach
    void start() throws IOException {
        bridge = I2PSamControlTest.startBridge();
        assertTrue(checker.connect() && checker.start());
    }

    @AfterEach
    void stop() throws IOException {
        bridge.close();
    }

    /**
     * Swaps System.out for a buffer while the action runs. The finally block restores the console
     * even if the action throws, so later tests still print normally.
     */
    private static String chat(Runnable action) {
        PrintStream console = System.out;
        ByteArrayOutputStream chat = new ByteArrayOutputStream();
        System.setOut(new PrintStream(chat, true));
        try {
            action.run();
        } finally {
            System.setOut(console);
        }
        return chat.toString();
    }

    /** Publishes the world as the pause menu's button does, and ticks until the screen closes. */
    private String publish(class_310 client) {
        return chat(() -> {
            FriendCode.publishWorld(client);
            // Ticks the screen every 50 ms until it clears itself. If the screen never closes, the
            // class's 60-second timeout ends the test.
            while (client.field_1755 != null) {
                client.field_1755.method_25393();
                LockSupport.parkNanos(50_000_000L);
            }
        });
    }

    private String publishAndClose() throws InterruptedException {
        class_310 client = new class_310(new class_1132(world));
        String chat = publish(client);
        // A friend code is 52 word characters followed by .b32.i2p. Group 1 captures the whole
        // address.
        Matcher code = Pattern.compile("Friend code: (\\w{52}\\.b32\\.i2p)").matcher(chat);
        assertTrue(code.find(), chat);
        assertEquals(OK, checker.checkName(code.group(1)));
        // Closing the world interrupts the pinger, which stops SAM. The bridge drops the name only
        // after that, so the check is polled.
        client.method_1576().method_3782();
        eventually(() -> checker.checkName(code.group(1)) == UNKNOWN);
        return code.group(1);
    }

    @Test
    void publishingAgainKeepsTheCodeAndClosingTheWorldEndsTheSession() throws InterruptedException {
        String code = publishAndClose();
        // The first publish saves the key beside the world. The second publish reads it back, so
        // it gets the same destination and code.
        assertTrue(Files.exists(world.resolve("friendcode.key")));
        assertEquals(code, publishAndClose());
    }

    @Test
    void cancellingWhileWaitingEndsTheSession() throws InterruptedException {
        String code = publishAndClose();
        class_310 client = new class_310(new class_1132(world));
        FriendCode.publishWorld(client);
        eventually(() -> checker.checkName(code) == OK);
        // Closing the waiting screen before any friend connects must report that publishing
        // stopped and end the session.
        assertTrue(chat(() -> client.field_1755.method_25419()).contains("Stopped publishing"));
        eventually(() -> checker.checkName(code) == UNKNOWN);
    }

    @Test
    void aRefusedSetupOrNoBridgeIsReported() throws IOException {
        // This world is never closed, so its session stays open. The next publish with the same
        // key file is then refused and reports a failed publish.
        publish(new class_310(new class_1132(world)));
        assertTrue(publish(new class_310(new class_1132(world))).contains("Couldn't publish"));
        bridge.close();
        // With the bridge gone, the connection itself fails, which gives a different message.
        assertTrue(publish(new class_310(new class_1132(world))).contains("Couldn't reach I2P"));
    }
}
