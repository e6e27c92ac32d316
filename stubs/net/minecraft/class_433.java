package net.minecraft;

/** Stand-in for Minecraft's GameMenuScreen, the pause menu. */
public class class_433 extends class_437 {
    /** Creates the pause menu. */
    public class_433(boolean showMenu) {
        // showMenu is ignored; Minecraft titles the screen menu.paused when it is false.
        super(class_2561.method_43471("menu.game"));
    }
}
