package net.minecraft;

/** Stand-in for Minecraft's DrawContext: there is no renderer here, so it draws nothing. */
public class class_332 {
    /** Draws centred text with a shadow. */
    public void method_27534(class_327 textRenderer, class_2561 text, int x, int y, int color) { }

    /** Draws text. */
    public void method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) { }
}
