/*
 * Keeps a UDP link to a drone alive and relays its control traffic to copilot clients on the same
 * network. The watchdog calls runWatchdog repeatedly, and each pass restarts any dead worker
 * threads, drops stopped copilot sessions and advances the connection state. While not connected,
 * a pass checks that Wi-Fi is on the drone subnet, binds the video and control ports, picks the
 * next candidate drone address and sends a conn_req naming the video port. The control receiver
 * thread turns a conn_ack into CONNECTED; after that, received frames refresh lastReceivedTime and
 * go to copilots and handleResponse, either inline or through ControlFrameThread. Fields are
 * shared by the watchdog and worker threads; only the start methods are synchronized, and only
 * stopped is volatile.
 */
package com.aldero.tellofpv.connection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.Watchdog;
import com.aldero.tellofpv.control.Command;
import com.aldero.tellofpv.util.BufferPool;
import com.aldero.tellofpv.util.ErrorReporter;
import com.aldero.tellofpv.util.HexDump;
import com.aldero.tellofpv.util.Util;
import com.aldero.tellofpv.util.ControlFramePool;
import com.aldero.vgps.R;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.DatagramChannel;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles socket pairs and threads
 * A separate watchdog thread tries to keep the socket connected
 */
public abstract class ConnectionHandler implements Watchdog.WatchdogTask {

    /**
     * Compared against the first bytes of control frames while CONNECTING, and also sent back to a
     * copilot as the reply to its registration.
     */
    private static final byte[] connAckMessage = "conn_ack".getBytes(Charset.forName("ASCII"));
    /**
     * Registration prefix used both ways: followed by a 2-byte port, it forms the 11-byte request
     * sent to the drone and the one expected from copilots.
     */
    private static final byte[] connReqPrefix = "conn_req:".getBytes(Charset.forName("ASCII"));
    public DatagramChannel videoChannel;
    public DatagramChannel copilotChannel;
    public DatagramChannel copilotSendChannel;
    /**
     * Last control port bound by bindControlPort, which searches upward from 6525.
     */
    private short controlLocalPort = 6525;
    /**
     * Read once when the handler is created: true routes video through VideoDispatchThread, false
     * handles it inline in dispatchVideo.
     */
    private boolean asyncVideo = AppPrefs.getBooleanOrDefault(AppPrefs.PrefKey.EXPB_V_ASYNC);
    private DatagramChannel controlChannel;
    private InetAddress remoteAddress, localAddress;
    private InetSocketAddress remoteSocketAddress;
    private SendThread commandThread;
    private ControlFrameThread controlFrameThread;
    private VideoDispatchThread videoDispatcher;
    private Thread controlReceiverThread, heartbeatThread;
    private VideoReceiver videoReceiver;
    private WifiManager.MulticastLock multicastLock;
    private int frameRate, dataRate;
    /**
     * State of main Control connection
     */
    private ConnectionState connectionState = ConnectionState.UNKNOWN;
    private WifiManager wifiManager;
    private Thread copilotThread;
    /**
     * Set by stop() and polled by every worker loop, so it must be visible across threads.
     */
    private volatile boolean stopped = false;
    private boolean remoteReachable = false;
    /**
     * isReachable waits up to 200 ms; any exception counts as unreachable, and nothing happens
     * while no candidate address is set.
     */
    Runnable reachabilityCheck = new Runnable() {
        @Override
        public void run() {
            if (remoteAddress != null) {
                try {
                    remoteReachable = remoteAddress.isReachable(200);
                } catch (Exception e) {
                    remoteReachable = false;
                }
            }
        }
    };
    private int nextHostOctet = 2; // to rotate between 192.168.10.(2-7)
    /**
     * Keyed by each copilot's UDP source address. The concurrent map lets runWatchdog remove
     * entries while the receiver thread inserts them and forwarding iterates over them.
     */
    private Map<InetSocketAddress, CopilotSession> copilots = new ConcurrentHashMap<>();
    /**
     * Video port announced to the drone in each conn_req; bindVideoPort searches upward from 7777.
     */
    private short videoLocalPort = 7777;
    /**
     * Set by the DISCONNECTED transition to end the copilot loop; the loop clears it on exit so a
     * later start can run again.
     */
    private boolean copilotStopped = false;
    /**
     * Number of transitions into CONNECTED, shown in describeStatus.
     */
    private int connectCount = 0;
    /**
     * Read once: true hands received control frames to ControlFrameThread instead of handling them
     * on the receiver thread.
     */
    private boolean asyncControl = AppPrefs.getBooleanOrDefault(AppPrefs.PrefKey.EXPB_ASYNC_CONTROL);
    /**
     * Time when last valid packet is received (heartbeat uses this)
     */
    private long lastReceivedTime, lastHeartbeatTime;
    /**
     * Limits key-frame requests coming from copilots to one per 500 ms.
     */
    private long lastKeyFrameRequestTime;

