/*
 * Keeps the drone facing the locked point of interest and matched in altitude, while the pilot's
 * pitch and roll pass straight through; any yaw input stops it. The target and the single
 * parameter are static, so they outlast each instance. onPrepare stores the target it finds, and
 * the next constructor sets the parameter to 0 when a POI exists whose isAt check against that
 * stored target fails. runStep returns false on every step, so the action only ends through stop.
 */
package com.aldero.tellofpv.autopilot;

import com.aldero.tellofpv.control.PositionTracker;
import com.aldero.tellofpv.control.StickState;
import com.aldero.tellofpv.util.Util;
import com.aldero.vgps.R;

/** Autopilot that locks on the current POI. */
public class PoiLockAction extends PoiAutopilot {
  /**
   * Last target recorded by onPrepare; null until the first prepare.
   */
  private static PositionTracker lockedTarget;
  protected static AutopilotParam items[] = new AutopilotParam[1];

  static {
    items[0] = new AutopilotParam(Util.getString(R.string.ap_poi_lock_what));
    items[0].setValue(-1);
  }

  public PoiLockAction() {
    if (state().getPoi() != null && !state().getPoi().isAt(lockedTarget)) {
      items[0].setValue(0);
    }
    refreshOptions();
  }

  @Override
  public AutopilotParam[] getParams() {
    return items;
  }

  @Override
  public void handleInput(final StickState state) {
    if (state.hasYawInput()) stop(R.string.ap_user_input);
    stick().setPitch(state.getPitch());
    stick().setRoll(state.getRoll());
    stick().setHeld(state.isActive());

    applyInput(state);
  }

  @Override
  public boolean isContinuous() {
    return true;
  }

  @Override
  public void increaseParam(final int what) {
    if (0 == what) {
      int cmd = items[0].getValue();
      // Steps by 1 below 20 and by 5 from 20 up, so 19 goes to 20 and 20 goes to 25.
      cmd += (cmd < 20) ? 1 : 5;
      items[0].setValue(cmd);
      refreshOptions();
    }
  }

  @Override
  public void decreaseParam(final int what) {
    if (0 == what) {
      int cmd = items[0].getValue();
      // The floor is -1, or -2 while Util.isExiting() and a position reference both hold. From 0
      // one step reaches -1, and with the -1 floor a further step is refused.
      if (cmd > ((Util.isExiting() && PositionTracker.hasReference()) ? -2 : -1)) {
        // Uses <= 20 where increaseParam uses < 20, so 25 steps down to 20 and 20 steps down to 19,
        // mirroring the increaseParam path.
        cmd -= (cmd <= 20) ? 1 : 5;
        items[0].setValue(cmd);
        refreshOptions();
      }
    }
  }

  @Override
  public String getDescription() {
    return Util.formatResource(
        R.string.ap_lock_poi, new Object[] {Util.formatDistance(getDistance())});
  }

  @Override
  public int getNameResId() {
    return R.string.ap_name_poi_lock;
  }

  @Override
  public boolean hasDelay() {
    return false;
  }

  @Override
  public boolean isVisible() {
    return true;
  }

  @Override
  protected boolean onPrepare() {
    boolean refIsFound = super.onPrepare();
    lockedTarget = getTarget();
    return refIsFound;
  }

  @Override
  public boolean isReady() {
    return true;
  }

  @Override
  protected boolean runStep() {
    faceTarget();
    syncAltitude();
    return false;
  }

  @Override
  protected boolean tryStart() {
    return rotateTo(getHeading());
  }

  @Override
  protected boolean initialize() {
    return true;
  }
}
