/*
 * Records the drone's H.264 stream, and optionally microphone audio, into an MP4 file with
 * MediaMuxer, with an optional raw .h264 copy of the units. The constructor opens the file, adds
 * the video track from the given SPS and PPS and, when audio is on, an AAC track. It then starts
 * the muxer, and starts a recorder thread when audio is on. writeNalu is called from the video
 * side and stamps each unit with a time taken from a 30 fps frame counter. The audio thread stamps
 * AAC samples on that same timeline through computeAudioPts and writes them under the object's
 * lock. stop() holds that lock too, so samples never reach a stopped muxer, and its stopped flag
 * ends the audio thread.
 */
package com.aldero.tellofpv.video;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.util.Log;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.TimestampFormats;
import com.aldero.tellofpv.util.ErrorReporter;
import com.aldero.tellofpv.util.HexDump;
import com.aldero.tellofpv.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;

/**
 * Manages a MediaMuxer recording session.
 */
class RecordingSession {
    private byte[] spsBytes = new byte[0];
    private byte[] ppsBytes = new byte[0];
    private MediaMuxer muxer = null;
    /**
     * Track index returned by addTrack, used by every video writeSampleData call.
     */
    private int videoTrack;
    private DecoderStates.DecoderState state = DecoderStates.DecoderState.AWAITING_FIRST_KEYFRAME;
    private File directory;
    private File outputFile;
    private MediaCodec audioEncoder;
    /**
     * Counts slices, starting at 1, and drives both video and audio timestamps.
     */
    private long frameIndex = 1;
    /**
     * Timestamp of the last audio sample written, used to keep the audio track strictly
     * increasing.
     */
    private long lastAudioPts;
    private boolean stopped = false;
    private long syncFrameIndex; // audio is dropped until the video frame index reaches this
    /**
     * System.nanoTime() when a video timestamp was last taken. computeAudioPts uses it to detect a
     * gap in the video.
     */
    private long lastFrameNanos = 0;
    /**
     * Added to the current time in microseconds to place audio on the video timeline. A value of 0
     * means it must be derived again.
     */
    private long audioOffsetUs = 0;
    private int audioTrack;
    private FileOutputStream rawStream;
    private File rawFile;
    private FileChannel rawChannel;
    /**
     * When set, each raw unit is preceded by the bytes HexDump.lengthPrefix returns for its
     * length.
     */
    private boolean writeRawH264 = false;

    /**
     * Describes the passed-through stream for the muxer track: 1280x720 at 30 fps, with the SPS as
     * csd-0 and the PPS as csd-1. No video is encoded here.
     */
    private MediaFormat createVideoFormat(byte[] sps, byte[] pps) {
        final MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                1280, 720);

