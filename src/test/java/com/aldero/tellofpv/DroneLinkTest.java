package com.aldero.tellofpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.aldero.tellofpv.connection.ConnectionHandler.ConnectionState;
import com.aldero.tellofpv.connection.FlightCommander;
import com.aldero.tellofpv.control.Command;
import com.aldero.tellofpv.util.ControlFramePool;
import com.aldero.vgps.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tello.standin.TelloStandIn;

/**
 * The drone link from the app's start: connecting to the stand-in, the settings pushed on connect,
 * the telemetry HUD, Reconnect, the Wi-Fi icon, no drone Wi-Fi, and a copilot joining.
 */
public class DroneLinkTest extends AppTestBase {

    private TelloStandIn drone;

    @After
    public void stopDrone() {
        if (drone != null)
            drone.stop();
    }

    private static FlightCommander link() {
        return TelloApp.getInstance().getDroneController().getDroneLink();
    }

    private static String text(MainActivity activity, int id) {
        // Throws ClassCastException if the id belongs to a view that is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private byte[] lastPayload(Command command) {
        List<TelloStandIn.Received> got = drone.getReceived(command);
        assertFalse(command + " not sent", got.isEmpty());
        // Takes the last payload, since a setting may be sent more than once; assertFalse gives a
        // readable failure instead of an index error.
        return got.get(got.size() - 1).payload;
    }

    @Test
    public void connectPushesSettingsAndHudShowsTelemetry() throws Exception {
        // The prefs are set before the activity is built, so the push on connect carries these
        // values.
        AppPrefs.setBoolean(AppPrefs.PrefKey.EXPB_SHOW_DEBUG, true);
        AppPrefs.setAltLimit(7);
        AppPrefs.setMaxAttAngle(20);
        AppPrefs.setBitrate(2);
        AppPrefs.setLowBattThresh(25);
        AppPrefs.setJpgQuality(false);
        drone = DroneRig.startDrone();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits only for SET_EIS and then reads every other setting at once, so those must have
        // arrived by the time SET_EIS does.
        assertTrue(DroneRig.runUntil(10000, () -> drone.count(Command.SET_EIS) > 0));
        assertEquals(ConnectionState.CONNECTED, link().getConnectionState());

        assertEquals(1, lastPayload(Command.SET_CAM_MODE_VIDEO)[0]);
        // Little-endian 16-bit value: 7 arrives as the bytes 07 00.
        assertEquals(7, ByteBuffer.wrap(lastPayload(Command.SET_MAX_ALT)).order(ByteOrder.LITTLE_ENDIAN).getShort());
        // A delta of 0 demands the exact float 20.0.
        assertEquals(20f, ByteBuffer.wrap(lastPayload(Command.SET_ATT)).order(ByteOrder.LITTLE_ENDIAN).getFloat(), 0);
        assertEquals(0, lastPayload(Command.SET_EV)[0]); // exposure "auto"
        assertEquals(2, lastPayload(Command.SET_BITRATE)[0]);
        assertEquals(25, lastPayload(Command.SET_LOWBATT)[0]);
        assertEquals(0, lastPayload(Command.SET_JPG_QUAL)[0]);
        assertEquals(0, lastPayload(Command.SET_EIS)[0]);
        // a stick packet every heartbeat, and key frames asked for right after connecting
        assertTrue(DroneRig.runUntil(3000, () -> drone.count(Command.SEND_STICK) >= 3));
        assertTrue(drone.count(Command.REQ_IFRAME) > 0);

        drone.setBattery(42);
        drone.setWifi(33, true);
        drone.setTemperature(51);
        drone.setPosition(3, 4, 1.5, 0);
        // All three HUD texts are polled together because telemetry arrives asynchronously; the
        // height of 1.5 given to setPosition shows as "1.5 m".
        assertTrue(DroneRig.runUntil(3000, () -> text(activity, R.id.hudBattery).equals("42%")
                && text(activity, R.id.txtWifi).equals("33%") && text(activity, R.id.hudAltitude).equals("1.5 m")));
        assertEquals("51°C", text(activity, R.id.hudTemperature));
        assertTrue(activity.findViewById(R.id.imgWifi).isActivated());
        // the tracker runs ahead on the speed it saw while the stand-in jumped, then settles
        assertTrue(DroneRig.runUntil(3000, () -> Math.abs(TelloApp.getInstance().getDroneController().getDronePosition().getNorth() - 3) < 0.01));
        assertTrue(text(activity, R.id.hudFlightData).contains("kbps"));
    }

