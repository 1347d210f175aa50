/*
 * Drives the app's photo features end to end against a TelloStandIn drone started fresh before
 * each test and stopped after it. photoMode brings the main screen up connected and in photo mode,
 * and awaitPhoto polls a file until its EXIF model can be read. Together they let the tests check
 * the commands the drone receives and the files that land in the photos folder. The last test
 * feeds a PhotoDownloader directly, using the size and chunk byte builders, to check chunk
 * bookkeeping and the transfer timeout.
 */
package com.aldero.tellofpv.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.ExifInterface;
import android.view.View;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.AppTestBase;
import com.aldero.tellofpv.DroneRig;
import com.aldero.tellofpv.MainActivity;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.control.Command;
import com.aldero.tellofpv.control.DroneController;
import com.aldero.tellofpv.control.TelloAction;
import com.aldero.tellofpv.util.Util;
import com.aldero.tellofpv.video.CameraRig;
import com.aldero.vgps.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import tello.standin.TelloStandIn;

public class PhotoTest extends AppTestBase {

    private TelloStandIn drone;

    @Before
    public void startDrone() throws Exception {
        drone = DroneRig.startDrone();
    }

    @After
    public void stopDrone() {
        drone.stop();
    }

    /** The main screen, switched to photo mode with the camera-mode button (it starts in video mode). */
    private MainActivity photoMode() {
        // The mode button starts activated (video). One tap must clear it and make the drone
        // receive SET_CAM_MODE_VIDEO with the single payload byte 0, within 2000 ms.
        MainActivity activity = CameraRig.startConnected();
        View mode = activity.findViewById(R.id.switchCameraMode);
        assertTrue(mode.isActivated());
        CameraRig.tap(mode);
        assertFalse(mode.isActivated());
        assertTrue(DroneRig.runUntil(2000, () -> drone.getReceived(Command.SET_CAM_MODE_VIDEO).stream()
                .anyMatch(r -> r.payload.length == 1 && r.payload[0] == 0)));
        return activity;
    }

