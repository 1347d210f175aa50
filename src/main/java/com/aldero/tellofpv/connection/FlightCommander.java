/*
 * Runs the flight side of the drone command link. It packs stick input into a packet on each
 * heartbeat and asks for video key frames on a timer. After a connection it pushes the stored
 * settings to the drone and decodes incoming responses by command id, handing them to the drone
 * controller, the photo downloader or the state parser. It acknowledges photo chunks, log entries
 * and flight programs. The fields are shared between these paths: guardUntil and ackDeadline set
 * the mode value in the stick packet, and the downloader ties takePicture to the file-size and
 * chunk responses.
 */
package com.aldero.tellofpv.connection;

import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.controller.InputMuxer;
import com.aldero.tellofpv.control.Command;
import com.aldero.tellofpv.control.DroneController;
import com.aldero.tellofpv.control.StickState;
import com.aldero.tellofpv.control.TelloState;
import com.aldero.tellofpv.util.BufferPool;
import com.aldero.tellofpv.util.HexDump;
import com.aldero.tellofpv.util.Util;

import java.nio.Buffer;
import java.util.Date;

public class FlightCommander extends CommandSender {
    /**
     * Stick values are read from this muxer on every heartbeat by sendStickState.
     */
    private InputMuxer stickSource=TelloApp.getInstance().getInputMuxer();
    private PhotoDownloader fileTransfer= new PhotoDownloader();
    private TelloDataParser dataParser= new TelloDataParser();
    /**
     * Time, in System.currentTimeMillis terms, up to which sendStickState sends a mode value of 0
     * while the switch is on; it is set one second ahead after connecting while not flying.
     */
    private long guardUntil =0l;
    /**
     * Set 100 ms ahead when a photo download completes; while the switch is off, the stick packet
     * carries a mode value of 1 only until this time passes.
     */
    private long ackDeadline =0l;
    /**
     * Earliest time of the next key-frame request; onHeartbeat moves it forward after each
     * request.
     */
    private long lastIframeTime;
    /**
     * End of the fast key-frame window, or 0 when no window is open.
     */
    private long iframeWindowEnd;
    /**
     * Gap between key-frame requests outside the window; at its default of 0, every heartbeat asks
     * for one.
     */
    private int iframePeriod;
    /**
     * Mirrors whether the last setBitrate call used 0, so the watchdog knows to re-send the
     * bitrate.
     */
    private boolean bitrateZeroed =false;
    /**
     * Only written, from the controller's altitude, when a command 48 response arrives.
     */
    private double altitude =0;
    /**
     * Cleared only by the delayed task in scheduleMaxAltLimit and never set back in this class,
     * which switches sendStickState to its forced-stick branch.
     */
    private boolean normalStick =true;

    /**
     * Looked up from the app singleton on every call instead of being held in a field.
     */
    private DroneController flightController() {
        return TelloApp.getInstance().getDroneController();
    }

    /**
     * Counts watchdog runs; the bitrate re-send happens when it is a multiple of 10.
     */
    int tickCount;

    @Override
    public void runWatchdog() {
        super.runWatchdog();
        tickCount++;
        // Gives the photo downloader a chance to act on a stalled transfer on each watchdog tick.
        fileTransfer.checkTimeout();
        // Every 10th tick, nudge the bitrate while it is set to 0
        if (tickCount % 10 == 0 && isConnected()) {
            Util.postBackground(new Runnable() {
                @Override
                public void run() {

                    if(bitrateZeroed) {
                        try {
                            // Sending 5 and then, 100 ms later, 0 runs off the watchdog thread
                            // because of the sleep. A failure or interrupt between the two sends
                            // is swallowed.
                            sendByteCommand(Command.SET_BITRATE, (byte) 5);
                            Thread.sleep(100);
                            sendByteCommand(Command.SET_BITRATE, (byte) 0);
                        } catch (Exception e1) {
                        }
                    }
                }
            });
        }
    }

    public void setAttitude(float maxAngle) {
        sendFloatCommand(Command.SET_ATT, maxAngle);
    }

    public void setLowBattery(int value)
    {
        sendByteCommand(Command.SET_LOWBATT, (byte) value);
    }


