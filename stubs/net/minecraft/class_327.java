package net.minecraft;

/** Stand-in for Minecraft's TextRenderer: a fixed-width font. */
public class class_327 {
    public final int field_2000 = 9;

    /** Returns the width of the text in pixels. */
    public int method_1727(String text) {
        // Every character is 6 pixels wide here, unlike Minecraft, whose glyph widths vary.
        return text.length() * 6;
    }
}
