package net.minecraft.client.main;

import java.nio.file.Path;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.class_1132;
import net.minecraft.class_310;
import net.minecraft.class_433;

import valdenia.friendcode.FriendCode;

/**
 * Stand-in for Minecraft's start: opens the world folder given first, presses the pause menu's
 * publish button (Mixin can't apply here, so it calls what the button calls), ticks the client for
 * 15 seconds, then closes the world. A second argument "cancel" cancels the waiting screen at once.
 */
public class Main {
    /** Runs the game on the given world folder. */
    public static void main(String[] args) {
        class_1132 server = new class_1132(Path.of(args[0]));
        class_310 client = new class_310(server);
        client.method_1507(new class_433(true));
        FriendCode.publishWorld(client);
        if (args.length > 1 && args[1].equals("cancel")) {
            client.field_1755.method_25419();
        }
        // Minecraft ticks until quit; this loop stops after 300 ticks of 50 ms, 15 seconds.
        for (int tick = 0; tick < 300; tick++) {
            if (client.field_1755 != null) {
                client.field_1755.method_25393();
            }
            LockSupport.parkNanos(50_000_000L);
        }
        server.method_3782();
    }
}
