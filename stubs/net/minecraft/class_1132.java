package net.minecraft;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

import valdenia.friendcode.mixin.FriendCodeIntegratedServerExt;

/**
 * Stand-in for Minecraft's IntegratedServer as Fabric loads it, with the mod's
 * FriendCodeIntegratedServerExt accessor mixin applied.
 */
public class class_1132 extends MinecraftServer implements FriendCodeIntegratedServerExt {
    private class_1934 forcedGameMode;
    private int lanPort = -1;
    private class_1133 lanPinger;

    /** Creates the server of the given world folder. */
    public class_1132(Path worldDir) {
        super(worldDir);
    }

    @Override
    public void forcedGameMode(class_1934 gameMode) {
        this.forcedGameMode = gameMode;
    }

    @Override
    public void lanPort(int lanPort) {
        this.lanPort = lanPort;
    }

    @Override
    public void lanPinger(class_1133 lanPinger) {
        this.lanPinger = lanPinger;
    }

    @Override
    public boolean method_3860() {
        return lanPort > -1;
    }

    /** Closes the world, which interrupts the pinger. */
    public void method_3782() {
        if (lanPinger != null) {
            lanPinger.interrupt();
        }
    }
}