    @Test
    public void reconnectRestartsLinkAndWifiIconOpensPicker() throws Exception {
        drone = DroneRig.startDrone();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(DroneRig.runUntil(10000, () -> link().isConnected()));

        activity.findViewById(R.id.imgWifi).performClick();
        Intent picker;
        // Drains the started activities, since others may have been started first. The loop ends
        // at the picker or at an empty queue, and a null then fails the assertion below.
        do {
            picker = shadowOf(activity).getNextStartedActivity();
        } while (picker != null && !WifiManager.ACTION_PICK_WIFI_NETWORK.equals(picker.getAction()));
        assertNotNull(picker);

        // Cleared so that the CONN_REQ check below counts only what the reconnect sent.
        drone.clearReceived();
        DroneRig.navigate(activity, R.id.mnuReconnect);
        assertFalse(link().isConnected());
        // the watchdog probes the next hosts of the subnet first, then comes back to the drone's
        assertTrue(DroneRig.runUntil(15000, () -> link().isConnected() && drone.count(Command.SEND_STICK) > 0));
        assertFalse(drone.getReceived(TelloStandIn.CONN_REQ).isEmpty());
    }

    @Test
    public void otherNetworkIsNoDroneWifi() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DroneRig.joinWifi("10.1.2.3");
        assertTrue(DroneRig.runUntil(5000, () -> link().getConnectionState() == ConnectionState.NO_TELLO_WIFI
                && activity.findViewById(R.id.imgWifi).isActivated()));
    }

    @Test
    public void copilotRegistersGetsDronePacketsAndAsksKeyFrames() throws Exception {
        drone = DroneRig.startDrone();
        assertTrue(DroneRig.runUntil(10000, () -> link().isConnected()));
        // no periodic key frame requests from the link itself (MainActivity sets the period from the prefs)
        TelloApp.getInstance().getDroneController().setIframeInterval(60000);
        // Port 0 lets the system pick free ports; both sockets sit on host 9, so the phone sees
        // one copilot address.
        try (DatagramSocket copilot = new DatagramSocket(new InetSocketAddress(DroneRig.SUBNET + "9", 0));
             DatagramSocket video = new DatagramSocket(new InetSocketAddress(DroneRig.SUBNET + "9", 0))) {
            // A 300 ms timeout makes receive return false instead of blocking the test.
            copilot.setSoTimeout(300);
            video.setSoTimeout(300);
            InetSocketAddress phone = new InetSocketAddress(InetAddress.getByName(DroneRig.SUBNET + "1"), 8889);
            // 11 bytes: the 9 ASCII bytes of "conn_req:" and then the video port as a
            // little-endian short. A port such as 40000 becomes a negative short but keeps its two
            // bytes.
            byte[] req = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN)
                    .put("conn_req:".getBytes(StandardCharsets.US_ASCII)).putShort((short) video.getLocalPort()).array();
            byte[] in = new byte[2048];
            DatagramPacket got = new DatagramPacket(in, in.length);
            boolean acked = false;
            // Up to 20 tries, since the first requests may go unanswered; a reply that is not
            // conn_ack just uses up a try.
            for (int i = 0; i < 20 && !acked; i++) {
                copilot.send(new DatagramPacket(req, req.length, phone));
                acked = receive(copilot, got) && new String(in, 0, got.getLength(), StandardCharsets.US_ASCII).equals("conn_ack");
            }
            assertTrue(acked);
            // However many requests were sent, the link must count exactly one copilot.
            assertEquals(1, link().getCopilotCount());

            // the drone's frames are passed on as they came
            assertTrue(receive(copilot, got));
            assertTrue(TelloStandIn.isValidFrame(Arrays.copyOf(in, got.getLength())));
            // and the video goes to the port it announced
            DatagramPacket frame = new DatagramPacket(new byte[2048], 2048);
            assertTrue(receive(video, frame));
            // A datagram of more than 2 bytes on the announced port counts as video.
            assertTrue(frame.getLength() > 2);

            DroneRig.run(2000); // the connect-time key frame window is over
            drone.clearReceived();
            // An empty REQ_IFRAME frame with sequence 0, sent as the copilot would send it.
            byte[] iframe = TelloStandIn.frame(Command.REQ_IFRAME.messageId, (short) 0, new byte[0]);
            copilot.send(new DatagramPacket(iframe, iframe.length, phone));
            // Exactly one request must reach the drone, so the copilot's frame is passed on once,
            // with nothing added by the link.
            assertTrue(DroneRig.runUntil(2000, () -> drone.count(Command.REQ_IFRAME) == 1));

            // the HUD counts the copilots (one that went quiet while the screen started registers again)
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // A one-element array, because the lambda cannot change a local int.
            int[] tick = {0};
            assertTrue(DroneRig.runUntil(5000, () -> {
                // Re-sends conn_req on the first poll and every 25th after it, until the HUD shows
                // the copilot.
                if (tick[0]++ % 25 == 0)
                    send(copilot, req, phone);
                return text(activity, R.id.hudCopilots).equals("Copilots: 1");
            }));
        }
    }

    @Test
    public void emptyDatagramsGiveTheirFramesBackToThePool() throws Exception {
        drone = DroneRig.startDrone();
        assertTrue(DroneRig.runUntil(10000, () -> link().isConnected()));
        // Borrowing and returning 10 frames records which frame objects the pool holds, so they
        // can be recognised after the receiver has used them.
        ControlFramePool pool = ControlFramePool.getInstance();
        Set<ControlFramePool> lent = new HashSet<>();
        for (int i = 0; i < 10; i++)
            lent.add(pool.acquire());
        lent.forEach(ControlFramePool::release);
        // the receiver takes its frames from the pool in turn while the drone's packets come in
        try (DatagramSocket other = new DatagramSocket(new InetSocketAddress(DroneRig.SUBNET + "9", 0))) {
            // The datagrams go to port 6525 on the phone address.
            InetSocketAddress control = new InetSocketAddress(InetAddress.getByName(DroneRig.SUBNET + "1"), 6525);
            for (int i = 0; i < 10; i++) {
                // Zero-length datagrams, each followed by a 50 ms pause so the receiver handles
                // them one by one.
                send(other, new byte[0], control);
                DroneRig.run(50);
            }
        }
        DroneRig.run(300);
        int back = 0;
        // Twenty acquires without release; each one that returns a recorded frame counts as given
        // back.
        for (int i = 0; i < 20; i++)
            if (lent.contains(pool.acquire()))
                back++;
        // all but the one the receiver may hold right now
        assertTrue("frames back: " + back, back >= 9);
        // The empty datagrams must not break the drone connection.
        assertTrue(link().isConnected());
    }

    private static void send(DatagramSocket socket, byte[] data, InetSocketAddress to) {
        try {
            socket.send(new DatagramPacket(data, data.length, to));
        } catch (java.io.IOException e) {
            // Wraps the checked IOException, so send can be called inside the runUntil lambda.
            throw new AssertionError(e);
        }
    }

    private static boolean receive(DatagramSocket socket, DatagramPacket packet) throws Exception {
        try {
            // Lets the app run 50 ms before each blocking receive, so it can send meanwhile.
            DroneRig.run(50);
            // receive shrinks the packet's length to the last datagram, so the length is reset to
            // the full buffer before each call.
            packet.setLength(packet.getData().length);
            socket.receive(packet);
            return true;
        } catch (SocketTimeoutException e) {
            return false;
        }
    }
}
