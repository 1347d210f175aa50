/*
 * Checks the H.264 decoder's gate state by state. accepts tells whether a NAL unit type passes,
 * and next gives the state it leads to. Slices pass only once a key slice has been seen, an SPS
 * leads to waiting for a PPS, and the end marker or reset goes back to waiting for the first key
 * frame.
 */
package com.aldero.tellofpv.video;

import static com.aldero.tellofpv.video.DecoderStates.DecoderState.AWAITING_FIRST_KEYFRAME;
import static com.aldero.tellofpv.video.DecoderStates.DecoderState.AWAITING_KEYFRAME;
import static com.aldero.tellofpv.video.DecoderStates.DecoderState.AWAITING_PPS;
import static com.aldero.tellofpv.video.DecoderStates.DecoderState.DECODING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Which NAL units (7 SPS, 8 PPS, 5 key slice, 1 slice, -99 end) pass in each state, and where they lead. */
public class DecoderStatesTest {

    @Test
    public void slicesWaitForAKeyFrame() {
        assertFalse(AWAITING_FIRST_KEYFRAME.accepts(1));
        assertTrue(AWAITING_FIRST_KEYFRAME.accepts(7) && AWAITING_FIRST_KEYFRAME.accepts(5));
        // A refused slice leaves the state unchanged instead of moving it on.
        assertEquals(AWAITING_FIRST_KEYFRAME, AWAITING_FIRST_KEYFRAME.next(1));
        assertEquals(DECODING, AWAITING_FIRST_KEYFRAME.next(5));
        assertTrue(DECODING.accepts(1));
        assertEquals(DECODING, DECODING.next(1));
        // The end marker -99 and reset both go back to the first-keyframe wait, so decoding
        // restarts at the next key slice.
        assertEquals(AWAITING_FIRST_KEYFRAME, DECODING.next(-99));
        assertEquals(AWAITING_FIRST_KEYFRAME, DECODING.reset());
    }

    @Test
    public void afterAnSpsOnlyParameterSetsPassUntilThePps() {
        assertFalse(AWAITING_PPS.accepts(5) || AWAITING_PPS.accepts(1));
        assertTrue(AWAITING_PPS.accepts(8) && AWAITING_PPS.accepts(-99));
        // While waiting for the PPS, a key slice is refused and the state stays put. Only the PPS
        // moves it on, and after that ordinary slices still wait for a key slice.
        assertEquals(AWAITING_PPS, AWAITING_PPS.next(5));
        assertEquals(AWAITING_KEYFRAME, AWAITING_PPS.next(8));
        assertFalse(AWAITING_KEYFRAME.accepts(1));
        assertEquals(DECODING, AWAITING_KEYFRAME.next(5));
    }
}
