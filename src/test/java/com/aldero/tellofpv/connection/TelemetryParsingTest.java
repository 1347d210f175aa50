/*
 * Builds drone datagrams with TelloStandIn.frame and passes them through handle, the same way the
 * link receives them. Each test then checks what DroneController reports. One test shows that
 * position and yaw from log data survive a record split over two datagrams. The other shows that
 * corrupting any of four frame bytes raises IllegalArgumentException and changes no state.
 */
package com.aldero.tellofpv.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.aldero.tellofpv.AppTestBase;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.control.DroneController;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

import tello.standin.TelloStandIn;

/**
 * The drone's reports as the link hands them to FlightCommander.handleResponse: framing and crc
 * checks, flight status (86) and log data (4177, also split over two datagrams).
 */
public class TelemetryParsingTest extends AppTestBase {

    private TelloStandIn report;

    @Before
    public void standIn() throws Exception {
        report = new TelloStandIn();
    }

    private static DroneController drone() {
        return TelloApp.getInstance().getDroneController();
    }

    private static void handle(byte[] datagram) {
        TelloPacket pkt = new TelloPacket();
        // The packet is reset before the datagram is written, and flip makes the written bytes the
        // readable range for handleResponse.
        pkt.reset();
        pkt.buffer.put(datagram).flip();
        drone().getDroneLink().handleResponse(pkt);
    }

    @Test
    public void logDataGivesPositionAndAttitudeAlsoWhenSplit() {
        report.setPosition(0, 0, 1.0, 0);
        // A flight status report at the origin is handled before the log data.
        handle(TelloStandIn.frame(86, (short) 1, report.flightStatus()));
        report.setPosition(3, -4, 1.0, 90);
        handle(TelloStandIn.frame(4177, (short) 2, report.logData()));
        assertEquals(3, drone().getDronePosition().getNorth(), 0.01);
        assertEquals(-4, drone().getDronePosition().getEast(), 0.01);
        assertEquals(90, drone().getYaw(), 0.1);

        // the second record arrives in the next datagram, which starts with its own 0
        report.setPosition(5, 6, 1.0, 45);
        byte[] log = report.logData();
        // Cuts the log after 1 + 84 + 3 + 20 = 108 bytes. The position is already complete by
        // then, but the yaw is not: north becomes 5 while yaw stays 90.
        int cut = 1 + 84 + 3 + 20;
        handle(TelloStandIn.frame(4177, (short) 3, Arrays.copyOf(log, cut)));
        assertEquals(5, drone().getDronePosition().getNorth(), 0.01);
        assertEquals(90, drone().getYaw(), 0.1);
        // The extra first byte is left at 0, so the second datagram leads with a 0 as the first
        // one does. The remaining log bytes follow it.
        byte[] rest = new byte[log.length - cut + 1];
        System.arraycopy(log, cut, rest, 1, log.length - cut);
        handle(TelloStandIn.frame(4177, (short) 4, rest));
        assertEquals(45, drone().getYaw(), 0.1);
    }

    @Test
    public void badFramesAreRejected() {
        report.setBattery(42);
        byte[] good = TelloStandIn.frame(86, (short) 1, report.flightStatus());
        // Each pair gives a byte index and the value to write there: the first byte, the second
        // byte raised by 8, the lowest bit of the fourth byte, and the lowest bit of the last
        // byte.
        int[][] faults = {{0, 0xcd}, {1, good[1] + 8}, {3, good[3] ^ 1}, {good.length - 1, good[good.length - 1] ^ 1}};
        for (int[] fault : faults) {
            byte[] bad = good.clone();
            bad[fault[0]] = (byte) fault[1];
            try {
                handle(bad);
                fail("accepted a frame with byte " + fault[0] + " wrong");
            } catch (IllegalArgumentException expected) {
            }
        }
        // A battery still at 0 shows that none of the rejected frames was partly applied.
        assertEquals(0, drone().getBattery());
        handle(good);
        assertEquals(42, drone().getBattery());
    }
}
