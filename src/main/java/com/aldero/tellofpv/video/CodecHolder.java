/*
 * Feeds H.264 NAL units into an Android MediaCodec decoder that renders onto a Surface, and keeps
 * the SPS and PPS it needs to configure the decoder again. The constructor configures and starts
 * the codec from the given SPS and PPS, then starts a drain thread. The owner calls decodeNalu,
 * which checks each unit against the decoder state and queues it through queueInput. Meanwhile the
 * drain thread renders output buffers and reports size changes to the listener. Both threads share
 * the volatile stopped flag: restart() raises it, waits for the drain thread, rebuilds the codec
 * and lowers it again, and release() raises it for good.
 */
package com.aldero.tellofpv.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.util.ErrorReporter;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Wrapper around {@link MediaCodec} that keeps track of the H.264 stream's state.
 */
public class CodecHolder {
    /**
     * The last SPS and PPS queued as codec config. decodeNalu compares a new SPS's length with
     * lastSps to decide whether the config changed.
     */
    private byte[] lastSps;
    private byte[] lastPps;
    private MediaCodec codec = null;
    /**
     * Starts true and is cleared only after codec.start() succeeds, so if the constructor fails,
     * decodeNalu and restart do nothing.
     */
    private volatile boolean stopped = true;
    private Thread drainThread;
    private DecoderStates.DecoderState state = DecoderStates.DecoderState.AWAITING_FIRST_KEYFRAME;
    private Surface surface;
    private FrameSizeListener listener;
    int outputWidth = 1280;
    int outputHeight = 720;
    /**
     * Holds an SPS until its PPS arrives. Any other queued unit clears it, so a PPS counts only
     * when it directly follows an SPS.
     */
    private byte[] pendingSps;
    private boolean filterRedundantConfig;
    private boolean reuseOnReset;
    private boolean enforceVclSequence;

    /**
     * createFormat uses these as csd-0 and csd-1, so each restart configures the codec with the
     * most recently queued config.
     */
    private byte[] spsData;
    private byte[] ppsData;

    public interface FrameSizeListener {
        void onSizeChanged(int width, int height);
    }

    /**
     * Any failure here is reported, not thrown, and leaves the holder stopped.
     */
    public CodecHolder(Surface surface, FrameSizeListener listener, byte[] sps, byte[] pps) {
        this.lastSps = new byte[0];
        this.lastPps = new byte[0];
        this.surface = surface;
        this.listener = listener;

        filterRedundantConfig = AppPrefs.getBooleanOrDefault(AppPrefs.PrefKey.EXPB_V_CODEC_FILTER_REDUNDANT_CONFIG);
        enforceVclSequence = AppPrefs.getBooleanOrDefault(AppPrefs.PrefKey.EXPB_V_CODEC_ENFORCE_VCL_SEQ);
        reuseOnReset = AppPrefs.getBooleanOrDefault(AppPrefs.PrefKey.EXPB_V_CODEC_REUSE_ON_RESET);
        ppsData = pps;
        spsData = sps;

        try {
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(createFormat(), surface, null, 0);
            codec.start();
            stopped = false;
            startDrainThread();
        } catch (Exception e) {
            Log.d("CodecHolder", "CodecHolder: exc " + e.getMessage());
            ErrorReporter.report(e);
        }
    }

    /**
     * Copies one NAL unit into a decoder input buffer with the given buffer flags. Any codec
     * error restarts the codec.
     */
    private void queueInput(ByteBuffer bb, int flags) throws IOException {
        try {
            int index;
            switch (flags) {
                // Integer.MIN_VALUE dequeues no buffer, so a call with it only logs.
                case Integer.MIN_VALUE:
                    index = -1;
                    break;
                // Key frames and codec config wait indefinitely for a free input buffer instead of
                // being dropped. Other buffers give up after 15 ms.
                case MediaCodec.BUFFER_FLAG_KEY_FRAME:
                case MediaCodec.BUFFER_FLAG_CODEC_CONFIG:
                    index = codec.dequeueInputBuffer(-1); // let's not drop video frames
                    break;
                default:
                    index = codec.dequeueInputBuffer(15_000);
                    break;
            }

            if (index >= 0) {
                ByteBuffer inputBuffer = codec.getInputBuffer(index);
                inputBuffer.put(bb);

                // The size is bb's position after the copy, so bb must start at position 0. The
                // presentation time is always 0.
                codec.queueInputBuffer(index, 0, bb.position(), 0, flags);
            } else {
                Log.d("CodecHolder", "sendNaluToDecoder: unable to dequeueInputBuffer " + flags);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed dequeue or queue rebuilds the codec through restart(), which configures it
            // with the stored spsData and ppsData.
            restart();
        }
    }

    private void onFormatChanged() {
        // Runs on the drain thread. The decoded size replaces the nominal 1280x720 from
        // createFormat, and the listener is called on that thread.
        outputWidth = codec.getOutputFormat().getInteger("width");
        outputHeight = codec.getOutputFormat().getInteger("height");

        if (listener != null) {
            listener.onSizeChanged(outputWidth, outputHeight);
        }
    }

    private MediaFormat createFormat() {
        final MediaFormat format = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC,
                1280,
                720);

        // The 1280x720 size and 30 fps are nominal; the decoder reports the stream's real size
        // later through INFO_OUTPUT_FORMAT_CHANGED.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);

        format.setByteBuffer("csd-0", ByteBuffer.wrap(spsData));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(ppsData));

