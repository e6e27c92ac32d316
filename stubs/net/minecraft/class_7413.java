package net.minecraft;

/** Stand-in for Minecraft's LoadingDisplay: a text spinner. */
public class class_7413 {
    /** Returns the spinner's frame for the given time. */
    public static String method_43449(long millis) {
        return "|/-\\".substring((int) (millis / 300 % 4), (int) (millis / 300 % 4) + 1);
    }
}