        format.setInteger(MediaFormat.KEY_BIT_RATE, 4000000);
        format.setInteger(MediaFormat.KEY_MAX_WIDTH, 1280);
        format.setInteger(MediaFormat.KEY_MAX_HEIGHT, 720);

        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_PRIORITY, 1);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1843200);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
        return format;
    }

    /**
     * Moves encoded AAC buffers into the muxer, waiting up to 10 ms per try, and returns once the
     * encoder reports nothing ready. The audio thread calls it before each read.
     */
    private void drainAudioEncoder() {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        while (true) {
            int encoderStatus = audioEncoder.dequeueOutputBuffer(bufferInfo, 10_000);

            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                break;
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // format changes need no handling here
            } else if (encoderStatus < 0) {
                // let's ignore it
            } else {
                ByteBuffer encodedData = audioEncoder.getOutputBuffer(encoderStatus);

                // Config buffers are skipped because the track format set up in the constructor
                // already carries csd-0.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // ignored
                } else {
                    // Limits the buffer to this sample's bytes before it is written.
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);

                    // Audio samples whose timestamps do not increase are dropped, because the
                    // muxer needs monotonic timestamps within a track. The lock keeps stop() from
                    // stopping the muxer between the check and the write.
                    synchronized (this) {
                        if (!stopped && (lastAudioPts < bufferInfo.presentationTimeUs)) {
                            muxer.writeSampleData(audioTrack, encodedData, bufferInfo);
                            lastAudioPts = bufferInfo.presentationTimeUs;
                        }
                    }
                }

                // Every dequeued buffer is returned, whether written or not, so the encoder can
                // reuse it.
                audioEncoder.releaseOutputBuffer(encoderStatus, false);
            }
        }
    }

    /**
     * On its own thread, captures 44.1 kHz mono 16-bit PCM from the microphone, feeds it to the
     * AAC encoder and drains encoded samples into the muxer. This runs until stopped is set or a
     * read fails. The thread stops and releases the encoder when it ends.
     */
    private void startAudioRecording(final int bufferSize) {
        final Runnable recorderTask = new Runnable() {
            @Override
            public void run() {
                AudioRecord audioRecord = null;
                try {
                    audioRecord =
                            new AudioRecord(MediaRecorder.AudioSource.MIC,
                                    44100,
                                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                                    bufferSize);

                    byte buffer[] = new byte[bufferSize];

                    audioRecord.startRecording();

                    while (!stopped) {
                        drainAudioEncoder();

                        int len = audioRecord.read(buffer, 0, bufferSize);

                        // A negative length is an error code from AudioRecord and ends capture.
                        if (len < 0) {
                            break;
                        } else if (len > 0) {
                            long pts = computeAudioPts();

                            // A time of 0 means audio is held back until the video is in sync, so
                            // this chunk is dropped.
                            if (pts != 0) {
                                int inIdx = audioEncoder.dequeueInputBuffer(10_000);
                                // A chunk is dropped when no input buffer frees up within 10 ms.
                                if (inIdx >= 0) {
                                    ByteBuffer inputBuffer = audioEncoder.getInputBuffer(inIdx);

                                    inputBuffer.clear();

                                    inputBuffer.put(buffer, 0, len);
                                    audioEncoder.queueInputBuffer(inIdx, 0, len, pts, 0);
                                }
                            }
                        }

                        Thread.sleep(20);
                    }

                    audioRecord.stop();
                    audioRecord.release();
                    audioEncoder.stop();
                    audioEncoder.release();
                } catch (Exception e) {
                    ErrorReporter.report(e);
                    // release() also stops, so the microphone and the encoder are let go.
                    if (audioRecord != null) {
                        audioRecord.release();
                    }
                    audioEncoder.release();
                }
            }
        };

        Thread t = new Thread(recorderTask);
        t.setPriority(AppPrefs.getIntDefault(AppPrefs.PrefKey.EXPT_AUDIO_RECORDER));
        t.start();
    }

    /**
     * Writes one NAL unit as a video sample. An SPS or PPS is written as codec config only when
     * its length differs from the stored one. One with the same length gets the Integer.MIN_VALUE
     * marker and is not written. Slices advance frameIndex before their timestamp is taken, so the
     * first slice is frame 2.
     */
    private void writeSample(ByteBuffer bb, int nalType) {
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        info.size = bb.remaining();

        switch (nalType) {
            case -99:
                info.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                break;
            case 7:
                if (bb.remaining() != spsBytes.length) {
                    spsBytes = new byte[bb.remaining()];
                    bb.get(spsBytes);
                    info.flags = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
                } else {
                    info.flags = Integer.MIN_VALUE;
                }
                break;
            case 8:
                if (bb.remaining() != ppsBytes.length) {
                    ppsBytes = new byte[bb.remaining()];
                    bb.get(ppsBytes);
                    info.flags = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
                } else {
                    info.flags = Integer.MIN_VALUE;
                }
                break;
            case 5:
                info.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                frameIndex++;
                break;
            case 1:
                frameIndex++;
                break;
        }

        if (info.flags != Integer.MIN_VALUE) {
            // Every written sample, including config and end of stream, gets the current frame's
            // time and refreshes lastFrameNanos.
            info.presentationTimeUs = nextVideoPts();

            try {
                muxer.writeSampleData(videoTrack, bb, info);
            } catch (Exception e) {
                Log.w("MuxerHolder", "muxer failed", e);
                ErrorReporter.report(e);
                // A muxer failure ends the session without writing an end-of-stream sample.
                stop(false);
            }
        }
    }

    /**
     * Returns a time for audio captured now, or 0 to drop it. Audio passes only when frameIndex
     * has reached syncFrameIndex and a video time was taken within the last 43,333 µs, which is
     * 1.3 frames at 30 fps. The first such call pins audioOffsetUs so that the present moment maps
     * to the current video time.
     */
    private long computeAudioPts() {
        if (syncFrameIndex <= frameIndex) {
            if (((System.nanoTime() - lastFrameNanos) / 1000) < 43333L) {
                if (audioOffsetUs == 0) {
                    // sync audio PTS to the video timeline
                    audioOffsetUs = nextVideoPts() - ((System.nanoTime()) / 1_000);
                }

                return audioOffsetUs + System.nanoTime() / 1_000;
            } else {
                //resync and drop audio when a large enough gap is detected
                audioOffsetUs = 0;
                // A gap moves the sync point to the next slice. Example: at frameIndex 10 with the
                // last video 100 ms ago, syncFrameIndex becomes 11 and audio is dropped until
                // slice 11 is written. The offset is then derived again from 42 + 33,333 × 11 =
                // 366,705 µs.
                syncFrameIndex = frameIndex + 1;
            }
        }

        return 0;
    }

    private long nextVideoPts() {
        lastFrameNanos = System.nanoTime();
        // Frame n maps to 42 + 33,333·n µs, a 30 fps timeline. For example, frame 3 is at 100,041
        // µs.
        return 42 + 33_333L * frameIndex;
    }

    /**
     * Runs on the video thread and holds the lock, as do stop() and the audio write. state.accepts
     * filters the units, while state.next sees every type.
     */
    public synchronized void writeNalu(int nalType, ByteBuffer bufferData) {
        if (!stopped) {
            if (state.accepts(nalType)) {
                writeSample(bufferData, nalType);

                if (rawChannel != null) {
                    try {
                        // Rewinds because writeSample may have consumed the buffer, so the raw
                        // copy gets the whole unit.
                        bufferData.rewind();
                        if (writeRawH264) {
                            rawStream.write(HexDump.lengthPrefix(bufferData.remaining()));
                        }

                        // Errors writing the raw file are swallowed so they never stop the MP4
                        // recording.
                        rawChannel.write(bufferData);
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }

            this.state = state.next(nalType);
        }
    }

    /**
     * Takes the PPS before the SPS. Setup failures are reported, not thrown.
     */
    public RecordingSession(byte[] pps, byte[] sps, boolean raw, boolean audio) {
        boolean audioStarted = false;
        try {
            directory = Util.getVideosDir();
            if (!directory.canWrite()) {
                Util.showMessage("No write access to " + directory.getAbsolutePath());
            }

            String timestamp;

            // Without the full version the file name is fixed, so each recording replaces the
            // previous demo file.
            if (!Util.isFullVersion()) {
                timestamp = "TelloFPV demo";
            } else {
                timestamp = TimestampFormats.FILE_TIMESTAMP_FORMAT.format(new Date());
            }

            outputFile = new File(directory, timestamp + ".mp4");
            if (outputFile.exists()) {
                outputFile.delete();
            }

            // Twice the platform's minimum buffer for this format, used both for the capture
            // buffer and as the encoder's maximum input size.
            final int desiredBufferSize = AudioRecord.getMinBufferSize(
                    44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2;

            if (audio) {
                MediaFormat audioFormat = new MediaFormat();
                audioFormat.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
                audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
                audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
                audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
                audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, desiredBufferSize);

                audioEncoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
                audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                audioEncoder.start();
                Thread.yield();
            }

            // MediaMuxer takes tracks only before start(), so both tracks are added first and
            // audio capture begins only after start().
            muxer = new MediaMuxer(outputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            videoTrack = muxer.addTrack(createVideoFormat(sps, pps));

            if (audio) {
                // The encoder's codec-specific data comes only with its first format change, after
                // the muxer has started, so the AudioSpecificConfig of the format above (AAC LC,
                // 44.1 kHz, mono) is given to the track.
                MediaFormat audioTrackFormat = audioEncoder.getOutputFormat();
                audioTrackFormat.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x12, 0x08}));
                audioTrack = muxer.addTrack(audioTrackFormat);
                muxer.start();
                startAudioRecording(desiredBufferSize);
                audioStarted = true;
            } else {
                muxer.start();
            }

            if (raw) {
                rawFile = new File(directory, timestamp + ".h264");
                if (rawFile.exists()) {
                    rawFile.delete();
                }

                // Read once per session; it decides whether raw units get a length prefix.
                writeRawH264 = AppPrefs.getBooleanOrDefault(AppPrefs.PrefKey.EXPB_V_H264_WRITE_LEN);

                // rawChannel is the stream's own channel and shares its position, so prefixes
                // written through rawStream and units written through the channel land in order in
                // one file.
                rawStream = new FileOutputStream(rawFile);
                rawChannel = rawStream.getChannel();
            }

        } catch (Exception e) {
            ErrorReporter.report(e);
            // The audio thread releases the encoder when it ends; an encoder that never got its
            // thread is released here.
            if (audioEncoder != null && !audioStarted) {
                audioEncoder.release();
            }
        }
    }

    /**
     * With flush true, an end-of-stream sample is written before the muxer stops; the
     * muxer-failure path passes false. Setting stopped ends the audio thread and turns writeNalu
     * and the audio write into no-ops.
     */
    public synchronized void stop(boolean flush) {
        if (!stopped) {
            stopped = true;
            try {
                if (flush) {
                    writeSample(DecoderStates.EOS_BUFFER, -99);
                }

                Thread.yield();

                try {
                    // Errors from stop and release are ignored so the file check and the media
                    // scan still run.
                    muxer.stop();
                } catch (Exception ignored) {
                }

                try {
                    muxer.release();
                } catch (Exception ignored) {
                }

                // A missing file in a writable directory is reported as a failure. Otherwise the
                // saved path is shown.
                if (directory.canWrite() && !outputFile.exists()) {
                    Util.showMessage("Failed to write video file " + outputFile.getAbsolutePath());
                } else {
                    Util.showMessage("Video saved to " + outputFile.getAbsolutePath());
                }

                // Scanning registers the file with the media store so other apps can find it.
                MediaScannerConnection.scanFile(TelloApp.getInstance().getApplicationContext(),
                        new String[]{outputFile.getAbsolutePath()},
                        null, null);

                outputFile = null;
                directory = null;

                if (rawChannel != null) {
                    rawChannel.close();
                    MediaScannerConnection.scanFile(TelloApp.getInstance().getApplicationContext(),
                            new String[]{rawFile.getAbsolutePath()},
                            null, null);
                }
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        }
    }
}
