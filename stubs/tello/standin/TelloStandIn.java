/*
 * Stand-in for the Tello drone (a device that can't be had here). It listens on a loopback
 * address (127.0.0.2 unless told otherwise) on port 8889, the way the drone listens on its own
 * Wi-Fi, and speaks the formats the app's own code reads and writes:
 * - "conn_req:" + the app's video port (2 bytes, low byte first) is answered with "conn_ack";
 * - commands come framed as CommandSender.sendPacket writes them (0xcc, length * 8, crc8, type,
 *   command id, sequence, payload, crc16) and are checked with the app's CrcUtil; each one is
 *   recorded (id, payload) and most are acknowledged with a frame of the same id and sequence;
 * - it reports, in frames TelloPacket.parseHeader reads, flight status (id 86, the layout of
 *   TelloDataParser.parseState), Wi-Fi strength (id 26) and light (id 53), and log data (id 4177:
 *   a position record, id 29, and an attitude record, id 2048, in the layout of
 *   TelloDataParser.parse).
 * It keeps a plain state: flying or not, position north/east, height, yaw moved by the stick
 * packets it receives, battery. Takes off on TAKEOFF / THROW_TAKEOFF, lands on LAND (and 5 s after
 * LAND_HAND). Photos and video are the camera's part (StandInCamera).
 */
package tello.standin;

import com.aldero.tellofpv.control.Command;
import com.aldero.tellofpv.util.CrcUtil;
import com.aldero.tellofpv.util.HexDump;

