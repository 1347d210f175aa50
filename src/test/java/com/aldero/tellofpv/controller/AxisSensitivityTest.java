/*
 * Checks AxisSensitivity.applyCurve with worked values. Inputs inside the dead zone give 0, the
 * rest is rescaled and shaped by an exponential expo curve, and sign and full deflection are kept.
 * Speed mode has its own expo, limit and rate, and inversion flips both modes.
 */
package com.aldero.tellofpv.controller;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AxisSensitivityTest {

    @Test
    public void deadZoneThenExpoCurveKeepsSignAndFullDeflection() {
        AxisSensitivity axis = new AxisSensitivity(AxisSensitivity.Axis.PITCH, 0);
        // 10 % dead zone, expo 50 (k = 1.5): 0.55 -> 0.5 -> 0.5 * e^0.75 / e^1.5
        assertEquals(0, axis.applyCurve(0.09f, false), 0);
        assertEquals(0, axis.applyCurve(-0.09f, false), 0);
        assertEquals(0.5 * Math.exp(-0.75), axis.applyCurve(0.55f, false), 1e-4);
        assertEquals(-0.5 * Math.exp(-0.75), axis.applyCurve(-0.55f, false), 1e-4);
        assertEquals(1, axis.applyCurve(1f, false), 1e-6);
        assertEquals(-1, axis.applyCurve(-1f, false), 1e-6);
    }

    @Test
    public void speedModeUsesItsOwnCurveRateAndInversionAppliesToBoth() {
        AxisSensitivity axis = AxisSensitivity.createRollDefault();
        axis.setExpo(true, 0);
        axis.setLimit(true, 0);
        axis.setRate(true, 50);
        // With expo and limit at 0 the speed curve is linear, so rate 50 halves 0.8 to 0.4.
        assertEquals(0.4f, axis.applyCurve(0.8f, true), 1e-6);
        // the normal curve of the roll default: 20 % dead zone, expo 35
        assertEquals(0, axis.applyCurve(0.19f, false), 0);
        // (0.8 - 0.2) / 0.8 = 0.75 after the dead zone; expo 35 gives k = 1.05, so the result is
        // 0.75 * e^(1.05 * 0.75) / e^1.05.
        assertEquals(0.75 * Math.exp(1.05 * 0.75) / Math.exp(1.05), axis.applyCurve(0.8f, false), 1e-4);
        axis.setInverted(true);
        assertEquals(-0.4f, axis.applyCurve(0.8f, true), 1e-6);
        // Inversion keeps full deflection at exactly minus one in normal mode too.
        assertEquals(-1, axis.applyCurve(1f, false), 1e-6);
    }
}
