package valdenia.friendcode.client;

import valdenia.friendcode.sam.I2PSamControl;
import valdenia.friendcode.sam.I2PSamStreamForwarder;

import java.io.IOException;

import net.minecraft.class_1133;

/**
 * I2PSamPinger takes the place of the LAN pinger of a published world:
 * it sets up the world's I2P session, forwards its streams to the game
 * port, and stops SAM when the world closes.
 */
public class I2PSamPinger extends class_1133 {
    /**
     * State of the I2P session.
     */
    public enum Status {
        IDLE, RUNNING, CONNECTION_FAILED, SETUP_FAILED, CONNECTION_CLOSED
    }

    private final int port;
    private final I2PSamControl samControl;
    /**
     * Written by the pinger thread and read from other threads, hence volatile.
     */
    private volatile I2PSamStreamForwarder samForwarder;
    private volatile Status status = Status.IDLE;

    /**
     * Creates the pinger for a world.
     *
     * @param port game port to forward I2P streams to
     * @param privateKey the world's saved private key, or null for a new one
     * @throws IOException if the LAN pinger can't be created
     */
    public I2PSamPinger(int port, String privateKey) throws IOException {
        // The IOException in the signature comes from this superclass constructor.
        super("friendcode", Integer.toString(port));
        this.port = port;
        this.samControl = new I2PSamControl(false, privateKey);
    }

    /**
     * Sets up the session and the forwarding, then waits until the SAM
     * bridge closes the control connection.
     */
    @Override
    public void run() {
        if (!samControl.connect()) {
            status = Status.CONNECTION_FAILED;
            return;
        }
        if (samControl.start()) {
            samForwarder = samControl.forwardStream(Integer.toString(port));
            if (samForwarder.connect() && samForwarder.start()) {
                status = Status.RUNNING;
                // Blocks until the bridge drops the control connection, or until stopSam() closes
                // it from another thread.
                samControl.waitForClose();
                status = Status.CONNECTION_CLOSED;
                return;
            }
        }
        // Reached when HELLO, the forwarder's connection or STREAM FORWARD fails; stopSam() closes
        // whatever was opened.
        status = Status.SETUP_FAILED;
        stopSam();
    }

    /**
     * Stops SAM when the world closes.
     */
    @Override
    public void interrupt() {
        super.interrupt();
        // Interrupting does not end a blocking socket read, so closing the sockets is what lets
        // waitForClose() in run() return.
        stopSam();
    }

    /**
     * Closes the SAM connections, which ends the I2P session.
     */
    public void stopSam() {
        samControl.close();
        // Null until run() gets to the forwarding step.
        if (samForwarder != null) {
            samForwarder.close();
        }
    }

    /**
     * Returns the state of the I2P session.
     */
    public Status status() {
        return status;
    }

    /**
     * Returns the session's private key.
     */
    public String privateKey() {
        return samControl.privateKey();
    }

    /**
     * Returns the session's public key.
     */
    public String publicKey() {
        return samControl.publicKey();
    }
}
