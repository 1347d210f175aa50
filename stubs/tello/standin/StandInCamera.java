/*
 * Part of the stand-in for the drone (a device that can't be had here): its camera. It answers a
 * picture request with a small JPEG it draws, sent as the file-size message (id 98) and then
 * chunks (id 99) in the layout the app's PhotoDownloader reads, block by block, resending a block
 * until the app acknowledges it. It also sends an H.264 stream it encodes itself (SPS, PPS, key
 * frames of raw I_PCM macroblocks, other frames of skipped macroblocks) as UDP datagrams to the
 * video port the app announced: each datagram starts with a frame number and a piece number whose
 * top bit marks the frame's last piece.
 */
package tello.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class StandInCamera {

    /**
     * How the camera's replies reach the app: the main stand-in frames them like any other reply
     * on its control socket.
     */
    public interface Sender {
        void send(int messageId, byte[] payload);
    }

    public static final int MSG_FILE_SIZE = 98;
    public static final int MSG_FILE_DATA = 99;
    public static final int MSG_FILE_DONE = 100;

    private static final int CHUNK = 1024;
    private static final int CHUNKS_PER_BLOCK = 8;
    private static final int WIDTH_MBS = 20;
    private static final int HEIGHT_MBS = 15;
    private static final int MAX_PIECE = 1400;

    private final Sender sender;
    private final Set<Integer> ackedBlocks = ConcurrentHashMap.newKeySet();
    private volatile boolean fileDone;
    private volatile Thread photoThread;
    private short fileId = 0;
    private int photosTaken = 0;

    private volatile Thread videoThread;
    private volatile InetAddress videoAddress;
    private volatile int videoPort;
    private volatile boolean keyFrameWanted = true;
    private volatile boolean stopped;

    public StandInCamera(Sender sender) {
        this.sender = sender;
    }

    /**
     * TAKE_PIC: draws a picture and sends it on a thread of its own. A request while a transfer
     * is still running is ignored.
     */
    public synchronized void onTakePicture() {
        if (photoThread != null && photoThread.isAlive()) {
            return;
        }
        final byte[] jpeg = makeJpeg(++photosTaken);
        final short id = ++fileId;
        photoThread = new Thread(new Runnable() {
            @Override
            public void run() {
                sendFile(id, jpeg);
            }
        }, "StandInPhoto");
        photoThread.start();
    }

    /**
     * The app's acknowledgements: piece ack (id 99: one byte last flag, file id, block number)
     * and done ack (id 100: file id, size).
     */
    public void onFileAck(int messageId, ByteBuffer payload) {
        ByteBuffer b = payload.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        if (messageId == MSG_FILE_DATA && b.remaining() >= 7) {
            boolean last = b.get() != 0;
            b.getShort();
            ackedBlocks.add(b.getInt());
            if (last) {
                fileDone = true;
            }
        } else if (messageId == MSG_FILE_DONE) {
            fileDone = true;
        }
    }

    /**
     * REQ_IFRAME: the next frame sent is a key frame with SPS and PPS in front.
     */
    public void requestKeyFrame() {
        keyFrameWanted = true;
    }

    /**
     * Starts (or points elsewhere) the video stream, once the app has told its video port.
     */
    public synchronized void startVideo(InetAddress address, int port) {
        videoAddress = address;
        videoPort = port;
        keyFrameWanted = true;
        if (videoThread == null || !videoThread.isAlive()) {
            stopped = false;
            videoThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    streamVideo();
                }
            }, "StandInVideo");
            videoThread.setDaemon(true);
            videoThread.start();
        }
    }

    public void stop() {
        stopped = true;
        fileDone = true;
    }

    /**
     * A 640x480 picture: a sky fading to the horizon, ground, and a sun whose place moves with the
     * photo count. It takes a few blocks to send.
     */
    static byte[] makeJpeg(int count) {
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        for (int y = 0; y < 320; y++) {
            g.setColor(new Color(60 + y / 4, 120 + y / 5, 230));
            g.fillRect(0, y, 640, 1);
        }
        g.setColor(new Color(70, 140, 60));
        g.fillRect(0, 320, 640, 160);
        g.setColor(new Color(250, 220, 60));
        g.fillOval(40 + (count * 80) % 520, 60, 80, 80);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private void sendFile(short id, byte[] data) {
        ackedBlocks.clear();
        fileDone = false;
        ByteBuffer size = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN);
        size.put((byte) 0).putInt(data.length).putShort(id);
        sender.send(MSG_FILE_SIZE, size.array());

        int chunks = (data.length + CHUNK - 1) / CHUNK;
        int blocks = (chunks + CHUNKS_PER_BLOCK - 1) / CHUNKS_PER_BLOCK;
        for (int block = 0; block < blocks && !stopped; block++) {
            // A block is sent again until the app acknowledges it, five times at most
            for (int attempt = 0; attempt < 5 && !ackedBlocks.contains(block) && !fileDone; attempt++) {
                for (int c = block * CHUNKS_PER_BLOCK; c < Math.min(chunks, (block + 1) * CHUNKS_PER_BLOCK); c++) {
                    int len = Math.min(CHUNK, data.length - c * CHUNK);
                    ByteBuffer chunk = ByteBuffer.allocate(12 + len).order(ByteOrder.LITTLE_ENDIAN);
                    chunk.putShort(id).putInt(block).putInt(c).putShort((short) len).put(data, c * CHUNK, len);
                    sender.send(MSG_FILE_DATA, chunk.array());
                }
                waitFor(block, 400);
            }
        }
        long until = System.currentTimeMillis() + 1000;
        while (!fileDone && System.currentTimeMillis() < until) {
            pause(10);
        }
    }

    private void waitFor(int block, long millis) {
        long until = System.currentTimeMillis() + millis;
        while (!ackedBlocks.contains(block) && !fileDone && System.currentTimeMillis() < until) {
            pause(5);
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * 30 frames a second; a key frame when asked for, at most every 300 ms.
     */
    private void streamVideo() {
        try (DatagramSocket socket = new DatagramSocket()) {
            int frameNumber = 0;
            int frameNum = 0;
            int idrId = 0;
            long lastKeyFrame = 0;
            byte[] sps = nal(0x67, sps());
            byte[] pps = nal(0x68, pps());
            while (!stopped) {
                long now = System.currentTimeMillis();
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                if (keyFrameWanted && now - lastKeyFrame >= 300) {
                    keyFrameWanted = false;
                    lastKeyFrame = now;
                    frameNum = 0;
                    frame.write(sps);
                    frame.write(pps);
                    frame.write(nal(0x65, idrSlice(idrId++ & 0xff, frameNumber)));
                } else {
                    frameNum = (frameNum + 1) % 16;
                    frame.write(nal(0x41, skipSlice(frameNum)));
                }
                sendFrame(socket, frameNumber++ & 0xff, frame.toByteArray());
                pause(33);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void sendFrame(DatagramSocket socket, int number, byte[] frame) throws IOException {
        InetAddress address = videoAddress;
        int pieces = (frame.length + MAX_PIECE - 1) / MAX_PIECE;
        for (int p = 0; p < pieces; p++) {
            int len = Math.min(MAX_PIECE, frame.length - p * MAX_PIECE);
            byte[] datagram = new byte[len + 2];
            datagram[0] = (byte) number;
            datagram[1] = (byte) (p | (p == pieces - 1 ? 0x80 : 0));
            System.arraycopy(frame, p * MAX_PIECE, datagram, 2, len);
            socket.send(new DatagramPacket(datagram, datagram.length, address, videoPort));
        }
    }

    /**
     * Start code, NAL header, then the payload with emulation prevention bytes.
     */
    static byte[] nal(int header, byte[] rbsp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(header);
        int zeros = 0;
        for (byte b : rbsp) {
            if (zeros >= 2 && (b & 0xff) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    /**
     * Baseline profile, level 3.0, 320x240, picture order type 2, one reference frame.
     */
    static byte[] sps() {
        Bits b = new Bits();
        b.u(8, 66);
        b.u(8, 0);
        b.u(8, 30);
        b.ue(0);                // seq_parameter_set_id
        b.ue(0);                // log2_max_frame_num_minus4
        b.ue(2);                // pic_order_cnt_type
        b.ue(1);                // max_num_ref_frames
        b.u(1, 0);              // gaps_in_frame_num_value_allowed_flag
        b.ue(WIDTH_MBS - 1);
        b.ue(HEIGHT_MBS - 1);
        b.u(1, 1);              // frame_mbs_only_flag
        b.u(1, 1);              // direct_8x8_inference_flag
        b.u(1, 0);              // frame_cropping_flag
        b.u(1, 0);              // vui_parameters_present_flag
        return b.trailing();
    }

    static byte[] pps() {
        Bits b = new Bits();
        b.ue(0);                // pic_parameter_set_id
        b.ue(0);                // seq_parameter_set_id
        b.u(1, 0);              // entropy_coding_mode_flag (CAVLC)
        b.u(1, 0);              // bottom_field_pic_order_in_frame_present_flag
        b.ue(0);                // num_slice_groups_minus1
        b.ue(0);                // num_ref_idx_l0_default_active_minus1
        b.ue(0);                // num_ref_idx_l1_default_active_minus1
        b.u(1, 0);              // weighted_pred_flag
        b.u(2, 0);              // weighted_bipred_idc
        b.se(0);                // pic_init_qp_minus26
        b.se(0);                // pic_init_qs_minus26
        b.se(0);                // chroma_qp_index_offset
        b.u(1, 0);              // deblocking_filter_control_present_flag
        b.u(1, 0);              // constrained_intra_pred_flag
        b.u(1, 0);              // redundant_pic_cnt_present_flag
        return b.trailing();
    }

    /**
     * A key frame of I_PCM macroblocks: sky over ground, with a bar that moves along.
     */
    static byte[] idrSlice(int idrId, int frameNumber) {
        Bits b = new Bits();
        b.ue(0);                // first_mb_in_slice
        b.ue(7);                // slice_type: I
        b.ue(0);                // pic_parameter_set_id
        b.u(4, 0);              // frame_num
        b.ue(idrId);            // idr_pic_id
        b.u(1, 0);              // no_output_of_prior_pics_flag
        b.u(1, 0);              // long_term_reference_flag
        b.se(0);                // slice_qp_delta
        int bar = (frameNumber * 4) % (WIDTH_MBS * 16);
        for (int mby = 0; mby < HEIGHT_MBS; mby++) {
            for (int mbx = 0; mbx < WIDTH_MBS; mbx++) {
                b.ue(25);       // mb_type: I_PCM
                b.align();
                for (int y = 0; y < 16; y++) {
                    for (int x = 0; x < 16; x++) {
                        int px = mbx * 16 + x;
                        int py = mby * 16 + y;
                        int luma = py < 160 ? 170 : 100;
                        if (Math.abs(px - bar) < 8) {
                            luma = 220;
                        }
                        b.u(8, luma);
                    }
                }
                for (int i = 0; i < 64; i++) {
                    b.u(8, mby * 16 < 160 ? 150 : 110);     // Cb
                }
                for (int i = 0; i < 64; i++) {
                    b.u(8, mby * 16 < 160 ? 110 : 100);     // Cr
                }
            }
        }
        return b.trailing();
    }

    /**
     * A P frame in which every macroblock is skipped: the picture stays as it was.
     */
    static byte[] skipSlice(int frameNum) {
        Bits b = new Bits();
        b.ue(0);                // first_mb_in_slice
        b.ue(5);                // slice_type: P
        b.ue(0);                // pic_parameter_set_id
        b.u(4, frameNum);       // frame_num
        b.u(1, 0);              // num_ref_idx_active_override_flag
        b.u(1, 0);              // ref_pic_list_modification_flag_l0
        b.u(1, 0);              // adaptive_ref_pic_marking_mode_flag
        b.se(0);                // slice_qp_delta
        b.ue(WIDTH_MBS * HEIGHT_MBS);   // mb_skip_run
        return b.trailing();
    }

    /**
     * A bit writer for the RBSP syntax: fixed-width, Exp-Golomb, alignment and trailing bits.
     */
    static class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int count;

        void u(int bits, int value) {
            for (int i = bits - 1; i >= 0; i--) {
                current = (current << 1) | ((value >> i) & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
        }

        void ue(int value) {
            int code = value + 1;
            int length = 32 - Integer.numberOfLeadingZeros(code);
            u(length - 1, 0);
            u(length, code);
        }

        void se(int value) {
            ue(value > 0 ? 2 * value - 1 : -2 * value);
        }

        void align() {
            while (count != 0) {
                u(1, 0);
            }
        }

        byte[] trailing() {
            u(1, 1);
            align();
            return out.toByteArray();
        }
    }
}
