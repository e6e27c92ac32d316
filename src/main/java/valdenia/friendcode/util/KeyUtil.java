package valdenia.friendcode.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * KeyUtil stores a world's I2P private key, so that the world
 * keeps its friend code.
 */
public class KeyUtil {
    /**
     * Writes the key to the given file.
     *
     * @param path key file
     * @param key private key
     * @return true if the key was written
     */
    public static boolean writeKeyFile(Path path, String key) {
        try {
            // Overwrites any existing key file.
            Files.writeString(path, key);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads the key from the given file.
     *
     * @param path key file
     * @return the key, or null if there is none
     */
    public static String readKeyFile(Path path) {
        try {
            // Stripped so that a trailing newline, for example from hand editing, does not become
            // part of the key.
            return Files.readString(path).strip();
        } catch (IOException e) {
            return null;
        }
    }
}
