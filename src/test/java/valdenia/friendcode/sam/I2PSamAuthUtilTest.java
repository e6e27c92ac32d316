/*
 * Checks how I2PSamAuthUtil keeps the SAM user and password pair in the shared config file. Each
 * test begins with that file deleted.
 */
package valdenia.friendcode.sam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class I2PSamAuthUtilTest {
    /**
     * Same relative path that ConfigUtil writes, resolved against the working directory.
     */
    static final Path CONFIG = Path.of("config", "minecraft_friendcode.config");

    @BeforeEach
    void freshConfig() throws IOException {
        Files.createDirectories(CONFIG.getParent());
        Files.deleteIfExists(CONFIG);
    }

    @Test
    void strongPairIsStoredBesideOtherSettings() throws IOException {
        // An unrelated setting must survive the upgrade, because stored settings are merged rather
        // than replaced.
        Files.writeString(CONFIG, "other.setting=kept\n");
        I2PSamAuthUtil.AuthenticationPair fallback = I2PSamAuthUtil.getAuthPair();
        I2PSamAuthUtil.AuthenticationPair strong = I2PSamAuthUtil.upgradeAuthPair();
        assertNotEquals(fallback, strong);
        assertTrue(I2PSamAuthUtil.isStrongAuth());
        assertEquals(strong, I2PSamAuthUtil.getAuthPair());
        assertTrue(Files.readString(CONFIG).contains("other.setting=kept"));
    }

    @Test
    void halfAPairOrAnUnwritableConfigFallsBack() throws IOException {
        // A username without a password does not count as a strong pair. The fallback user is used
        // instead.
        Files.writeString(CONFIG, "i2p.sam.username=someone\n");
        assertFalse(I2PSamAuthUtil.isStrongAuth());
        I2PSamAuthUtil.AuthenticationPair fallback = I2PSamAuthUtil.getAuthPair();
        assertEquals("minecraft_friendcode", fallback.user());

        Files.delete(CONFIG);
        // A directory at the config path makes the write fail. The upgrade then returns the
        // fallback pair, and nothing is marked strong.
        Files.createDirectory(CONFIG);
        assertEquals(fallback, I2PSamAuthUtil.upgradeAuthPair());
        assertFalse(I2PSamAuthUtil.isStrongAuth());
    }
}
