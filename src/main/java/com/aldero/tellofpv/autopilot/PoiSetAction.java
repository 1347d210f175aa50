/*
 * Places a new POI at the distance parameter's offset from the drone along its current yaw, all
 * inside tryStart; runStep then reports completion at once and stick input is ignored. The
 * distance parameter is static, so a value chosen once is kept for later instances.
 */
package com.aldero.tellofpv.autopilot;

import com.aldero.tellofpv.control.StickState;
import com.aldero.tellofpv.util.Util;
import com.aldero.vgps.R;

/** Autopilot Action that sets the POI. * */
public class PoiSetAction extends Autopilot {
  private static AutopilotParam items[] = new AutopilotParam[1];

  static {
    items[0] = new AutopilotParam(Util.getString(R.string.ap_distance));
    items[0].setValue(5);
  }

  @Override
  public AutopilotParam[] getParams() {
    return items;
  }

  @Override
  public void handleInput(final StickState state) {}

  @Override
  public void increaseParam(final int what) {
    if (0 == what) {
      int cmd = items[0].getValue();
      // Same stepping as the lock action: 1 below 20 and 5 from 20 up, so 20 becomes 25.
      cmd += (cmd < 20) ? 1 : 5;
      items[0].setValue(cmd);
    }
  }

  @Override
  public void decreaseParam(final int what) {
    if (0 == what) {
      int cmd = items[0].getValue();
      cmd -= (cmd <= 20) ? 1 : 5;
      // Never drops below 1: from 1 the step gives 0, which is raised back to 1.
      items[0].setValue(cmd < 1 ? 1 : cmd);
    }
  }

  @Override
  public String getDescription() {
    return "";
  }

  @Override
  public boolean isVisible() {
    return true;
  }

  @Override
  public int getNameResId() {
    return R.string.ap_name_poi_set;
  }

  @Override
  public String getName() {
    return "SetPoi-AP";
  }

  @Override
  public boolean hasDelay() {
    return false;
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName() + " " + getName();
  }

  @Override
  void showResult() {
    stop(0);
  }

  @Override
  public boolean isReady() {
    return true;
  }

  @Override
  protected boolean runStep() {
    return true;
  }

  @Override
  protected boolean tryStart() {
    final int cmd = items[0].getValue();
    // The parameter is read at start time, so the value set just before starting is the one used.
    state()
        .setPoi(state().getDronePosition().offsetBy("POI", cmd, state().getYaw(), 0.0));
    return true;
  }

  @Override
  protected boolean initialize() {
    return true;
  }
}
