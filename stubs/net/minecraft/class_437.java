package net.minecraft;

/** Stand-in for Minecraft's Screen: no widgets are drawn or clicked here. */
public class class_437 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789;
    public int field_22790;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** Sets the client and size, then initialises the screen. */
    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        this.method_25426();
    }

    protected void method_25426() { }

    protected <T> T method_37063(T drawableElement) {
        // Returned but not kept, unlike Minecraft, which adds it to the screen.
        return drawableElement;
    }

    /** Draws the screen. */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) { }

    /** Closes the screen. */
    public void method_25419() {
        this.field_22787.method_1507(null);
    }

    /** Called on every client tick. */
    public void method_25393() { }
}
