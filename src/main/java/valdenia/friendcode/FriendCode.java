package valdenia.friendcode;

import valdenia.friendcode.client.CodeType;
import valdenia.friendcode.client.I2PSamPinger;
import valdenia.friendcode.client.WaitingForFriendCodeScreen;
import valdenia.friendcode.mixin.FriendCodeIntegratedServerExt;
import valdenia.friendcode.util.KeyUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Path;

import net.minecraft.class_1132;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3521;
import net.minecraft.class_5218;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FriendCode is the mod's main class: it publishes the single-player
 * world over I2P.
 */
public class FriendCode {
    public static final Logger LOGGER = LoggerFactory.getLogger("friendcode");

    /**
     * Publishes the client's world like Minecraft's own "open to LAN",
     * but with an I2PSamPinger in place of the LAN pinger, then opens
     * the screen that waits for the friend code.
     *
     * @param client the client whose integrated server runs the world
     */
    public static void publishWorld(class_310 client) {
        class_1132 server = client.method_1576();
        // The key file sits in the world's folder, so each world keeps its own code; a missing or
        // unreadable file reads as null and the pinger asks for a new key.
        Path worldKeyPath = server.method_27050(class_5218.field_24188).resolve("friendcode.key");
        int port = class_3521.method_15302();
        I2PSamPinger pinger;
        try {
            server.method_3787().method_14354(InetAddress.getLoopbackAddress(), port);
            pinger = new I2PSamPinger(port, KeyUtil.readKeyFile(worldKeyPath));
        } catch (IOException e) {
            // On failure nothing below runs, so the server records no port or pinger and the world
            // stays unpublished.
            client.field_1705.method_1743().method_1812(class_2561.method_43471("friendcode.publish.failed"));
            return;
        }
        // This cast works only because the FriendCodeIntegratedServerExt mixin is applied to the
        // server class.
        FriendCodeIntegratedServerExt serverExt = (FriendCodeIntegratedServerExt) server;
        serverExt.lanPort(port);
        serverExt.forcedGameMode(server.method_3790());
        // Stored so that closing the world interrupts this pinger, which closes its SAM
        // connections.
        serverExt.lanPinger(pinger);
        // Started only after it is stored, so a world closed from now on always reaches it.
        pinger.start();
        client.method_1507(new WaitingForFriendCodeScreen(CodeType.WORLD, pinger));
    }
}
