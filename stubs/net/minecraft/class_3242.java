package net.minecraft;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for Minecraft's ServerNetworkIo: listens for real, and echoes what each connection
 * sends in place of the game protocol.
 */
public class class_3242 {
    /** Listens on the given address and port. */
    public void method_14354(InetAddress address, int port) throws IOException {
        ServerSocket serverSocket = new ServerSocket(port, 50, address);
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket player = serverSocket.accept();
                    Thread echo = new Thread(() -> {
                        try (player) {
                            player.getInputStream().transferTo(player.getOutputStream());
                        } catch (IOException ignored) { }
                    });
                    echo.setDaemon(true);
                    echo.start();
                }
            } catch (IOException ignored) { }
        }, "Server network");
        acceptor.setDaemon(true);
        acceptor.start();
    }
}