import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TelloStandIn implements StandInCamera.Sender {

    public static final int PORT = 8889;
    /**
     * Id under which a conn_req is recorded; its payload is the 2-byte video port.
     */
    public static final int CONN_REQ = -1;

    public static final int MSG_WIFI = 26;
    public static final int MSG_LIGHT = 53;
    public static final int MSG_FLIGHT_STATUS = 86;
    public static final int MSG_LOG_DATA = 4177;
    public static final int LOG_POSITION = 29;
    public static final int LOG_ATTITUDE = 2048;

    public static final int MODE_GROUND = 1;
    public static final int MODE_HOVER = 6;
    public static final int MODE_TAKEOFF = 11;
    public static final int MODE_LANDING = 12;

    private static final byte[] CONN_REQ_PREFIX = "conn_req:".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] CONN_ACK = "conn_ack".getBytes(StandardCharsets.US_ASCII);
    private static final long TICK_MS = 100;

    /**
     * One command as received: its id and its payload.
     */
    public static class Received {
        public final int id;
        public final byte[] payload;

        Received(int id, byte[] payload) {
            this.id = id;
            this.payload = payload;
        }

        @Override
        public String toString() {
            return nameOf(id) + " [" + HexDump.toHex(ByteBuffer.wrap(payload)) + "]";
        }
    }

    private final InetAddress address;
    private final StandInCamera camera = new StandInCamera(this);
    private final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
    private volatile PrintStream log;
    private volatile DatagramSocket socket;
    private volatile Thread receiverThread, telemetryThread;
    private volatile boolean running;
    private volatile InetSocketAddress client;
    private volatile int videoPort;
    private short nextSeq = 1;
    private int logFrame = 1;

    // the drone's plain state, guarded by this
    private boolean flying;
    private int mode = MODE_GROUND;
    private double north, east, height, yaw;
    private double vNorth, vEast, vUp;
    private float roll, pitch, throttle, yawStick;
    private double battery = 87;
    private int maxAltitude = 10;
    private long takeoffTime, handLandAt, throwAt;
    private int flightTenths;
    private int wifiStrength = 90;
    private boolean wifiInterference, lowLight;
    private int temperature = 45;
    private int tick;

    public TelloStandIn() throws IOException {
        this("127.0.0.2");
    }

    /**
     * @param host the loopback address to listen on, one of 127.0.0.2 to 127.0.0.7
     */
    public TelloStandIn(String host) throws IOException {
        this.address = InetAddress.getByName(host);
    }

    public synchronized void start() throws SocketException {
        if (running) {
            return;
        }
        socket = new DatagramSocket(new InetSocketAddress(address, PORT));
        socket.setSoTimeout(200);
        running = true;
        receiverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                receiveLoop();
            }
        }, "StandInReceiver");
        receiverThread.setDaemon(true);
        receiverThread.start();
        telemetryThread = new Thread(new Runnable() {
            @Override
            public void run() {
                telemetryLoop();
            }
        }, "StandInTelemetry");
        telemetryThread.setDaemon(true);
        telemetryThread.start();
    }

    public void stop() {
        running = false;
        camera.stop();
        DatagramSocket s = socket;
        if (s != null) {
            s.close();
        }
        join(receiverThread);
        join(telemetryThread);
        client = null;
    }

    /**
     * Log lines (one per command received) go here; null (the default) keeps it quiet.
     */
    public void setLog(PrintStream log) {
        this.log = log;
    }

    public StandInCamera getCamera() {
        return camera;
    }

    // ---- what it received ----

    /**
     * A copy of every command received so far, in order (conn_req as {@link #CONN_REQ}).
     */
    public List<Received> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public List<Received> getReceived(int id) {
        List<Received> out = new ArrayList<>();
        for (Received r : getReceived()) {
            if (r.id == id) {
                out.add(r);
            }
        }
        return out;
    }

    public List<Received> getReceived(Command command) {
        return getReceived(command.messageId);
    }

    public int count(Command command) {
        return getReceived(command).size();
    }

    public void clearReceived() {
        received.clear();
    }

    public boolean isConnected() {
        return client != null;
    }

    public int getVideoPort() {
        return videoPort;
    }

    // ---- its state ----

    public synchronized boolean isFlying() { return flying; }

    public synchronized int getMode() { return mode; }

    public synchronized double getNorth() { return north; }

    public synchronized double getEast() { return east; }

    /**
     * Height above the take-off point in metres.
     */
    public synchronized double getHeight() { return height; }

    /**
     * Heading in degrees, clockwise, 0 at start-up.
     */
    public synchronized double getYaw() { return yaw; }

    public synchronized int getBattery() { return (int) Math.ceil(battery); }

    /**
     * The last stick packet: roll, pitch, throttle, yaw, each -1..1.
     */
    public synchronized float[] getSticks() { return new float[]{roll, pitch, throttle, yawStick}; }

    public synchronized void setBattery(int percent) { battery = percent; }

    public synchronized void setWifi(int strength, boolean interference) {
        wifiStrength = strength;
        wifiInterference = interference;
    }

    public synchronized void setLowLight(boolean lowLight) { this.lowLight = lowLight; }

    public synchronized void setTemperature(int temperature) { this.temperature = temperature; }

    public synchronized void setPosition(double north, double east, double height, double yaw) {
        this.north = north;
        this.east = east;
        this.height = height;
        this.yaw = yaw;
    }

    // ---- sending ----

    /**
     * Sends one frame with the given message id to the app (the camera's replies go this way).
     */
    @Override
    public void send(int messageId, byte[] payload) {
        short seq;
        synchronized (this) {
            seq = nextSeq++;
            if (nextSeq == -1) {
                nextSeq = 1;
            }
        }
        sendFrame(messageId, seq, payload);
    }

    /**
     * A frame in the layout CommandSender.sendPacket writes and TelloPacket.parseHeader reads,
     * marked as coming from the drone.
     */
    public static byte[] frame(int messageId, short sequence, byte[] payload) {
        int length = payload.length + 11;
        ByteBuffer b = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0xcc);
        b.putShort((short) (8 * length));
        b.put(CrcUtil.crc8(b));
        b.put((byte) 0x88);
        b.putShort((short) messageId);
        b.putShort(sequence);
        b.put(payload);
        b.putShort(CrcUtil.crc16(b));
        return b.array();
    }

    private void sendFrame(int messageId, short sequence, byte[] payload) {
        InetSocketAddress to = client;
        if (to != null) {
            sendRaw(frame(messageId, sequence, payload), to);
        }
    }

    private void sendRaw(byte[] data, InetSocketAddress to) {
        DatagramSocket s = socket;
        if (s != null && running) {
            try {
                s.send(new DatagramPacket(data, data.length, to));
            } catch (IOException e) {
                // the app is gone; it will send conn_req again
            }
        }
    }

    // ---- receiving ----

    private void receiveLoop() {
        byte[] data = new byte[2048];
        while (running) {
            DatagramPacket p = new DatagramPacket(data, data.length);
            try {
                socket.receive(p);
            } catch (SocketTimeoutException e) {
                continue;
            } catch (IOException e) {
                break;
            }
            try {
                onDatagram(Arrays.copyOf(p.getData(), p.getLength()), (InetSocketAddress) p.getSocketAddress());
            } catch (RuntimeException e) {
                log("error: " + e);
            }
        }
    }

    private void onDatagram(byte[] data, InetSocketAddress from) {
        if (data.length == CONN_REQ_PREFIX.length + 2
                && Arrays.equals(Arrays.copyOf(data, CONN_REQ_PREFIX.length), CONN_REQ_PREFIX)) {
            byte[] port = Arrays.copyOfRange(data, CONN_REQ_PREFIX.length, data.length);
            received.add(new Received(CONN_REQ, port));
            videoPort = (port[0] & 0xFF) | (port[1] & 0xFF) << 8;
            client = from;
            log("conn_req from " + from + ", video port " + videoPort);
            sendRaw(CONN_ACK, from);
            camera.startVideo(from.getAddress(), videoPort);
            return;
        }
        if (!isValidFrame(data)) {
            log("rejected " + HexDump.toHex(ByteBuffer.wrap(data)));
            return;
        }
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int id = b.getShort(5) & 0xFFFF;
        short seq = b.getShort(7);
        byte[] payload = Arrays.copyOfRange(data, 9, data.length - 2);
        received.add(new Received(id, payload));
        if (client == null) {
            client = from;
        }
        onCommand(id, seq, payload);
    }

    /**
     * The checks of TelloPacket.parseHeader, with the same crc code: magic 0xcc, the length field
     * divided by 8 equal to the datagram's size, crc8 of the first 3 bytes, crc16 of all but the
     * last 2.
     */
    public static boolean isValidFrame(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (data.length < 11 || (data[0] & 0xFF) != 0xcc || (b.getShort(1) & 0xFFFF) / 8 != data.length) {
            return false;
        }
        b.position(3);
        if (CrcUtil.crc8(b) != data[3]) {
            return false;
        }
        b.position(data.length - 2);
        return CrcUtil.crc16(b) == b.getShort(data.length - 2);
    }

    private void onCommand(int id, short seq, byte[] payload) {
        ByteBuffer p = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        if (id == Command.SEND_STICK.messageId) {
            onSticks(p);
            log("stick " + Arrays.toString(getSticks()));
            return;
        }
        log("recv " + nameOf(id) + " seq " + seq + " [" + HexDump.toHex(p) + "]");
        if (id == Command.REQ_IFRAME.messageId) {
            camera.requestKeyFrame();
            return;
        }
        if (id == Command.ACK_FILE_PIECE.messageId || id == Command.ACK_FILE_DONE.messageId) {
            camera.onFileAck(id, p);
            return;
        }
        if (id == Command.ACK_FILE_SIZE.messageId || id == Command.ACK_LOG.messageId
                || id == Command.ACK_FLIGHT_PROG.messageId || id == Command.TIMESTAMP.messageId) {
            // answers of the app; answering them again would start a ping-pong
            return;
        }
        synchronized (this) {
            if (id == Command.TAKEOFF.messageId) {
                takeOff();
            } else if (id == Command.THROW_TAKEOFF.messageId) {
                // the throw comes a moment after the app's hand-start countdown began
                throwAt = System.currentTimeMillis() + 1500;
            } else if (id == Command.LAND.messageId) {
                if (payload.length > 0 && payload[0] == 1) {
                    cancelLanding();
                } else {
                    land();
                }
            } else if (id == Command.LAND_HAND.messageId) {
                if (flying) {
                    handLandAt = System.currentTimeMillis() + 5000;
                }
            } else if (id == Command.SET_MAX_ALT.messageId && payload.length >= 2) {
                maxAltitude = p.getShort(0);
            }
        }
        // the acknowledgement: same id and sequence, result 0
        sendFrame(id, seq, new byte[]{0});
        if (id == Command.TAKE_PIC.messageId) {
            camera.onTakePicture();
        }
    }

    /**
     * Unpacks the four 11-bit axes (roll, pitch, throttle, yaw; 364..1684 around 1024) from the
     * first 6 bytes, as FlightCommander.sendStickState packs them.
     */
    private synchronized void onSticks(ByteBuffer p) {
        if (p.remaining() < 6) {
            return;
        }
        long packed = 0;
        for (int i = 0; i < 6; i++) {
            packed |= (long) (p.get(i) & 0xFF) << (8 * i);
        }
        roll = axis(packed);
        pitch = axis(packed >> 11);
        throttle = axis(packed >> 22);
        yawStick = axis(packed >> 33);
    }

    private static float axis(long bits) {
        return Math.max(-1f, Math.min(1f, ((int) (bits & 0x7FF) - 1024) / 660f));
    }

    private void takeOff() {
        if (!flying) {
            flying = true;
            mode = MODE_TAKEOFF;
            takeoffTime = System.currentTimeMillis();
            handLandAt = 0;
        }
    }

    private void land() {
        if (flying) {
            mode = MODE_LANDING;
            handLandAt = 0;
        }
    }

    private void cancelLanding() {
        if (flying && mode == MODE_LANDING) {
            mode = MODE_HOVER;
        }
    }

    // ---- flying and reporting ----

    private void telemetryLoop() {
        while (running) {
            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException e) {
                break;
            }
            step(TICK_MS / 1000.0);
            if (client == null) {
                continue;
            }
            send(MSG_LOG_DATA, logData());
            if (tick % 2 == 0) {
                send(MSG_FLIGHT_STATUS, flightStatus());
            }
            if (tick % 5 == 0) {
                send(MSG_WIFI, wifi());
                send(MSG_LIGHT, new byte[]{(byte) (lowLight ? 1 : 0)});
            }
        }
    }

    private synchronized void step(double dt) {
        tick++;
        if (throwAt != 0 && System.currentTimeMillis() >= throwAt) {
            throwAt = 0;
            takeOff();
        }
        if (flying) {
            flightTenths = (int) ((System.currentTimeMillis() - takeoffTime) / 100);
            // Battery drains at a fixed rate of 1/20 % per second of flight (0.005 % per 100 ms
            // tick), so 87 % takes 20 s to fall to 86 %. A real drone reports its actual battery
            // instead.
            battery = Math.max(0, battery - dt / 20.0);
            if (handLandAt != 0 && System.currentTimeMillis() >= handLandAt) {
                land();
            }
        }
        vNorth = vEast = vUp = 0;
        if (flying && mode == MODE_TAKEOFF) {
            vUp = 1.0;
            if (height >= 1.0) {
                mode = MODE_HOVER;
            }
        } else if (flying && mode == MODE_LANDING) {
            vUp = -1.0;
            if (height <= 0) {
                flying = false;
                mode = MODE_GROUND;
                height = 0;
                vUp = 0;
            }
        } else if (flying) {
            // sticks: 5 m/s forward/sideways, 2 m/s up/down, 90 deg/s turn at full deflection
            yaw = (yaw + yawStick * 90.0 * dt + 360.0) % 360.0;
            double yawRad = Math.toRadians(yaw);
            double forward = pitch * 5.0, right = roll * 5.0;
            vNorth = forward * Math.cos(yawRad) - right * Math.sin(yawRad);
            vEast = forward * Math.sin(yawRad) + right * Math.cos(yawRad);
            vUp = throttle * 2.0;
            if (height + vUp * dt > maxAltitude) {
                vUp = 0;
            }
            if (height + vUp * dt < 0.2) {
                vUp = 0;
            }
        }
        north += vNorth * dt;
        east += vEast * dt;
        height = Math.max(0, height + vUp * dt);
    }

    /**
     * Flight status, id 86, 24 bytes in the order TelloDataParser.parseState reads them.
     */
    public synchronized byte[] flightStatus() {
        ByteBuffer b = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        int percent = getBattery();
        b.putShort((short) Math.round(height * 10));          // height, 0.1 m
        b.putShort((short) Math.round(vNorth * 10));          // speeds, 0.1 m/s
        b.putShort((short) Math.round(vEast * 10));
        b.putShort((short) Math.round(vUp * 10));
        b.putShort((short) (flying ? flightTenths : 0));      // flight time, 0.1 s
        b.put((byte) percent);                                // battery %
        b.put((byte) 0);                                      // battery state
        b.put((byte) mode);                                   // flight mode
        // Time left and voltage are computed from the percentage, not measured. At 87 %, that
        // gives 522 s and 4083 mV.
        b.putShort((short) (percent * 6));                    // flight time left, s
        b.putShort((short) (3300 + percent * 9));             // battery left, mV
        int flags = 0x01 | 0x02 | 0x20 | 0x80;                // imu, pressure, gravity, imu calibrated
        if (flying) {
            flags |= 0x04 | 0x08;                             // down vision, motors on
        }
        if (percent <= 20) {
            flags |= 0x10;                                    // battery warning
        }
        b.put((byte) flags);
        // The temperature is only the value given to setTemperature (45 by default). It is not a
        // sensor reading.
        b.put((byte) temperature);
        b.put((byte) 0);
        b.put((byte) (lowLight ? 0 : 100));                   // light strength
        b.put((byte) 0);                                      // camera state
        b.put((byte) ((percent <= 10 ? 0x01 : 0) | (percent <= 5 ? 0x02 : 0)));
        b.put((byte) 0);                                      // outage recording
        return b.array();
    }

    public synchronized byte[] wifi() {
        return new byte[]{(byte) wifiStrength, (byte) (wifiInterference ? 0x40 : 0)};
    }

    /**
     * Log data, id 4177: a 0, then a position record and an attitude record, each 0x55, its
     * length (header included) and a body of a byte, the record id, a frame number whose low
     * byte is the key the rest of the body is XORed with, and the fields TelloDataParser reads.
     */
    public synchronized byte[] logData() {
        int frameNo = logFrame++;
        ByteBuffer position = ByteBuffer.allocate(84).order(ByteOrder.LITTLE_ENDIAN);
        position.put((byte) 0).putShort((short) LOG_POSITION).putInt(frameNo);
        position.putShort((short) 0);
        position.putShort((short) Math.round(vNorth * 1000));   // velocities, mm/s, up negative
        position.putShort((short) Math.round(vEast * 1000));
        position.putShort((short) Math.round(-vUp * 1000));
        position.putFloat((float) north);                       // position, m
        position.putFloat((float) east);
        position.putFloat((float) height);
        position.putFloat(0.0001f);
        position.putFloat(75, 0f);
        position.put(83, (byte) 0x30);                          // position valid

        ByteBuffer attitude = ByteBuffer.allocate(95).order(ByteOrder.LITTLE_ENDIAN);
        attitude.put((byte) 0).putShort((short) LOG_ATTITUDE).putInt(frameNo);
        double half = Math.toRadians(yaw) / 2;
        attitude.position(55);
        attitude.putFloat(0f).putFloat(0f).putFloat((float) Math.sin(half)).putFloat((float) Math.cos(half)); // x, y, z, w
        attitude.position(83);
        attitude.putFloat((float) vNorth).putFloat((float) vEast).putFloat((float) vUp);

        ByteBuffer out = ByteBuffer.allocate(1 + 3 + 84 + 3 + 95).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) 0);
        putRecord(out, position.array());
        putRecord(out, attitude.array());
        return out.array();
    }

    private static void putRecord(ByteBuffer out, byte[] body) {
        byte key = body[3];
        for (int i = 7; i < body.length; i++) {
            body[i] ^= key;
        }
        out.put((byte) 0x55).putShort((short) (body.length + 3)).put(body);
    }

    public static String nameOf(int id) {
        if (id == CONN_REQ) {
            return "conn_req";
        }
        for (Command c : Command.values()) {
            if ((c.messageId & 0xFFFF) == id) {
                return c.name() + "(" + id + ")";
            }
        }
        return String.valueOf(id);
    }

    private void log(String line) {
        PrintStream out = log;
        if (out != null) {
            out.println("standin: " + line);
        }
    }

    private static void join(Thread t) {
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
