package net.minecraft;

/** Stand-in for Minecraft's Util: only the clock the mod reads. */
public class class_156 {
    /** Returns a monotonic clock in milliseconds. */
    public static long method_658() {
        return System.nanoTime() / 1_000_000L;
    }
}
