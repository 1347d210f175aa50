package com.aldero.tellofpv.connection;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

/**
 * One registered copilot: another phone that sent conn_req with its video port. It gets the
 * drone's control packets at the address it registered from and the video at its video port.
 * It counts as gone once it has sent nothing for a few seconds.
 */
class CopilotSession {

    private static final long TIMEOUT_MILLIS = 5000;

    private final DatagramChannel receiveChannel;
    private final DatagramChannel sendChannel;
    private final InetSocketAddress controlAddress;
    private final InetSocketAddress videoAddress;
    /**
     * The timer starts at construction, so a new copilot has 5 s to send its next request.
     */
    private volatile long lastRequestTime = System.currentTimeMillis();

    CopilotSession(DatagramChannel receiveChannel, DatagramChannel sendChannel, InetSocketAddress remote, short videoPort) {
        this.receiveChannel = receiveChannel;
        this.sendChannel = sendChannel;
        this.controlAddress = remote;
        // The port arrives as a signed short. The mask reads it as unsigned, so 50000, which
        // arrives as -15536, maps back to 50000.
        this.videoAddress = new InetSocketAddress(remote.getAddress(), videoPort & 0xFFFF);
    }

    /**
     * Passes a control packet from the drone on to the copilot; the buffer's position is kept.
     */
    void forward(ByteBuffer packet) {
        sendTo(packet, controlAddress);
    }

    /**
     * Passes video data on to the copilot's video port; the buffer's position is kept.
     */
    void send(ByteBuffer video) {
        sendTo(video, videoAddress);
    }

    /**
     * The copilot sent a request, so it is still there.
     */
    void handleRequest() {
        lastRequestTime = System.currentTimeMillis();
    }

    boolean isStopped() {
        // A session counts as stopped when either channel is closed, there is no send channel, or
        // no request came for 5 s.
        return sendChannel == null || !sendChannel.isOpen() || !receiveChannel.isOpen()
                || System.currentTimeMillis() - lastRequestTime > TIMEOUT_MILLIS;
    }

    byte[] getAddress() {
        return controlAddress.getAddress().getAddress();
    }

    private void sendTo(ByteBuffer data, InetSocketAddress target) {
        try {
            // Sending a duplicate leaves the caller's position unchanged, so the same buffer can
            // go to several copilots.
            sendChannel.send(data.duplicate(), target);
        } catch (Exception e) {
            // A copilot that cannot be reached is dropped once it times out.
        }
    }
}
