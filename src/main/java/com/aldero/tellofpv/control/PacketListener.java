package com.aldero.tellofpv.control;

import java.nio.ByteBuffer;

/**
 * Receives what the drone link reports: a stalled video stream and each video unit.
 */
public interface PacketListener {

    void onStall();

    /**
     * Called once for each video unit, with the unit's type.
     */
    void onVideoData(int type, ByteBuffer nalu);
}
