package net.minecraft;

/** Stand-in for Minecraft's WorldSavePath: only the world folder itself. */
public class class_5218 {
    public static final class_5218 field_24188 = new class_5218();
}
