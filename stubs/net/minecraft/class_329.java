package net.minecraft;

/** Stand-in for Minecraft's InGameHud: only its chat. */
public class class_329 {
    private final class_338 chatHud = new class_338();

    /** Returns the chat. */
    public class_338 method_1743() {
        return chatHud;
    }
}
