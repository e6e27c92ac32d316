package valdenia.friendcode.client;

import valdenia.friendcode.FriendCode;
import valdenia.friendcode.util.KeyUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Locale;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5218;
import net.minecraft.class_5244;
import net.minecraft.class_5250;
import net.minecraft.class_7413;

import org.apache.commons.codec.binary.Base32;

/**
 * Stays open while the pinger is IDLE; each tick checks its status, and the first non-IDLE status
 * ends the wait and reports the outcome to chat.
 */
public class WaitingForFriendCodeScreen extends class_437 {
    private final I2PSamPinger samPinger;
    private final CodeType codeType;

    /**
     * WaitingForFriendCodeScreen is the screen that is displayed when
     * a local world or server is being published, and the share code is
     * being generated. It contains a basic loading indicator and a cancel
     * button.
     *
     * @param codeType Type of share code that is being generated.
     * @param samPinger I2P network connection state.
     */
    public WaitingForFriendCodeScreen(CodeType codeType, I2PSamPinger samPinger) {
        super(class_2561.method_43471("friendcode.opening"));
        this.codeType = codeType;
        this.samPinger = samPinger;
    }

    @Override
    protected void method_25426() {
        // The button only calls method_25419, so cancelling always stops SAM and posts the
        // "stopped" message.
        this.method_37063(class_4185.method_46430(class_5244.field_24335, (button) -> {
            this.method_25419();
        }).method_46434(this.field_22789 / 2 - 155, this.field_22790 - 28, 310, 20).method_46431());
    }

    /**
     * Draws the screen.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        // title text
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 50, 0xFFFFFF);
        // loading spinner
        final String txt = class_7413.method_43449(class_156.method_658());
        // Centres the spinner text horizontally by subtracting half its width, and puts it one
        // font line below the vertical middle.
        context.method_51433(this.field_22787.field_1772, txt, this.field_22787.field_1755.field_22789 / 2 - this.field_22787.field_1772.method_1727(txt) / 2, this.field_22787.field_1755.field_22790 / 2 + this.field_22787.field_1772.field_2000, 0x808080, false);
    }

    /**
     * When the publish screen is closed (via cancel button), tell the
     * chat what happened.
     */
    @Override
    public void method_25419() {
        super.method_25419();
        // Stops the pinger before the chat message, so the I2P session is torn down on every
        // cancel.
        this.samPinger.stopSam();
        class_5250 text = class_2561.method_43471("friendcode.publish.stopped");
        this.field_22787.field_1705.method_1743().method_1812(text);
    }

    /**
     * Checks the state of the I2PSamPinger and reacts accordingly
     * by closing the screen and reporting the result in the chat.
     */
    @Override
    public void method_25393() {
        super.method_25393();
        // status() is read again by the switch, so a change between the two calls decides which
        // branch runs.
        if (samPinger.status() != I2PSamPinger.Status.IDLE) {
            this.field_22787.method_1507(null);
            // Statuses not listed here produce no chat message.
            switch (samPinger.status()) {
                case CONNECTION_FAILED -> {
                    class_5250 text = class_2561.method_43471("friendcode.publish.no_i2p");
                    this.field_22787.field_1705.method_1743().method_1812(text);
                }
                case SETUP_FAILED, CONNECTION_CLOSED -> {
                    class_5250 text = class_2561.method_43471("friendcode.publish.failed");
                    this.field_22787.field_1705.method_1743().method_1812(text);
                }
                case RUNNING -> {
                    // Store the key for the world.
                    if (codeType == CodeType.WORLD) {
                        // Look up the world directory on the server thread.
                        Path worldDir = this.field_22787.method_1576()
                                .method_5385(() -> this.field_22787.method_1576().method_27050(class_5218.field_24188))
                                .join();
                        // A failed write only loses the saved key. The session that is already
                        // running keeps its key and address.
                        Path worldKeyPath = worldDir.resolve("friendcode.key");
                        if(!KeyUtil.writeKeyFile(worldKeyPath, samPinger.privateKey())) {
                            FriendCode.LOGGER.error("Couldn't save world code. It will be regenerated next time.");
                        }
                    }

                    // Get the b32 address tied to the current pubkey.
                    // Standard Base64 does not contain ~ or URL-style - and _
                    // characters, and I2P uses URL-style Base64 for its
                    // addresses. So we swap here so Base64 can decode.
                    String pubkey_b64 = samPinger.publicKey().replace('~', '_');
                    // Decodes the whole destination. A malformed key throws
                    // IllegalArgumentException here, during the tick.
                    byte[] pubkey = Base64.getUrlDecoder().decode(pubkey_b64.getBytes(StandardCharsets.UTF_8));
                    String b32;
                    try {
                        // The address is the Base32 of the SHA-256 of the whole decoded
                        // destination. 32 digest bytes give 52 characters plus 4 '=' of padding.
                        b32 = new Base32().encodeAsString(MessageDigest.getInstance("SHA-256").digest(pubkey));
                    } catch (NoSuchAlgorithmException e) {
                        // SHA-256 is required on every Java platform, so this is not expected to
                        // be reached.
                        throw new RuntimeException(e);
                    }
                    // Eliminate padding and lowercase.
                    String b32_i2p = b32.replaceFirst("=+$",  "").toLowerCase(Locale.ROOT) + ".b32.i2p";

                    class_5250 text = class_2561.method_43469("friendcode.publish.started", b32_i2p);
                    this.field_22787.field_1705.method_1743().method_1812(text);
                }
            }
        }
    }
}
