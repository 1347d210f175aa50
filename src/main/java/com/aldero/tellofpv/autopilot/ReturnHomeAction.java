/*
 * Flies the drone back to the home position. initialize aims at home, reads the return preferences
 * and fixes the return altitude, and tryStart turns and reaches that altitude. runStep then keeps
 * heading and height and sets pitch from a distance-based speed profile until within 0.2, where it
 * zeroes the sticks and marks arrival. Once arrived, isReady posts the land action when landing is
 * enabled and its height check passes. Any off-centre stick stops it.
 */
package com.aldero.tellofpv.autopilot;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.control.PositionTracker;
import com.aldero.tellofpv.control.StickState;
import com.aldero.tellofpv.control.TelloAction;
import com.aldero.tellofpv.util.Util;
import com.aldero.vgps.R;

/** Autopilot to return the drone to the reference location. * */
public class ReturnHomeAction extends PoiAutopilot {
  float lastSpeed;
  double returnAltitude;
  private float speed;

  // Scales the current speed towards the requested one; starts slower when close to the target.
  private void smoothSpeed(float req, double distance) {
    if (req == 0) {
      speed = 0;
    } else if (lastSpeed > req) {
      // Slowing scales speed by the same ratio as the request: last request 2, new request 1 and
      // speed 1.8 give 0.9.
      speed *= (req / lastSpeed);
    } else if (lastSpeed < req) {
      if (lastSpeed != 0 && speed != 0) {
        // Speeding up moves halfway toward the new ratio: last request 1, new request 2 and speed
        // 0.8 give 0.8 × 1.5 = 1.2.
        speed *= ((req / lastSpeed) + 1) / 2;
      } else {
        // With nothing to scale from, the start speed comes from distance alone, for example 0.4
        // at 7 units out.
        speed =
            distance > 10
                ? 0.5f
                : distance > 5 ? 0.4f : distance > 2 ? 0.3f : distance > 1 ? 0.2f : 0.1f;
      }
    }
    lastSpeed = req;
  }

  private void applySpeed(final StickState output, final double distance) {
    // Requested speed by distance: over 15 the preference maximum, over 5 at most 2, then 1, 0.6
    // and 0.3; within 0.2 the last request is kept. With maxSpeed 5 and distance 8 the request is
    // 2.
    float req = distance > 15 ? maxSpeed : (distance > 5) ? Math.min(2.0f, maxSpeed) : (distance > 2 ? 1 : (distance > 1 ? 0.6f : (distance > 0.2 ? 0.3f : lastSpeed)));
    smoothSpeed(req, distance);
    // lastSpeed now holds this request, so the measured speed is compared to it and the output is
    // nudged up 0.003 or down 0.002 per step.
    if (getCurrentSpeed() < lastSpeed) speed += 0.003f;
    else if (getCurrentSpeed() > lastSpeed) speed -= 0.002f;
    output.setPitch(speed);
  }

  private int maxSpeed;
  private boolean speedMode;
  private boolean landAfterArrival;
  private boolean arrived;
  private int minAltitude;

  @Override
  public AutopilotParam[] getParams() {
    return null;
  }

  @Override
  public void handleInput(final StickState state) {
    if (!state.isCentered()) stop(R.string.ap_user_input);
    stick().setHeld(state.isActive() || speedMode);
  }

  @Override
  public String getDescription() {
    return Util.formatResource(
        R.string.ap_state_rth, new Object[] {Util.formatDistance(getDistance())});
  }

  @Override
  public int getNameResId() {
    return R.string.ap_name_rth;
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName() + " " + getName();
  }

  @Override
  void showResult() {
    stop(R.string.ap_deact_arrival);
  }

  @Override
  public boolean isReady() {
    // Climbs or descends to 1.5 m before reporting ready. Landing is only posted once home is
    // reached and then that height, not when the readiness is asked on the way.
    boolean ready = PositionTracker.DRONE.getAltitude() <= 1.5 || reachAltitude(1.5);
    if (ready && landAfterArrival && arrived) {
      Util.postBackgroundDelayed(
          new Runnable() {
            @Override
            public void run() {
              state().performAction(TelloAction.TAKEOFF_LAND);
            }
          },
          500L);
    }
    return ready;
  }

  @Override
  protected boolean runStep() {
    final StickState output = stick();
    if (getDistance() > 0.2f) {
      rotateTo(getHeading());
      reachAltitude(returnAltitude);
      applySpeed(output, getDistance());
      return false;
    }
    output.setPitch(0);
    output.setYaw(0);
    output.setThrottle(0);
    arrived = true;
    return true;
  }

  @Override
  protected boolean tryStart() {
    // The non-short-circuit & makes both rotateTo and reachAltitude run on every call, even when
    // the first is not yet done.
    return rotateTo(this.getHeading()) & reachAltitude(returnAltitude);
  }

  @Override
  protected boolean initialize() {
    setTarget(state().getHomePosition());
    minAltitude = Math.min(AppPrefs.getRthMinAltitude(), AppPrefs.getAltLimit());
    maxSpeed = AppPrefs.getRthMaxSpeed();
    speedMode = AppPrefs.isRthSpeedmode();
    landAfterArrival = AppPrefs.isRthLand();
    stick().setHeld(stick().isActive() || speedMode);
    if (minAltitude > 0) {
      // Never below the current height: with a minimum of 10 the drone returns at 10 from 4, but
      // stays at 12 from 12.
      returnAltitude = Math.max(minAltitude, PositionTracker.DRONE.getAltitude());
    } else {
      returnAltitude = PositionTracker.DRONE.getAltitude();
    }
    if (getDistance() < 0.2f) {
      showResult();
      return false;
    }
    return true;
  }
}