        return format;
    }

    private boolean drainOutput() {
        try {
            final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            int index;
            // Renders each ready output buffer to the surface, waiting up to 50 ms for each. The
            // loop ends at the first negative status code.
            for (index = codec.dequeueOutputBuffer(info, 50_000); index >= 0; index = codec.dequeueOutputBuffer(info, 50_000)) {
                codec.releaseOutputBuffer(index, true);

                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                    // Returning false at end of stream ends the drain thread's loop.
                    return false;
                }
            }

            // Only the status that ended the loop is checked, so a format change is handled when
            // it is that status.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                onFormatChanged();
            }
        } catch (Exception e) {
            Log.d("CodecHolder", "drain: " + e);
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }

            // An exception pauses 50 ms and then ends the drain thread; restart() starts a new
            // one.
            return false;
        }

        return true;
    }

    private void startDrainThread() {
        // Only one drain thread runs at a time. restart() waits for the one from before it to end,
        // so the restarted codec gets a new one.
        if ((drainThread == null) || !drainThread.isAlive()) {
            drainThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!stopped && drainOutput()) ;
                    // Clearing the field when the loop ends means restart() finds no thread to
                    // join, and startDrainThread makes a new one.
                    drainThread = null;
                }
            });

            drainThread.setPriority(AppPrefs.getIntDefault(AppPrefs.PrefKey.EXPT_VIDEO_DRAINER));
            drainThread.start();
        }
    }

    public void restart() throws IOException {
        if (!stopped) {
            // Setting stopped first makes the drain loop and decodeNalu back off while the codec
            // is stopped. The drain thread ends at its next check and is waited for.
            stopped = true;
            Thread oldDrainThread = drainThread;
            if (oldDrainThread != null) {
                try {
                    oldDrainThread.join();
                } catch (InterruptedException ignored) {
                }
            }
            // The codec is stopped only after the drain thread has ended, so no
            // dequeueOutputBuffer call is running on it.
            codec.stop();
            Thread.yield();

            if (reuseOnReset) {
                // reset() returns the same MediaCodec to the uninitialized state so it can be
                // configured again. Otherwise a new decoder replaces the released one.
                codec.reset();
            } else {
                codec.release();
                codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            }

            codec.configure(createFormat(), surface, null, 0);
            codec.start();
            state = state.reset();
            stopped = false;

            startDrainThread();
        }
    }

    /**
     * Types follow H.264 NAL unit numbering: 7 is SPS, 8 is PPS, 5 is an IDR slice and 1 is a
     * non-IDR slice, while -99 marks end of stream. Units that state.accepts rejects are dropped,
     * but while running, state.next sees every type.
     */
    public void decodeNalu(int nalType, ByteBuffer data) throws IOException {
        if (!stopped) {
            if (state.accepts(nalType)) {
                switch (nalType) {
                    case -99:
                        pendingSps = null;
                        queueInput(data, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        break;
                    case 7:
                        // The SPS is only copied here. It is queued later, paired with the next
                        // PPS.
                        pendingSps = new byte[data.remaining()];
                        data.get(pendingSps);

                        if (enforceVclSequence) {
                            state = DecoderStates.DecoderState.AWAITING_PPS;
                        }

                        break;
                    case 8:
                        if (pendingSps != null) {
                            // A config counts as new only when the SPS length changes. For
                            // example, with filterRedundantConfig set, a 10-byte SPS after a
                            // 10-byte SPS is not queued.
                            boolean config = (lastSps.length != pendingSps.length);

                            lastSps = pendingSps;

                            if (config || !filterRedundantConfig) {
                                lastPps = new byte[data.remaining()];
                                data.get(lastPps);
                                // Rewinds after the copy so the same buffer can be queued from its
                                // start.
                                data.rewind();

                                queueInput(ByteBuffer.wrap(lastSps), MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                                queueInput(data, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);

                                // Rewound again so the caller can read the unit from its start.
                                data.rewind();

                                spsData = lastSps;
                                ppsData = lastPps;

                                if (enforceVclSequence) {
                                    state = DecoderStates.DecoderState.AWAITING_KEYFRAME;
                                }
                            }
                        } else {
                            Log.d("CodecHolder", "decode: PPS without preceeding SPS");
                        }

                        pendingSps = null;
                        break;
                    case 5:
                        pendingSps = null;
                        // The key-frame flag makes queueInput wait without a timeout for an input
                        // buffer.
                        queueInput(data, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                        break;
                    case 1:
                        pendingSps = null;
                        // Non-IDR slices wait at most 15 ms and are dropped if no buffer frees up.
                        queueInput(data, 0);
                        break;
                    default:
                        Log.d("CodecHolder", "decode: Unknonw NALU " + nalType);
                        break;
                }
            }

            state = state.next(nalType);
        }
    }

    /**
     * Raising stopped first ends the drain loop and turns later decodeNalu calls into no-ops. An
     * end-of-stream buffer is then queued, and one more drain pass runs before the codec is
     * released.
     */
    public void release() {
        stopped = true;
        try {
            queueInput(DecoderStates.EOS_BUFFER, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            Thread.yield();
            drainOutput();
            codec.release();
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }
}
