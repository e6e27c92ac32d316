package net.minecraft;

/** Stand-in for Minecraft's Text: translatable texts only. */
public interface class_2561 {
    /** Creates a translatable text. */
    static class_5250 method_43471(String key) {
        return new class_5250(key, new Object[0]);
    }

    /** Creates a translatable text with arguments. */
    static class_5250 method_43469(String key, Object... args) {
        return new class_5250(key, args);
    }

    /** Returns the text as it is shown (getString). */
    String method_10851();
}
