package net.minecraft;

import java.io.IOException;

/** Stand-in for Minecraft's LanServerPinger: a daemon thread that, here, broadcasts nothing. */
public class class_1133 extends Thread {
    /** Creates the pinger for the given message of the day and port. */
    public class_1133(String motd, String addressPort) throws IOException {
        // Unlike Minecraft's LanServerPinger, opens no datagram socket, so it never throws.
        super("LanServerPinger");
        setDaemon(true);
    }
}