    private static String model(File file) {
        try {
            // Any failure, such as a file still being written or lacking EXIF, gives null, so
            // awaitPhoto keeps polling instead of throwing.
            return new ExifInterface(file.getAbsolutePath()).getAttribute(ExifInterface.TAG_MODEL);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean awaitPhoto(File file) {
        // Requires both a non-empty file and a readable model tag, so a half-written JPEG does not
        // count as saved.
        return DroneRig.runUntil(10000, () -> file.length() > 0 && model(file) != null);
    }

    @Test
    public void shutterSavesTheDronesPictureAsDemoJpegWithExifModel() throws Exception {
        MainActivity activity = photoMode();
        File file = new File(Util.getPhotosDir(), "TelloFPV demo.jpg");
        // Removes a file left by an earlier run, which would otherwise satisfy awaitPhoto at once.
        file.delete();
        CameraRig.tap(activity.findViewById(R.id.btnShutter));
        assertEquals(1, drone.count(Command.TAKE_PIC));
        assertTrue(awaitPhoto(file));
        assertTrue(model(file).startsWith("TelloFPV"));
        assertNotNull(ImageIO.read(file));
        // A still shot must not start video recording.
        assertEquals(0, drone.count(Command.SET_RECORDING));
    }

    @Test
    public void selfTimerAndContinuousShooting() {
        MainActivity activity = photoMode();
        AppPrefs.setSelfTimerDelay(2);
        CameraRig.longPress(activity.findViewById(R.id.btnShutter));
        // With a two-second self-timer, no picture is taken at the press itself; the one shot must
        // arrive within 4000 ms.
        assertEquals(0, drone.count(Command.TAKE_PIC));
        assertTrue(DroneRig.runUntil(4000, () -> drone.count(Command.TAKE_PIC) == 1));

        // Long press on the camera-mode button: shots follow each other until it is pressed again
        View mode = activity.findViewById(R.id.switchCameraMode);
        CameraRig.longPress(mode);
        assertTrue(TelloApp.getInstance().getDroneController().isContinuousActive());
        // Continuous shooting leaves the button deactivated, so the camera stays in photo mode.
        assertFalse(mode.isActivated());
        assertTrue(DroneRig.runUntil(10000, () -> drone.count(Command.TAKE_PIC) >= 3));
        CameraRig.longPress(mode);
        assertFalse(TelloApp.getInstance().getDroneController().isContinuousActive());
        // Waits out a shot that may still be in flight when the mode stops, then checks that the
        // count holds steady over the next 1500 ms.
        DroneRig.run(1500);
        int taken = drone.count(Command.TAKE_PIC);
        DroneRig.run(1500);
        assertEquals(taken, drone.count(Command.TAKE_PIC));
    }

    @Test
    public void videoLossEndsContinuousShootingAndRestoresTheBitrate() {
        photoMode();
        DroneController controller = TelloApp.getInstance().getDroneController();
        // Counts earlier bitrate commands so that only the two sent by this test are checked.
        int rates = drone.count(Command.SET_BITRATE);
        controller.performAction(TelloAction.TOGGLE_CAM_CONTINUOUS); // forces bitrate 1
        controller.setVideoEnabled(true);
        controller.setVideoEnabled(false); // before the first shot
        assertFalse(controller.isContinuousActive());
        // the user's bitrate is back
        assertTrue(DroneRig.runUntil(2000, () -> drone.count(Command.SET_BITRATE) == rates + 2));
        // Index rates + 1 is the second new SET_BITRATE, the restore; its first payload byte must
        // equal the user's stored bitrate.
        assertEquals(AppPrefs.getBitrate(), drone.getReceived(Command.SET_BITRATE).get(rates + 1).payload[0]);
    }

    @Test
    public void namedSeriesGoesIntoItsFolderNumberedWithALevelledCopy() {
        MainActivity activity = photoMode();
        // What the 360 panorama autopilot does before its shots
        TelloApp.getInstance().getDroneController().setPhotoTag("Pano 360");
        View shutter = activity.findViewById(R.id.btnShutter);
        File folder = new File(Util.getPhotosDir(), "Pano 360 demo");
        CameraRig.tap(shutter);
        assertTrue(awaitPhoto(new File(folder, "Pano 360 1.jpg")));
        assertTrue(awaitPhoto(new File(new File(Util.getPhotosDir(), "Pano 360 demo level"), "Pano 360 1_level.jpg")));
        CameraRig.tap(shutter);
        assertTrue(awaitPhoto(new File(folder, "Pano 360 2.jpg")));
    }

    // The drone's file transfer: size (id 98), then chunks of blocks of eight 1 KiB chunks (id 99)

    private static ByteBuffer le(int size) {
        // Multi-byte values go into these buffers little-endian.
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static ByteBuffer size(int bytes) {
        // Five bytes: a leading 0, then the 32-bit file size. flip sets the limit to 5 so the
        // reader starts at byte 0.
        ByteBuffer b = le(5).put((byte) 0).putInt(bytes);
        b.flip();
        return b;
    }

    private static ByteBuffer chunk(int chunkNo, int declared, int actual) {
        // A 4-byte chunk number, a 2-byte declared length, then actual zero bytes. Moving the
        // position past them before flip makes the limit 6 + actual.
        ByteBuffer b = le(6 + actual).putInt(chunkNo).putShort((short) declared);
        b.position(6 + actual);
        b.flip();
        return b;
    }

    @Test
    public void chunksAreTakenOnceAtTheirSizeAndTheTransferTimesOut() throws Exception {
        DroneController controller = TelloApp.getInstance().getDroneController();
        AtomicInteger ends = new AtomicInteger(), repeats = new AtomicInteger();
        controller.addContinuousCallback(new DroneController.ContinuousListener() {
            @Override
            public void onRepeat() {
                repeats.incrementAndGet();
            }

            @Override
            public void onProgress(int kiloBytes) {
            }

            @Override
            public void onEnd() {
                ends.incrementAndGet();
            }
        });
        PhotoDownloader photos = new PhotoDownloader();
        photos.beginDownload();
        // 8 * 1024 + 100 = 8292 bytes: chunks 0 to 7 fill block 0, and chunk 8 in block 1 holds
        // the last 100 bytes.
        photos.onFileSize(size(8 * 1024 + 100));
        photos.onChunkReceived((short) 1, 0, chunk(0, 1024, 1024));
        photos.onChunkReceived((short) 1, 0, chunk(0, 1024, 1024));
        // The repeated chunk 0 counts once: 1024 * 100 / 8292 = 12 in integer division.
        assertEquals(1024 * 100 / (8 * 1024 + 100), photos.getProgress());
        // wrong size: the last chunk holds 100 bytes
        photos.onChunkReceived((short) 1, 1, chunk(8, 1024, 1024));
        // Chunk 8 declared as 1024 bytes does not match the 100 left in the file, so it is not
        // stored and block 1 stays incomplete.
        assertFalse(photos.hasBlock(1));
        photos.onChunkReceived((short) 1, 1, chunk(8, 100, 100));
        assertTrue(photos.hasBlock(1));
        assertFalse(photos.hasBlock(0));
        for (int c = 1; c < 8; c++)
            photos.onChunkReceived((short) 1, 0, chunk(c, 1024, 1024));
        // Chunks 1 to 7 complete block 0, so the whole file is in, the downloader goes idle and
        // onEnd fires once.
        assertTrue(photos.isIdle());
        assertFalse(photos.isDownloading());
        assertEquals(1, ends.get());

        // Nothing arrives: the transfer ends and the shot is repeated
        Field timeout = PhotoDownloader.class.getDeclaredField("timeout");
        timeout.setAccessible(true);
        // The timeout field is set through reflection to 100 so the sleep of 200 below is sure to
        // exceed it.
        timeout.setLong(photos, 100);
        photos.beginDownload();
        photos.onFileSize(size(3000));
        photos.onChunkReceived((short) 2, 0, chunk(0, 1024, 1024));
        assertTrue(photos.isDownloading());
        Thread.sleep(200);
        assertFalse(photos.isDownloading());
        assertEquals(1, repeats.get());
        // A chunk arriving after the timeout ended the transfer does not finish it again: onEnd
        // stays at one call.
        photos.onChunkReceived((short) 2, 0, chunk(1, 1024, 1024));
        assertEquals(1, ends.get());
    }
}
