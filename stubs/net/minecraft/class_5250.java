package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Minecraft's MutableText: a translation key and its arguments, resolved from
 * assets/&lt;namespace&gt;/lang/en_us.json on the classpath, the namespace being the key's first part.
 */
public class class_5250 implements class_2561 {
    private final String key;
    private final Object[] args;

    class_5250(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    @Override
    public String method_10851() {
        String lang = "assets/" + key.split("\\.")[0] + "/lang/en_us.json";
        try (InputStream in = class_5250.class.getClassLoader().getResourceAsStream(lang)) {
            if (in != null) {
                Matcher entry = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]*)\"")
                        .matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                if (entry.find()) {
                    // String.format is used here; Minecraft's own formatter accepts only %s and
                    // %n$s.
                    return String.format(entry.group(1), args);
                }
            }
        } catch (IOException ignored) { }
        return key;
    }
}
