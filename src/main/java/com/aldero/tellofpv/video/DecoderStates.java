package com.aldero.tellofpv.video;

import java.nio.ByteBuffer;

/**
 * Where an H.264 stream stands for a consumer (decoder or muxer), and which NAL units it may take
 * there. Types: 7 SPS, 8 PPS, 5 key frame slice, 1 other slice, -99 end of stream.
 */
class DecoderStates {

    /**
     * Empty buffer queued with the end-of-stream flag.
     */
    static final ByteBuffer EOS_BUFFER = ByteBuffer.allocate(0);

    enum DecoderState {
        /**
         * Nothing decodable yet: parameter sets and key frames pass, other slices are held back.
         */
        AWAITING_FIRST_KEYFRAME,
        /**
         * An SPS came and its PPS is still missing: only parameter sets pass.
         */
        AWAITING_PPS,
        /**
         * New parameter sets are in: slices wait for the key frame that uses them.
         */
        AWAITING_KEYFRAME,
        /**
         * A key frame went through: every unit passes.
         */
        DECODING;

        /**
         * The default case covers both key-frame waits, where everything except a plain slice (1)
         * passes.
         */
        boolean accepts(int nalType) {
            switch (this) {
                case AWAITING_PPS:
                    return nalType == 7 || nalType == 8 || nalType == -99;
                case DECODING:
                    return true;
                default:
                    return nalType != 1;
            }
        }

        /**
         * End of stream (-99) sends a decoding consumer back to waiting for a first key frame. In
         * the key-frame waits, only a key frame (5) moves on to DECODING.
         */
        DecoderState next(int nalType) {
            switch (this) {
                case AWAITING_PPS:
                    return nalType == 8 ? AWAITING_KEYFRAME : this;
                case DECODING:
                    return nalType == -99 ? AWAITING_FIRST_KEYFRAME : this;
                default:
                    return nalType == 5 ? DECODING : this;
            }
        }

        /**
         * Whatever the current state, decoding starts over at the first key frame.
         */
        DecoderState reset() {
            return AWAITING_FIRST_KEYFRAME;
        }
    }
}
