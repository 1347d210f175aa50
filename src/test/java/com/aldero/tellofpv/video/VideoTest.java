/*
 * Checks the app's live video path end to end against the TelloStandIn drone, which DroneRig
 * starts before each test and which is stopped after it. Every test brings up a connected
 * MainActivity through CameraRig. It then polls with DroneRig.runUntil for a view state, a file,
 * or a command the drone logged in getReceived or count. A PacketListener added to the drone
 * controller copies each NAL unit into units and counts stalls, so tests can check how the
 * received video was split. Other tests cover recording from the shutter, microphone release,
 * auto-record on takeoff and the camera settings popup.
 */
package com.aldero.tellofpv.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Switch;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.AppTestBase;
import com.aldero.tellofpv.DroneRig;
import com.aldero.tellofpv.MainActivity;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.control.Command;
import com.aldero.tellofpv.control.PacketListener;
import com.aldero.tellofpv.util.Util;
import com.aldero.vgps.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import tello.standin.TelloStandIn;

public class VideoTest extends AppTestBase {

    private TelloStandIn drone;
    /**
     * A copy-on-write list and an atomic counter let the listener write while the test's runUntil
     * predicates read, with no locking; units keeps each NAL unit in arrival order, start code
     * included.
     */
    private final List<byte[]> units = new CopyOnWriteArrayList<>();
    private final AtomicInteger stalls = new AtomicInteger();
    private final PacketListener listener = new PacketListener() {
        @Override
        public void onStall() {
            stalls.incrementAndGet();
        }

        @Override
        public void onVideoData(int type, ByteBuffer nalu) {
            byte[] unit = new byte[nalu.remaining()];
            // duplicate() reads through its own position, so copying the unit leaves nalu's
            // position and limit as the caller set them.
            nalu.duplicate().get(unit);
            units.add(unit);
        }
    };

    @Before
    public void startDrone() throws Exception {
        drone = DroneRig.startDrone();
    }

    @After
    public void stopDrone() {
        drone.stop();
    }

    private boolean recordingCommand(int value) {
        // True once the drone has received any SET_RECORDING whose first payload byte equals
        // value; the tests expect 0 after recording starts and 1 after it stops.
        return drone.getReceived(Command.SET_RECORDING).stream().anyMatch(r -> r.payload[0] == value);
    }

    @Test
    public void liveVideoHidesTheBackgroundOnTheFirstFrame() {
        MainActivity activity = CameraRig.startConnected();
        TelloApp.getInstance().getDroneController().addPacketListener(listener);
        // Waits for the background to go, then up to 3000 ms more for one unit of each type 7, 8,
        // 5 and 1. u[2] == 0 and u[3] == 1 require a four-byte start code 00 00 00 01, and u[4] &
        // 0x1f is the type: header 0x65 gives 5 and 0x41 gives 1.
        assertTrue(DroneRig.runUntil(5000, () -> activity.findViewById(R.id.viewBackground).getVisibility() == View.GONE));
        // SPS, PPS, key and other slices, each from its start code
        assertTrue(DroneRig.runUntil(3000, () -> IntStream.of(7, 8, 5, 1)
                .allMatch(type -> units.stream().anyMatch(u -> u[2] == 0 && u[3] == 1 && (u[4] & 0x1f) == type))));
    }

    @Test
    public void theLiveViewTellsItsListenerTheDecodedFrameSize() {
        MainActivity activity = CameraRig.startConnected();
        VideoDecoderView view = activity.findViewById(R.id.videoDecoderView);
        int[] size = new int[2];
        // The callback writes into a captured array because a lambda can only capture effectively
        // final locals; the runUntil below reads it.
        view.setListener((w, h) -> {
            size[0] = w;
            size[1] = h;
        });
        // the phone hands the view its surface; the decoder starts on the next SPS and PPS
        view.surfaceCreated(view.getHolder());
        assertTrue(DroneRig.runUntil(5000, () -> size[0] == 1280 && size[1] == 720));
    }

    /**
     * Builds one video datagram. Byte 0 is the frame number and byte 1 the piece number, with 0x80
     * marking the frame's last piece; then come the payload ints, each cast to a byte. For
     * example, send(s, 7, 0x81, 0xDD) sends 07 81 DD.
     */
    private void send(DatagramSocket socket, int frame, int piece, int... bytes) throws Exception {
        byte[] d = new byte[bytes.length + 2];
        d[0] = (byte) frame;
        d[1] = (byte) piece;
        for (int i = 0; i < bytes.length; i++)
            d[i + 2] = (byte) bytes[i];
        socket.send(new DatagramPacket(d, d.length, InetAddress.getByName(DroneRig.SUBNET + "1"), drone.getVideoPort()));
    }

