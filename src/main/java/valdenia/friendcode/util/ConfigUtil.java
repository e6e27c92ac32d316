package valdenia.friendcode.util;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

/**
 * ConfigUtil reads and writes minecraft_friendcode.config in the
 * config folder of the game folder.
 */
public class ConfigUtil {
    /**
     * A relative path, so it resolves against the process's working directory.
     */
    private static final Path CONFIG_PATH = Path.of("config", "minecraft_friendcode.config");

    /**
     * Loads the settings into the given properties.
     *
     * @param settings properties to load into
     * @return true if the config file could be read
     */
    public static boolean getSettings(Properties settings) {
        try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
            // A missing file gives false and leaves the given properties untouched.
            settings.load(reader);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Stores the given settings, keeping the others already stored.
     *
     * @param settings properties to store
     * @return true if the config file was written
     */
    public static boolean updateSettings(Properties settings) {
        Properties stored = new Properties();
        // The result is ignored: if the file can't be read, only the given settings get written.
        getSettings(stored);
        // Given values replace stored ones that have the same key.
        stored.putAll(settings);
        return write(stored);
    }

    /**
     * Removes the named settings, keeping the others.
     *
     * @param keys names of the settings
     * @return true if the config file was written
     */
    public static boolean removeSettings(String... keys) {
        Properties stored = new Properties();
        getSettings(stored);
        // Keys that are not stored are ignored.
        stored.keySet().removeAll(List.of(keys));
        return write(stored);
    }

    private static boolean write(Properties stored) {
        try {
            // Makes the config folder on the first write; if the path can't be written, for
            // example because it is a directory, the result is false.
            Files.createDirectories(CONFIG_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
                // A null comment still leaves the date line that store() always writes; load()
                // skips it as a comment.
                stored.store(writer, null);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
