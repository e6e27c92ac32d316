package net.minecraft;

/** Stand-in for Minecraft's MinecraftClient, running one integrated server. */
public class class_310 {
    public final class_327 field_1772 = new class_327();
    public final class_329 field_1705 = new class_329();
    public class_437 field_1755;
    private final class_1132 server;

    /** Creates the client of the given integrated server. */
    public class_310(class_1132 server) {
        this.server = server;
    }

    /** Shows the given screen, or none. */
    public void method_1507(class_437 screen) {
        // Unlike Minecraft, the replaced screen gets no removed() call.
        this.field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, 427, 240);
        }
    }

    /** Returns the integrated server. */
    public class_1132 method_1576() {
        return server;
    }

    /** Returns whether the integrated server runs. */
    public boolean method_1496() {
        return server != null;
    }
}