    @Test
    public void datagramsAreSplitIntoNalUnitsAndLostPiecesStall() throws Exception {
        CameraRig.startConnected();
        // The drone's own camera is stopped, and 300 ms are run, before the listener is added, so
        // units and stalls see only the datagrams sent below.
        drone.getCamera().stop();
        DroneRig.run(300);
        TelloApp.getInstance().getDroneController().addPacketListener(listener);
        // Port 0 lets the system pick a free port; try-with-resources closes the socket even when
        // an assertion fails.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(DroneRig.SUBNET + "2"))) {
            // A frame in two pieces: SPS, PPS and a key frame slice that runs on into the last piece
            send(socket, 7, 0, 0, 0, 0, 1, 0x67, 0xAA, 0, 0, 1, 0x68, 0xBB, 0, 0, 0, 1, 0x65, 0xCC);
            // Piece 0x81 is piece 1 and the last, so DD EE complete the slice begun in piece 0.
            // Each expected unit starts at its own start code and keeps that code's length, three
            // or four bytes.
            send(socket, 7, 0x81, 0xDD, 0xEE);
            assertTrue(DroneRig.runUntil(2000, () -> units.size() == 3));
            assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67, (byte) 0xAA}, units.get(0));
            assertArrayEquals(new byte[]{0, 0, 1, 0x68, (byte) 0xBB}, units.get(1));
            assertArrayEquals(new byte[]{0, 0, 0, 1, 0x65, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE}, units.get(2));

            // The next frame loses its middle piece
            stalls.set(0);
            // Frame 8 sends piece 0 and then piece 2 marked last (0x82), so piece 1 is missing and
            // exactly one stall is expected. stalls was reset just above so only this frame
            // counts.
            send(socket, 8, 0, 0, 0, 0, 1, 0x41, 1);
            send(socket, 8, 0x82, 2);
            long end = System.currentTimeMillis() + 2000;
            while (stalls.get() == 0 && System.currentTimeMillis() < end)
                Thread.sleep(10);
            assertEquals(1, stalls.get());
        }
    }

    @Test
    public void shutterInVideoModeRecordsAnMp4UntilPressedAgain() {
        MainActivity activity = CameraRig.startConnected();
        // video mode is the saved default; the drone reports the mode it was told on connecting
        assertTrue(DroneRig.runUntil(3000, () -> activity.findViewById(R.id.switchCameraMode).isActivated()));
        // Deleted first so that file.length() > 0 can only come from this recording; length() is 0
        // for a file that does not exist.
        File file = new File(Util.getVideosDir(), "TelloFPV demo.mp4");
        file.delete();
        View shutter = activity.findViewById(R.id.btnShutter);
        CameraRig.tap(shutter);
        // The first tap starts recording, shown by SET_RECORDING with payload 0; in video mode the
        // shutter must send no TAKE_PIC.
        assertTrue(recordingCommand(0));
        assertTrue(TelloApp.getInstance().getDroneController().isRecording());
        assertTrue(DroneRig.runUntil(5000, () -> file.length() > 0));
        assertEquals(0, drone.count(Command.TAKE_PIC));
        CameraRig.tap(shutter);
        assertTrue(recordingCommand(1));
        assertFalse(TelloApp.getInstance().getDroneController().isRecording());
    }

    @Test
    public void aRecordingWithSoundLetsGoOfTheMicrophoneWhenItsAudioFails() {
        List<AudioRecord> microphones = new CopyOnWriteArrayList<>();
        // Every AudioRecord built while this provider is set is kept in microphones, and each is
        // given an AudioRecordSource that overrides nothing.
        ShadowAudioRecord.setSourceProvider(record -> {
            microphones.add(record);
            return new ShadowAudioRecord.AudioRecordSource() {
            };
        });
        // Both the saved preference and the granted flag are set, so the recording started by the
        // shutter asks for sound.
        AppPrefs.setRecordAudio(true);
        MainActivity activity = CameraRig.startConnected();
        // as the answer to the permission request sets it
        TelloApp.getInstance().setRecordAudioGranted(true);
        assertTrue(DroneRig.runUntil(3000, () -> activity.findViewById(R.id.switchCameraMode).isActivated()));
        // the host's encoder takes 512 bytes a buffer: the first block of sound overflows it
        CameraRig.tap(activity.findViewById(R.id.btnShutter));
        assertTrue(DroneRig.runUntil(5000, () -> !microphones.isEmpty()));
        // getState() gives STATE_UNINITIALIZED once release() has run, so this waits for the first
        // microphone to be let go.
        assertTrue(DroneRig.runUntil(5000, () -> microphones.get(0).getState() == AudioRecord.STATE_UNINITIALIZED));
    }

    @Test
    public void autoRecordStartsRecordingOnTakeoff() {
        AppPrefs.setAutoRecord(true);
        MainActivity activity = CameraRig.startConnected();
        // Connecting with auto-record on must not start a recording by itself; only the takeoff
        // below should.
        assertFalse(recordingCommand(0));
        CameraRig.tap(activity.findViewById(R.id.btnTakeoff));
        // Waits up to 8000 ms for the controller to report flying, then up to 2000 ms more for the
        // SET_RECORDING start command.
        assertTrue(DroneRig.runUntil(8000, () -> TelloApp.getInstance().getDroneController().isFlying()));
        assertTrue(DroneRig.runUntil(2000, () -> recordingCommand(0)));
    }

    @Test
    public void camSettingsPopupSwitchesTheCameraMode() {
        MainActivity activity = CameraRig.startConnected();
        activity.findViewById(R.id.btnCamSettings).performClick();
        // Robolectric's shadow of the application gives the last PopupWindow shown, here the one
        // the settings button opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Counted before the click, so the wait needs exactly one more SET_CAM_MODE_VIDEO: 1
        // before means 2 after. Turning the switch off still sends this command, and the
        // controller then reports that it is not in video mode.
        int modeCommands = drone.count(Command.SET_CAM_MODE_VIDEO);
        Switch videoMode = popup.getContentView().findViewById(R.id.camSwitchVideoMode);
        assertTrue(videoMode.isChecked());
        videoMode.performClick();
        assertTrue(DroneRig.runUntil(2000, () -> drone.count(Command.SET_CAM_MODE_VIDEO) == modeCommands + 1));
        assertFalse(TelloApp.getInstance().getDroneController().isVideoMode());
    }
}