    /**
     * @param haystack source
     * @param needle   prefix to match
     * @return true if stack starts with needle
     */
    private boolean bufferStartsWith(ByteBuffer haystack, byte[] needle) {
        boolean ret = false;
        try {
            // Each comparison consumes a byte, so after a match the buffer position sits just
            // after the prefix; the copilot registration code relies on this to read the port
            // next. A buffer shorter than the needle underflows and yields false.
            for (byte val : needle) {
                if (val != haystack.get())
                    return false;
            }
            ret = true;
        } catch (BufferUnderflowException e) {
            // Ignore
        }

        return ret;
    }

    /**
     * Each step is wrapped separately, so a null field or a failing close does not skip the rest.
     * Threads are nulled so the next watchdog pass builds new ones. The multicast lock is released
     * but kept, and runWatchdog acquires it again. The heartbeat, control receiver and copilot
     * threads are not touched here; they leave their loops because stop() sets stopped first.
     */
    private void releaseResources() {
        try {
            commandThread.quit();
        } catch (Exception e) {
        }
        commandThread = null;
        try {
            controlFrameThread.quit();
        } catch (Exception e) {
        }
        controlFrameThread = null;
        try {
            videoDispatcher.quit();
        } catch (Exception e) {
        }
        videoDispatcher = null;
        try {
            videoReceiver.stop();
        } catch (Exception e) {
        }
        videoReceiver = null;
        try {
            multicastLock.release();
        } catch (Exception e) {
        }
        try {
            controlChannel.close();
            controlChannel.socket().close();
        } catch (Exception e) {
        }
        controlChannel = null;
        try {
            copilotChannel.close();
            copilotChannel.socket().close();
        } catch (Exception e) {
        }
        copilotChannel = null;
        try {
            copilotSendChannel.close();
            copilotSendChannel.socket().close();
        } catch (Exception e) {
        }
        copilotSendChannel = null;
        copilots.clear();
        try {
            videoChannel.close();
            videoChannel.socket().close();
        } catch (Exception e) {
        }
        videoChannel = null;
    }