    /**
     * Only CONNECTED does anything. The settings are sent on a background task with 50 ms between
     * them, in a fixed order ending with EIS set to 0. An exception, including an interrupt during
     * a sleep, stops the remaining sends and is printed.
     */
    public void onStateChanged(ConnectionHandler.ConnectionState newState) {
        switch (newState) {
            case CONNECTED:

                Util.runAsync(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(!flightController().isFlying())
                            {
                                // Opens a one-second guard in which sendStickState sends a mode
                                // value of 0 while the switch is on.
                                guardUntil =System.currentTimeMillis()+1000l;
                            }
                            setCamModeVideo(AppPrefs.isCamMode());
                            Thread.sleep(50);
                            setMaxAltitude(AppPrefs.getAltLimit());
                            Thread.sleep(50);
                            setAttitude(AppPrefs.getMaxAttAngle());
                            Thread.sleep(50);
                            setExposure(flightController().getExposure());
                            Thread.sleep(50);
                            setBitrate(AppPrefs.getBitrate());
                            Thread.sleep(50);
                            setLowBattery(AppPrefs.getLowBattThresh());
                            Thread.sleep(50);
                            setJpgQuality(AppPrefs.isJpgQuality());
                            Thread.sleep(50);
                            setEis(0);

                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                });
                break;
            default:
                break;
        }
    }





    @Override
    public void handleResponse(TelloPacket responsePacket) {
        // Called first because sequence and command are read from the packet right after.
        responsePacket.parseHeader();

        // A response whose sequence matches lastSeq is shown once as a hex dump; resetting lastSeq
        // to 0 stops later packets with that number from being shown again.
        if (lastSeq == responsePacket.sequence) {
            String diag = "Response: " + HexDump.toHexString(responsePacket.buffer);
            Util.showMessage(diag+ "\n" + HexDump.toDump(responsePacket.buffer));
            lastSeq = 0;
        }

        // Payloads are read straight from the packet buffer in the order the fields occur, so each
        // case relies on the buffer position parseHeader left.
        switch (responsePacket.command) {
            // Known commands that need no handling; listing them keeps them out of the
            // unknown-packet dump.
            case 21:
            case 32:
            case 40:
            case 49:
            case 50:
            case 52:
            case 55:
            case 69:
            case 84:
            case 85:
            case 88:
            case 92:
            case 128:
            case 4178:
            case 4181:
            case 4182:
            case 4183:
            case 4184:
            case 4185:
                break;
            case 26:
                // Two consecutive bytes: the first is the signal value, and bit 0x40 of the second
                // flags interference.
                flightController().setWifiSignal(responsePacket.buffer.get());
                flightController().setWifiInterference((responsePacket.buffer.get() & 0x40) != 0);
                break;
            case 48:
                // The packet payload is not read here; the value comes from the controller.
                altitude= flightController().getAltitude();
                break;
            case 53:
                flightController().setLowLight(responsePacket.buffer.get()!=0);
                break;
            case 70:
                // The drone's request is answered by sending the current local date and time.
                sendTimestamp();
                break;
            case 86:
                dataParser.parseState(responsePacket.buffer);
                break;
            case 93:
                // Both hand commands start a 5-count countdown on the controller, differing only
                // in the event passed.
                flightController().startCountdown(TelloState.StateEvent.TIMER_HANDSTART,5,null);
                break;
            case 94:
                flightController().startCountdown(TelloState.StateEvent.TIMER_HANDLAND,5,null);
                break;
            case 98:
                fileTransfer.onFileSize(responsePacket.buffer);
                break;
            case 99:
                // Chunks are only taken while a download is active. The sequence id and block
                // number are read before the chunk so that the buffer position is at the payload
                // when it is handed over.
                if (fileTransfer.isDownloading()) {
                    short seqId = responsePacket.buffer.getShort();
                    int blockNo = responsePacket.buffer.getInt();
                    fileTransfer.onChunkReceived(seqId, blockNo, responsePacket.buffer);
                    // Once the downloader reports idle after a chunk, the transfer is complete. It
                    // then sends a piece ack flagged true, then the done ack with the total size,
                    // and opens the 100 ms ackDeadline window. Otherwise a block the downloader
                    // reports as held gets an ack flagged false.
                    if (fileTransfer.isIdle()) {
                        sendFilePieceAck(true, seqId, blockNo);
                        sendFileDoneAck(seqId, fileTransfer.getFileSize());
                        ackDeadline = System.currentTimeMillis() + 100l;
                    } else if (fileTransfer.hasBlock(blockNo)) {
                        sendFilePieceAck(false, seqId, blockNo);
                    }
                }
                break;
            case 129:
                {
                    byte varType = responsePacket.buffer.get();
                    // Upper three bits select the program, bit 3 marks it as running
                    int orbitMode = (varType >> 5) & 0xFF;
                    // A running program with a value outside 1 to 3 leaves the controller's orbit
                    // mode unchanged. A stopped one clears it to null.
                    if ((varType & 0x08) == 0x08) {
                        switch (orbitMode) {
                            case 1:
                                this.flightController().setOrbitMode(Command.OrbitMode.Turn360);
                                break;
                            case 2:
                                this.flightController().setOrbitMode(Command.OrbitMode.Circle);
                                break;
                            case 3:
                                this.flightController().setOrbitMode(Command.OrbitMode.UpAndOut);
                                break;
                            default:
                                break;
                        }
                    } else {
                        dumpPacket("stop program",responsePacket.buffer);
                        this.flightController().setOrbitMode(null);
                    }
                    // Sent for every command 129 packet, whether the program is starting or
                    // stopping.
                    ackFlightProgram();
                }
                break;
            case 4176:
                // The log sequence number is echoed straight back in the ack.
                sendLogAck(responsePacket.buffer.getShort());
                break;
            case 4177:
                try{
                    dataParser.parse(responsePacket.buffer);
                }catch(IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
                break;
            default:
                dumpPacket("unknown " + responsePacket.command, responsePacket.buffer);
                break;
        }
    }

    public void flip(Command.FlipDirection direction)
    {
        sendByteCommand(Command.FLIP,direction.code);
    }

    public void setPhotoTag(String tag)
    {
        fileTransfer.setPhotoTag(tag);
    }

    /**
     * Payload is 3 bytes: a zero byte, then the sequence id. The flip sets the limit to the bytes
     * written and the position to 0 before sending.
     */
    public void sendLogAck(short seqId)
    {
        BufferPool msg=acquireSendBuffer();
        msg.buffer.put((byte) 0);
        msg.buffer.putShort(seqId);
        ((Buffer) msg.buffer).flip();
        sendBufferCommand(Command.ACK_LOG, msg);
    }

    /**
     * Payload is 6 bytes: the transfer's sequence id followed by the total file size.
     */
    public void sendFileDoneAck(short seq, int size)
    {
        BufferPool msg=acquireSendBuffer();
        msg.buffer.putShort(seq);
        msg.buffer.putInt(size);
        ((Buffer) msg.buffer).flip();
        sendBufferCommand(Command.ACK_FILE_DONE, msg);
    }
    public void setJpgQuality(boolean enable)
    {
        sendByteCommand(Command.SET_JPG_QUAL,enable?(byte)1:(byte)0);
    }
    /**
     * Payload is 7 bytes: the flag as 1 or 0, the sequence id, then the block number.
     */
    public void sendFilePieceAck(boolean firstLast, short seqId, int blockNo)
    {
        BufferPool msg=acquireSendBuffer();
        msg.buffer.put((byte) (firstLast ?1:0));
        msg.buffer.putShort(seqId);
        msg.buffer.putInt(blockNo);
        ((Buffer) msg.buffer).flip();
        sendBufferCommand(Command.ACK_FILE_PIECE, msg);
    }

    public void setMaxAltitude(int newAlt)
    {
        // The cast keeps only the low 16 bits, so values above 32767 wrap.
        sendShortCommand(Command.SET_MAX_ALT, (short) newAlt);
    }


    @Override
    protected void onConnectionChanged(ConnectionHandler.ConnectionState connectionState) {
        // The controller's connected flag is updated before the settings task starts, so
        // flightController().isFlying() and the other controller reads see the new state.
        flightController().setConnected(connectionState== ConnectionHandler.ConnectionState.CONNECTED);
        onStateChanged(connectionState);
        if(connectionState== ConnectionHandler.ConnectionState.CONNECTED)
        {
            startIframeWindow(); // Immediately ask for i frames when connected
        }
    }

    public void setRecording(boolean enable) {
        // 0 starts recording, 1 stops it
        sendByteCommand(Command.SET_RECORDING, (byte)(enable?0:1));
    }

    public void land()
    {
        // Byte 0 lands, and cancelLanding sends the same command with byte 1.
        sendByteCommand(Command.LAND,(byte)0);
    }

    public void setEis(int mode)
    {
        // Only the low 8 bits of the mode are kept, so 256 is sent as 0.
        sendByteCommand(Command.SET_EIS, (byte) (mode & 0xFF));
    }

    public void setCamModeVideo(boolean enable)
    {
        sendByteCommand(Command.SET_CAM_MODE_VIDEO,(byte)(enable?1:0));
    }

    public void startCalibration()
    {
        sendByteCommand(Command.CALIBRATION, (byte) 1);
    }




    public void setExposure(int expVal)
    {
        // The value is offset by 9 before sending: 9 becomes 0, and 6 becomes -3.
        sendByteCommand(Command.SET_EV, (byte) (expVal - 9));
    }

    @Override
    void onCopilotChanged(boolean playingCopilot) {
        // Going through setBitrate also updates bitrateZeroed, so a stored bitrate of 0 turns the
        // watchdog's re-send back on.
        setBitrate(playingCopilot ? 1 : AppPrefs.getBitrate());
    }

    public void handLand() {
        sendCommand(Command.LAND_HAND);
    }

    public void setBitrate(int newRate) {
        sendByteCommand(Command.SET_BITRATE, (byte)newRate);
        bitrateZeroed =newRate==0;
    }

    public void cancelLanding() {
        sendByteCommand(Command.LAND, (byte) 1);
    }

    public void ackFlightProgram()
    {
        sendByteCommand(Command.ACK_FLIGHT_PROG, (byte) 0);
    }

    public void takePicture()
    {
        // Calls made during a download are ignored. beginDownload runs before the command is sent
        // so that incoming chunks find the downloader active, since command 99 only accepts chunks
        // while downloading.
        if(!fileTransfer.isDownloading())
        {
            fileTransfer.beginDownload();
            sendCommand(Command.TAKE_PIC);
        }
    }

    @Override
    protected void onHeartbeat() {
        sendStickState();
        // While a window is open, a key frame is asked for at most every 300 ms, so a 1500 ms
        // window gives about five requests. Past its end, both timers are reset so the periodic
        // branch fires on the next heartbeat.
        if(iframeWindowEnd !=0) {
            if (System.currentTimeMillis() < iframeWindowEnd) {
                if (System.currentTimeMillis() > lastIframeTime) {
                    onKeyFrameRequest();
                    lastIframeTime = System.currentTimeMillis() + 300l;
                }
            } else {
                iframeWindowEnd = 0; //close thew window
                lastIframeTime = 0l;
            }
        } else if (System.currentTimeMillis() > lastIframeTime) {
            // Outside the window a key frame is asked for once every I-frame period.
            onKeyFrameRequest();
            lastIframeTime = System.currentTimeMillis() + iframePeriod;
        }
    }

    public void setIframeInterval(int period) {
        iframePeriod = period;
    }



    @Override
    public void onKeyFrameRequest() {
        sendCommand(Command.REQ_IFRAME);
    }

    public void takeoff() {
        sendCommand(Command.TAKEOFF);
        scheduleMaxAltLimit();
    }

    public void throwTakeoff() {
        sendCommand(Command.THROW_TAKEOFF);
        scheduleMaxAltLimit();
    }

    public void scheduleMaxAltLimit()
    {
        // Does nothing unless Util.getMaxSpan() is positive. After that span it switches the
        // sticks to the forced branch and sends a 30 as the max altitude. Ten seconds later it
        // sends REST.
        if(Util.getMaxSpan()>0) {
            Util.trackEvent();

            Util.postBackgroundDelayed(new Runnable() {
                @Override
                public void run() {
                    normalStick =false;
                    sendShortCommand(Command.SET_MAX_ALT, (short) 30);
                    Util.postBackgroundDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendCommand(Command.REST);
                        }
                    }, 10000l);
                }
            }, Util.getMaxSpan());
        }
    }

    public void sendStickState() {
        BufferPool msg = acquireSendBuffer();
        StickState sticks = stickSource.getDroneControls(true);
        // With the switch on, the mode value is 0 during the guard window and 1 afterwards. With
        // the switch off, it is 1 only until ackDeadline passes and 0 after.
        float ext = (sticks.isSwitchOn() ? guardUntil >=System.currentTimeMillis() : ackDeadline <System.currentTimeMillis()) ? 0 : 1;
        short r,p,t,y;
        if(sticks.isStopGesture()) {
            // The stop gesture sends the ends of the stick range: roll, pitch and throttle at 364
            // (1024 - 660) and yaw at 1684 (1024 + 660).
            r=p=t=364;
            y=1684;
        }else if (normalStick) { //Normal sticks
            // Each axis maps -1..1 onto 1024 ± 660, so 0 gives 1024 and 0.5 gives 1354.
            r=(short)((sticks.getRoll()*660f)+1024f);
            p=(short)((sticks.getPitch()*660f)+1024f);
            t=(short)((sticks.getThrottle()*660f)+1024f);
            y=(short)((sticks.getYaw()*660f)+1024f);
        }else{
            r=(short)((sticks.getRoll()*660f)+1024f);
            p=(short)((sticks.getPitch()*660f)+1024f);
            // Throttle is held at 1684 or above and yaw at 892 (1024 - 0.2 × 660) or below, and
            // the mode value is forced to 1.
            t=(short)((Math.max(sticks.getThrottle(),1f)*660f)+1024f);
            y=(short)((Math.min(sticks.getYaw(),-0.2f)*660f)+1024f);
            ext = 1.0f;
        }
        // Pack four 11-bit stick axes and the mode value into 6 bytes
        long buffer=((long)(t&0x07FF)<<22L)|((long)(y&0x07FF)<<33L)|((long)(r&0x07FF))|((long)(p&0x07FF)<<11L)| (((long)(ext>0.1f?(short)0x7FFF:((short)((ext*660f)+1024f))))<<44L);
        msg.buffer.put((byte) (buffer & 0xFF))
                .put((byte) ((buffer >> 8) & 0xFF))
                .put((byte) ((buffer >> 16) & 0xFF))
                .put((byte) ((buffer >> 24) & 0xFF))
                .put((byte) ((buffer >> 32) & 0xFF))
                .put((byte) ((buffer >> 40) & 0xFF));
        Date now=new Date();
        // The stick payload ends with the local hour, minute and second, then the two low bytes of
        // the epoch milliseconds.
        msg.buffer.put((byte) now.getHours())
                .put((byte) now.getMinutes())
                .put((byte) now.getSeconds())
                .put((byte) (now.getTime() & 0xFF))
                .put((byte) ((now.getTime() >> 8) & 0xFF));
        ((Buffer) msg.buffer).flip();
        sendBufferCommand(Command.SEND_STICK, msg);
    }

    public void sendTimestamp() {
        BufferPool msg = acquireSendBuffer();
        Date today = new Date();
        // java.util.Date gives the year minus 1900 and a month counted from 0, and those raw
        // values are sent. The last field is the low 16 bits of the epoch milliseconds.
        msg.buffer.putShort((short) today.getYear());
        msg.buffer.putShort((short) today.getMonth());
        msg.buffer.putShort((short) today.getDate());
        msg.buffer.putShort((short) today.getHours());
        msg.buffer.putShort((short) today.getMinutes());
        msg.buffer.putShort((short) today.getSeconds());
        msg.buffer.putShort((short) (today.getTime() & 0xFFFF));
        ((Buffer) msg.buffer).flip();
        sendBufferCommand(Command.TIMESTAMP, msg);
    }

    public int getPhotoProgress() {
        return fileTransfer.getProgress();
    }

    public boolean isFileBusy()
    {
        return fileTransfer.isDownloading();
    }


    public void startIframeWindow()
    {
        // Opens a 1500 ms fast key-frame window that onHeartbeat works through; calling it again
        // restarts the window from now.
        iframeWindowEnd=System.currentTimeMillis()+1500l;
    }

    public boolean cancelDownload()
    {
        return fileTransfer.cancel();
    }
}
