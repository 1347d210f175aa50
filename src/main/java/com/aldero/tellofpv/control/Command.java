/*
 * Lists the drone commands, each pairing a packet type byte with a 16-bit message id and a flag
 * saying whether an acknowledgement is required. Two nested enums hold single-byte codes for orbit
 * modes and flip directions. DroneController hands FlipDirection values to FlightCommander.flip.
 */
package com.aldero.tellofpv.control;

public enum Command {

    /**
     * Only REQ_IFRAME and SEND_STICK use the three-argument constructor with false. Every other
     * constant uses the two-argument form, which sets ackRequired to true.
     */
    REQ_IFRAME(0x60, 0x25, false),
    SEND_STICK(0x60, 0x50, false),
    TAKEOFF(0x68, 0x54),
    SET_MAX_ALT(0x68, 0x58),
    SET_LOWBATT(0x68, 0x1055),
    SET_JPG_QUAL(0x68, 0x37),
    SET_EV(0x68, 0x34), // Exposure value
    SET_BITRATE(0x68, 0x20), // Bitrate

    SET_CAM_MODE_VIDEO(0x68, 0x31),
    TAKE_PIC(0x68, 0x30),
    ACK_FILE_PIECE(0x50, 0x63),
    ACK_FILE_SIZE(0x50, 0x62),
    ACK_FILE_DONE(0x48, 0x64),
    ACK_LOG(0x50, 0x1050),
    QUERY_ATT(0x48, 0x1059),
    QUERY_MAX_ALT(0x48, 0x1056),
    TIMESTAMP(0x50, 0x46),

    FLIGHT_PROG(0x68, 0x80),
    ACK_FLIGHT_PROG(0x68, 0x81),

    QUERY_LOW_BATT(0x48, 0x1057),
    THROW_TAKEOFF(0x48, 0x5D),
    SET_ATT(0x68, 0x1058),
    LAND(0x68, 0x55),
    QUERY_BITRATE(0x48, 0x28),
    FLIP(0x70, 0x5C),
    LAND_HAND(0x48, 0x5E),
    CALIBRATION(0x68, 0x1054), // Start calibration

    SET_EIS(0x68, 0x24),
    SET_REGION(0x68, 0x16),

    Q_REGION(0x48, 0x15),
    Q_FIRMWARE(0x48, 0x45),
    SET_RECORDING(0x68, 0x32),
    REST(0x68, 0x19),
    SET_BITRATE_DYN(0x68, 0x21),
    ACK_LOG_CONFIG(0x88, 0x1050);

    public enum OrbitMode {
        Turn360(1),
        Circle(2),
        UpAndOut(3);
        public byte code;

        OrbitMode(int code) {
            this.code = (byte) code;
        }
    }

    public enum FlipDirection {
        FWD(0), LEFT(1), BACK(2), RIGHT(3), FWD_L(4), BACK_L(5), BACK_R(6), FWD_R(7);

        public byte code;

        FlipDirection(int flipId) {
            this.code = (byte) flipId;
        }
    }

    public final byte packetType;
    public final short messageId;
    public final boolean ackRequired;

    /**
     * Masking with 0xFF before the byte cast keeps the low eight bits, so 0x88 is stored as the
     * signed byte -120. Message ids such as 0x1059 fit in a short unchanged.
     */
    Command(int packetType, int messageId) {
        this.messageId = (short) messageId;
        this.packetType = (byte) (packetType & 0xFF);
        this.ackRequired = true;
    }

    Command(int packetType, int messageId, boolean requiresAck) {
        this.messageId = (short) messageId;
        this.packetType = (byte) (packetType & 0xFF);
        this.ackRequired = requiresAck;
    }
}