    private void startHeartbeat() {
        // At most one heartbeat thread runs. Its loop ends by itself once the state leaves
        // CONNECTED, and a later CONNECTED transition or watchdog pass starts a new one.
        if (heartbeatThread == null || !heartbeatThread.isAlive()) {
            heartbeatThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean exiting = false;
                    while (!exiting && connectionState == ConnectionState.CONNECTED && !stopped) {
                        try {
                            onHeartbeat();
                            // onHeartbeat runs about every 500 ms, but the rate averages are
                            // updated at most once a second.
                            if (System.currentTimeMillis() - lastHeartbeatTime > 1000) {
                                updateStats();
                                lastHeartbeatTime = System.currentTimeMillis();
                            }
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            // ignore
                        } catch (Exception e) {
                            // Any failure other than an interrupt ends the thread; the watchdog
                            // restarts it while the link is still CONNECTED and recently active.
                            exiting = true;
                        }
                    }
                    Log.w("ConnectionHandler", "HeartbeatThread died");
                }
            });
            heartbeatThread.setName("HeartbeatThread");
            heartbeatThread.setPriority(AppPrefs.getIntDefault(AppPrefs.PrefKey.EXPT_HEARTBEAT));
            heartbeatThread.start();
        }
    }

    /**
     * @return dynamically allocated port number
     */
    private short bindVideoPort() throws IOException {
        // Tries ports upward from 7777 until a bind succeeds; for example, with 7777 and 7778
        // taken it returns 7779. It throws once p reaches 7878, after 101 failed binds. The
        // channel stays blocking with a 200 ms socket timeout.
        videoChannel = DatagramChannel.open();
        videoChannel.configureBlocking(true);
        boolean c;
        int p = 7777;
        do {
            c = true;
            try {
                videoChannel.socket().bind(new InetSocketAddress(localAddress, p));
                c = false;
            } catch (BindException e) {
                p++;
            }
            if (p - 7777 > 100)
                throw new BindException("Failed to allocate video port");
        } while (c);
        videoChannel.socket().setSoTimeout(200);
        return (short) p;
    }

    private InetAddress nextRemoteAddress() throws UnknownHostException {
        // Candidates cycle through last octets 2 to 7 on the drone subnet, one per call, and the
        // counter wraps back to 2 after 7.
        if (nextHostOctet >= 8)
            nextHostOctet = 2;
        InetAddress ret = InetAddress.getByName(droneSubnet() + nextHostOctet++);
        if (ret.equals(localAddress))
            return nextRemoteAddress();
        return ret;
    }

    private void updateStats() {
        if (videoReceiver != null) {
            // Each rate is the mean of its previous value and the last window's count; for
            // example, 20 fps before and 30 frames in the window gives 25. Integer division
            // truncates.
            frameRate = (frameRate + videoReceiver.framesInWindow) / 2;
            dataRate = (dataRate + videoReceiver.bytesInWindow) / 2;
            // Resetting the receiver's counters starts the next one-second window.
            videoReceiver.bytesInWindow = 0;
            videoReceiver.framesInWindow = 0;
        }
    }

    private boolean isRecentlyActive() {
        // lastReceivedTime is refreshed by received control frames and by each connect attempt.
        // One second of silence counts as inactive, and this drives the move to DISCONNECTED in
        // runWatchdog.
        return (System.currentTimeMillis() - lastReceivedTime < 1000);
    }

    /**
     * Listen for incoming connections
     * packet from a known Copilot will be handled by the corresponding session
     * Unknown clients will register with conn_req packet
     *
     * This is called from watchdog loop, must complete quickly!
     */
    protected synchronized void startCopilotReceiver() {
        if (isRecentlyActive() && localAddress != null) // Doesn't make sense to run if we're not connected to Drone
        {
            // Create our listening port
            if (copilotChannel == null) {
                try {
                    copilotChannel = DatagramChannel.open();
                    copilotChannel.configureBlocking(true);
                    // Copilots address the phone on port 8889, the same port the drone listens on.
                    copilotChannel.socket().bind(new InetSocketAddress(localAddress, 8889));
                    copilotChannel.socket().setSoTimeout(200);
                    copilotSendChannel = DatagramChannel.open();
                    // The send side is non-blocking, so forwarding to copilots does not wait on a
                    // full socket buffer.
                    copilotSendChannel.configureBlocking(false);
                } catch (BindException e) {
                    Log.w("ConnectionHandler", "start CopiloteReceiver: slave port 8889 already in use", e);
                    copilotChannel.socket().close();
                    copilotChannel = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Only one copilot receiver runs at a time; it is created again after it has died.
            if (copilotChannel != null && (copilotThread == null || !copilotThread.isAlive())) {
                copilotStopped = false;
                Runnable receiverRunner = new Runnable() {
                    @Override
                    public void run() {
                        boolean exiting = false;

                        // The reply wraps the static conn_ack bytes. Its position and limit are
                        // reset before each send because sending consumes the buffer.
                        ByteBuffer sendBuf = ByteBuffer.wrap(connAckMessage);
                        TelloPacket pkt = new TelloPacket();
                        while (!exiting && !stopped && !copilotStopped) {
                            try {
                                pkt.reset();
                                InetSocketAddress remote = (InetSocketAddress) copilotChannel.receive(pkt.buffer);
                                ((Buffer) pkt.buffer).flip();
                                if (remote != null) {
                                    CopilotSession existing = copilots.get(remote);
                                    if (existing == null) {
                                        if (copilots.size() < AppPrefs.getMaxCopilots()) { // New?
                                            // A registration must be exactly 11 bytes: the 9-byte
                                            // prefix and a 2-byte port. Other packets from unknown
                                            // sources, and any packet once the copilot limit is
                                            // reached, are dropped without a reply.
                                            if (pkt.buffer.remaining() == connReqPrefix.length + 2 &&
                                                    bufferStartsWith(pkt.buffer, connReqPrefix)) {
                                                short port = pkt.buffer.getShort();
                                                CopilotSession session = new CopilotSession(copilotChannel, copilotSendChannel, remote, port);
                                                copilots.put(remote, session);
                                                // Listeners hear about copilots only when the first
                                                // one joins.
                                                if (copilots.size() == 1)
                                                    onCopilotChanged(true);
                                                ((Buffer) sendBuf).clear();
                                                sendBuf.put(connAckMessage);
                                                ((Buffer) sendBuf).flip();
                                                copilotChannel.send(sendBuf, remote);
                                                Util.showMessage(R.string.copilot_connected);
                                            }
                                        }
                                    } else {
                                        try {
                                            // A malformed header is ignored; the command checks
                                            // below decide what happens next.
                                            pkt.parseHeader();
                                        } catch (IllegalArgumentException ignore) {
                                        }
                                        // A key-frame request from a copilot triggers at most one
                                        // drone request per 500 ms and is still passed to the
                                        // session. Packets with a command of zero or less skip the
                                        // session.
                                        if (pkt.command == Command.REQ_IFRAME.messageId) {
                                            if (System.currentTimeMillis() > lastKeyFrameRequestTime + 500)
                                                requestKeyFrame();
                                        } else if (pkt.command <= 0) {
                                            // Ignored
                                            continue;
                                        }
                                        existing.handleRequest();
                                    }
                                }
                            } catch (SocketTimeoutException ignored) {
                            } catch (AsynchronousCloseException e) {
                                // Closing copilotChannel on disconnect or release ends this thread
                                // here.
                                exiting = true;
                            } catch (Exception e) {
                                ErrorReporter.report(e);
                                exiting = true;
                            }
                        }
                        Log.w("ConnectionHandler", "CopilotReceiver thread died");
                        // Clears the flag so a later startCopilotReceiver can start a fresh loop.
                        copilotStopped = false;
                    }
                };
                copilotThread = new Thread(receiverRunner);
                copilotThread.setName("CopilotReceiver");
                copilotThread.setPriority(AppPrefs.getIntDefault(AppPrefs.PrefKey.EXPT_COPILOT_RECEIVER));
                copilotThread.start();
            }
        }
    }

    /**
     * Starts various subsystems
     */
    protected synchronized void startWorkers() {
        // A dispatcher is only used for async video; it is replaced when it has died or reports
        // itself stalled.
        if (asyncVideo && (videoDispatcher == null || !videoDispatcher.isAlive() || videoDispatcher.isStalled())) {
            // The new dispatcher replaces the old reference, and dispatchVideo uses it from then
            // on.
            videoDispatcher = new VideoDispatchThread(this);
            videoDispatcher.start();
        }
        if (videoReceiver == null || !videoReceiver.isAlive()) {
            // The video receiver is needed in both video modes and is recreated whenever it has
            // died.
            videoReceiver = new VideoReceiver(this);
            videoReceiver.start();
        }
    }

    public int getBitrateKbps() {
        // dataRate is an average in bytes per second; multiplying by 8 and dividing by 1024 gives
        // kbit/s, for example 128000 gives 1000.
        return (dataRate * 8 / 1024);
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getQueueSize() {
        // 0 while no video receiver exists.
        return (videoReceiver == null) ? 0 : videoReceiver.queueSize;
    }

    /** The drone's subnet: the system property tello.subnet, 192.168.10. by default. */
    private static String droneSubnet() {
        return System.getProperty("tello.subnet", "192.168.10.");
    }

    public int getCopilotCount() {
        return copilots.size();
    }

    public boolean isConnected() {
        // Needs both the CONNECTED state and traffic within the last second, so a silent link
        // reports false before the watchdog changes the state.
        return (connectionState == ConnectionState.CONNECTED) && isRecentlyActive();
    }

    protected void markReceived() {
        lastReceivedTime = System.currentTimeMillis();
    }

    /**
     * Subclass hook.
     */
    abstract void onStall();

    protected final void requestKeyFrame() {
        lastKeyFrameRequestTime = System.currentTimeMillis();
        onKeyFrameRequest();
    }

    public int getRemoteHostOctet() {
        // Last octet of the current candidate drone address, or 0 before any candidate is chosen.
        return (remoteAddress == null) ? 0 : remoteAddress.getAddress()[3];
    }

    /**
     * Called from watchdog loop
     */
    @Override
    @SuppressLint("WifiManagerLeak")
    public void runWatchdog() {
        try {
            // Workers and receivers start on every pass, even before a connection exists, so the
            // control receiver is running by the time a conn_req is answered.
            startWorkers();
            startControlReceiver();
            startCommandThread();
            startCopilotReceiver();
            if (!copilots.isEmpty()) {
                // Removing entries while iterating is allowed by the concurrent map.
                for (InetSocketAddress remote : copilots.keySet()) {
                    CopilotSession session = copilots.get(remote);
                    if (session.isStopped()) {
                        copilots.remove(remote);
                        Util.showMessage(R.string.copilot_disconnected);
                    }
                }
                // Listeners are told only when this pass removed the last copilot.
                if (copilots.isEmpty())
                    onCopilotChanged(false);
            }

            Thread.yield();

            if (connectionState == ConnectionState.CONNECTED) {
                if (isRecentlyActive())
                    startHeartbeat();
                else {
                    setConnectionState(ConnectionState.DISCONNECTED);
                }
            } else if (connectionState == ConnectionState.CONNECTING) {
                // A connect attempt times out one second after markReceived below. The next pass
                // then moves to DISCONNECTED and, on the pass after that, tries the next address.
                if (!isRecentlyActive())
                    setConnectionState(ConnectionState.DISCONNECTED);
            } else {
                // Not connected at all
                if (wifiManager == null)
                    wifiManager = (WifiManager) TelloApp.getInstance().getApplicationContext().
                            getSystemService(Context.WIFI_SERVICE);
                if (!wifiManager.isWifiEnabled()) {
                    setConnectionState(ConnectionState.NO_TELLO_WIFI);
                } else {
                    WifiInfo wi = wifiManager.getConnectionInfo();
                    int ip = wi.getIpAddress();
                    byte[] data = new byte[4];
                    HexDump.intToBytes(data, 0, ip);
                    // Only the drone's subnet counts as the drone's network; any other Wi-Fi
                    // address is reported as NO_TELLO_WIFI.
                    if (!InetAddress.getByAddress(data).getHostAddress().startsWith(droneSubnet())) {
                        setConnectionState(ConnectionState.NO_TELLO_WIFI);
                        return;
                    }

                    // The multicast lock is created once and acquired again after each release.
                    if (multicastLock == null) {
                        multicastLock = wifiManager.createMulticastLock("make broadcast work");
                        multicastLock.setReferenceCounted(true);
                    }
                    if (multicastLock != null && !multicastLock.isHeld())
                        multicastLock.acquire();

                    localAddress = InetAddress.getByAddress(data);

                    // The video port is bound once and kept across connect attempts.
                    if (videoChannel == null || !videoChannel.isOpen())
                        videoLocalPort = bindVideoPort();
                    InetAddress newAddress = nextRemoteAddress();
                    // Consecutive candidates always differ, so in practice each attempt closes the
                    // control channel and binds a new one to the new target.
                    if (!newAddress.equals(remoteAddress) || (controlChannel == null) || !controlChannel.isOpen()) {
                        remoteAddress = newAddress;
                        if (controlChannel != null && controlChannel.isOpen())
                            controlChannel.close();
                        remoteSocketAddress = new InetSocketAddress(remoteAddress, 8889);
                        controlLocalPort = bindControlPort();
                    }
                    Log.d("ConnectionHandler", "watchdog: connecting to " + remoteSocketAddress.getHostString() +
                            " : " + remoteSocketAddress.getPort());
                    // The state must be CONNECTING before the send, because sendToDrone drops
                    // packets in any other state. markReceived then starts the one-second timeout.
                    setConnectionState(ConnectionState.CONNECTING);
                    sendConnectRequest(videoLocalPort);
                    markReceived();
                }
            }
        } catch (Exception e) {
            // Any failure in a pass is reported, and the next pass starts over.
            ErrorReporter.report(e);
        }
    }

    abstract void onVideoData(int type, ByteBuffer buf);

    public void setConnectionState(ConnectionState state) {
        if (connectionState != state) {
            switch (state) {
                case CONNECTED:
                    // Commands queued during earlier attempts are discarded when a new connection
                    // is made.
                    commandThread.cancelPending();
                    // The heartbeat loop runs only while CONNECTED, so the state is stored first.
                    connectionState = state;
                    startHeartbeat();
                    connectCount++;
                    break;
                case DISCONNECTED:
                    try {
                        // Stops the copilot loop and closes its channels; the closes end the
                        // blocked receive. startCopilotReceiver reopens them after reconnecting. A
                        // failure partway, such as channels already nulled by releaseResources,
                        // skips the remaining steps silently.
                        copilotStopped = true;
                        boolean hadCopilots = !copilots.isEmpty();
                        copilots.clear();
                        if (hadCopilots)
                            onCopilotChanged(false);
                        copilotSendChannel.close();
                        copilotSendChannel = null;
                        copilotChannel.close();
                        copilotChannel = null;
                    } catch (Exception e) {
                    }
                    break;
            }
            // Apart from CONNECTED, the state is stored only after the side effects above have
            // run, and listeners are told only on a real change.
            connectionState = state;
            onConnectionChanged(state);
        }
    }

    public abstract void handleResponse(TelloPacket pkt);

    void dispatchCommand(BufferPool bp) {
        // Commands are dropped while no send thread exists.
        if (commandThread != null)
            commandThread.enqueue(bp);
    }

    /**
     * Logs a hex dump of the packet
     *
     * @param type packet type label
     * @param buf  packet data
     */
    protected void dumpPacket(String type, ByteBuffer buf) {
        // Dumps the whole buffer.
        dumpPacketBytes(type, buf, buf.remaining());
    }

    /**
     * Logs a hex dump of the packet
     *
     * @param type  packet type label
     * @param buf   packet data
     * @param limit maximum number of bytes to dump
     */
    protected void dumpPacketBytes(String type, ByteBuffer buf, int limit) {
        ((Buffer) buf).rewind();

        // The buffer is rewound first, so "Len" is the full length. The dump consumes the buffer
        // and leaves its position after the last byte printed.
        StringBuffer sb = new StringBuffer();
        sb.append("Received ");
        sb.append(type);
        sb.append(" Len: ");
        sb.append(buf.remaining());
        sb.append(" Data: ");
        int i = 0;
        while (buf.hasRemaining() && i < limit) {
            byte b = buf.get();
            sb.append(i++);
            sb.append(": " + b + " (" + HexDump.toHex(b) + ")");
        }
        Log.d("ConnectionHandler", sb.toString());
    }

    /**
     * Send data to located drone
     */
    protected void sendToDrone(ByteBuffer buf) {
        // Outside CONNECTING and CONNECTED the packet is only logged and never sent.
        if (connectionState == ConnectionState.CONNECTING || connectionState == ConnectionState.CONNECTED) {
            try {
                controlChannel.send(buf, remoteSocketAddress);
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        } else {
            Log.w("ConnectionHandler", "sendBuffer ignored in state " + connectionState);
        }
    }

    @Override
    public long getWatchdogDelay() {
        // Polls every 300 ms while looking for the drone and every second once connected.
        return (isConnected()) ? 1000 : 300;
    }

    protected abstract void onConnectionChanged(ConnectionState newState);

    /**
     * Forwards incoming buffer to each copilot
     *
     * @param pkt packet buffer
     */
    public void forwardToCopilots(TelloPacket pkt) {
        for (CopilotSession session : copilots.values()) {
            // The buffer is rewound after each forward, so the next session and handleResponse
            // read it from the start.
            if (!session.isStopped()) {
                session.forward(pkt.buffer);
                ((Buffer) pkt.buffer).rewind();
            }
        }
        handleResponse(pkt);
    }

    public void dispatchVideo(BufferPool bp) {
        // In async mode the dispatcher takes ownership of the pooled buffer and must release it.
        if (asyncVideo)
            videoDispatcher.dispatch(bp);
        else {
            onVideoData(bp.nalType, bp.buffer);
            // In sync mode the data is handled inline and the pooled buffer is returned at once;
            // otherwise the dispatcher owns it.
            bp.release();
        }
    }

    public void sendToCopilots(ByteBuffer buf) {
        for (CopilotSession session : copilots.values()) {
            // Yields between sessions so other threads get a turn during a long fan-out.
            Thread.yield();
            if (!session.isStopped())
                session.send(buf);
        }
    }

    /**
     * Sends registration packet to drone over control channel
     */
    protected void sendConnectRequest(short videoPort) {
        // Little-endian, so the port goes low byte first; for example, 7777 (0x1E61) becomes 0x61
        // 0x1E. After the flip the request is 11 bytes.
        ByteBuffer req = ByteBuffer.allocate(50).order(ByteOrder.LITTLE_ENDIAN);

        req.put(connReqPrefix).putShort(videoPort);
        ((Buffer) req).flip();
        sendToDrone(req);
    }

    abstract void onCopilotChanged(boolean connected);

    public void setFrameQuality(int quality) {
        if (videoReceiver != null)
            videoReceiver.setQuality(quality);
    }

    abstract void onHeartbeat();

    abstract void onKeyFrameRequest();

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public void stop() {
        // stopped is set before the threads are torn down, so their loops exit instead of carrying
        // on with closed channels.
        stopped = true;
        releaseResources();
        setConnectionState(ConnectionState.DISCONNECTED);
    }

    public void resume() {
        // Only clears the flag; the next watchdog pass restarts the threads and reconnects.
        stopped = false;
    }

    protected short bindControlPort() throws IOException {
        // Same search as bindVideoPort, starting at 6525; it throws once p reaches 6726, after 201
        // failed binds.
        controlChannel = DatagramChannel.open();
        controlChannel.configureBlocking(true);
        boolean c;
        int p = 6525;
        do {
            c = true;
            try {
                controlChannel.socket().bind(new InetSocketAddress(localAddress, p));
                c = false;
            } catch (BindException e) {
                p++;
            }
            if (p - 6525 > 200)
                throw new BindException("Failed to allocate control port");
        } while (c);
        controlChannel.socket().setSoTimeout(200);
        return (short) p;
    }

    protected synchronized void startCommandThread() {
        // A flooded send thread is replaced, and the queue it held is abandoned.
        if (commandThread == null || !commandThread.isAlive() || commandThread.isFlooded()) {
            commandThread = new SendThread(this);
            commandThread.start();
        }
    }

    public String describeStatus() {
        // For example, "TelloFpv: #2 Me: #3 (1) CP: #4". The result is empty until both addresses
        // are known.
        StringBuffer sb = new StringBuffer();
        if (remoteAddress != null && localAddress != null) {
            sb.append("TelloFpv: #").append(remoteAddress.getAddress()[3]);
            sb.append(" Me: #").append(localAddress.getAddress()[3]);
            sb.append(" (").append(connectCount).append(')');
            if (copilots.size() > 0) {
                sb.append(" CP:");
                for (CopilotSession cp : copilots.values())
                    sb.append(" #").append(cp.getAddress()[3]);
            }
        }
        return sb.toString();
    }

    /**
     * Main data flow is here
     * Either copy to video queue for asyncControl processing or process here directly
     */
    protected synchronized void startControlReceiver() {
        // Main data flow is here
        if (asyncControl && (controlFrameThread == null || !controlFrameThread.isAlive() || controlFrameThread.isStalled())) {
            controlFrameThread = new ControlFrameThread(this);
            controlFrameThread.start();
        }

        if (controlReceiverThread == null || !controlReceiverThread.isAlive()) {

            Runnable receiverRunnable = new Runnable() {
                @Override
                public void run() {
                    boolean exiting = false;
                    ControlFramePool framePool = ControlFramePool.getInstance();

                    // Main loop
                    while (!exiting && !stopped) {
                        // bindControlPort opens the channel before binding it: receiving on it
                        // unbound would bind it elsewhere and block that bind for ever
                        if (controlChannel != null && controlChannel.isOpen() && controlChannel.socket().isBound()) {
                            // Every path releases the frame back to the pool, except the async
                            // hand-off, where ControlFrameThread becomes its owner.
                            ControlFramePool frame = framePool.acquire();
                            try {
                                ByteBuffer frameBuf = frame.packet.buffer;
                                controlChannel.receive(frameBuf);
                                ((Buffer) frameBuf).flip();

                                if (frameBuf.remaining() > 0) {
                                    switch (connectionState) {
                                        case CONNECTED:
                                            markReceived();
                                            if (asyncControl) {
                                                // the async thread takes over the frame
                                                controlFrameThread.submit(frame);
                                                // Skips the release below, because the frame now
                                                // belongs to the async thread.
                                                continue;
                                            }
                                            forwardToCopilots(frame.packet);
                                            break;
                                        case CONNECTING:
                                            // Only the first eight bytes at most are compared; a
                                            // shorter packet yields a shorter array that cannot
                                            // match.
                                            byte[] tmp = new byte[Math.min(frameBuf.remaining(), connAckMessage.length)];
                                            frameBuf.get(tmp, 0, tmp.length);
                                            if (Arrays.equals(tmp, connAckMessage)) {
                                                markReceived();
                                                setConnectionState(ConnectionState.CONNECTED);
                                            }
                                            break;
                                        default:
                                            // Frames that arrive in other states are dropped.
                                            break;
                                    }
                                }
                                frame.release();
                            } catch (SocketTimeoutException | AsynchronousCloseException ignore) {
                                frame.release();
                            } catch (Exception e) {
                                frame.release();
                                ErrorReporter.report(e);
                                exiting = true;
                            }
                        } else {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) { /* ignored  */ }
                        }
                    }
                    Log.w("ConnectionHandler", "Control receiver thread died");
                }
            };
            controlReceiverThread = new Thread(receiverRunnable);
            controlReceiverThread.setName("ControlReceiver");
            controlReceiverThread.setPriority(AppPrefs.getIntDefault(AppPrefs.PrefKey.EXPT_CONTROL_RECEIVER));
            controlReceiverThread.start();
        }
    }

    /**
     * Connection state constants
     */
    public enum ConnectionState {
        /**
         * UNKNOWN is the initial state; NO_TELLO_WIFI means Wi-Fi is off or the phone is not on
         * the drone subnet.
         */
        UNKNOWN, NO_TELLO_WIFI, DISCONNECTED, CONNECTING, CONNECTED,
    }
}
