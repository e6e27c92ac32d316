package net.minecraft;

/** Stand-in for Minecraft's ChatHud: prints each message's text. */
public class class_338 {
    /** Adds a message to the chat. */
    public void method_1812(class_2561 message) {
        System.out.println("[CHAT] " + message.method_10851());
    }
}
