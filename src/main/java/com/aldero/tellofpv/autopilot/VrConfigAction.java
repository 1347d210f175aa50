/*
 * Edits the VR display settings as five parameters loaded from AppPrefs in the constructor. Every
 * increase or decrease clamps the chosen slot and writes the new value both to the parameter and
 * straight back to AppPrefs. It then refreshes both eye views so the change shows at once. The
 * action moves nothing: stick input is ignored and tryStart, runStep and initialize all return
 * true. Unlike the POI actions, the parameters belong to the instance, so each new action reloads
 * them from the preferences.
 */
package com.aldero.tellofpv.autopilot;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.control.StickState;
import com.aldero.tellofpv.util.Util;
import com.aldero.tellofpv.views.EyeView;
import com.aldero.vgps.R;

/** Autopilot Action to configure Video VR display. * */
public class VrConfigAction extends Autopilot {
  /**
   * Slots, in order: 0 center X, 1 center Y, 2 video width, 3 photo width, 4 HUD 3D selection. The
   * indexes used by increaseParam and decreaseParam follow this order.
   */
  private AutopilotParam items[] = new AutopilotParam[5];
  /**
   * Both eyes are refreshed after every parameter change, so neither may be null.
   */
  private EyeView leftEye;
  private EyeView rightEye;

  public VrConfigAction(EyeView leftEye, EyeView rightEye) {
    this.leftEye = leftEye;
    this.rightEye = rightEye;
    items[0] = new AutopilotParam(Util.getString(R.string.vr_config_center_x));
    // Slots 0 to 3 hold numbers; slot 4 holds a selection and goes through setSelection.
    items[0].setNumber(AppPrefs.getVrCenterX());

    items[1] = new AutopilotParam(Util.getString(R.string.vr_config_center_y));
    items[1].setNumber(AppPrefs.getVrCenterY());

    items[2] = new AutopilotParam(Util.getString(R.string.vr_config_video));
    items[2].setNumber(AppPrefs.getVrWidthVideo());

    items[3] = new AutopilotParam(Util.getString(R.string.vr_config_photo));
    items[3].setNumber(AppPrefs.getVrWidthPhoto());

    items[4] = new AutopilotParam(Util.getString(R.string.vr_config_hud));
    items[4].setSelection(AppPrefs.getVrHud3d());
  }

  /** Applies the changed preferences to the VR activity's eyes. */
  private void refreshEyes() {
    leftEye.refresh();
    rightEye.refresh();
  }

  @Override
  public AutopilotParam[] getParams() {
    return items;
  }

  @Override
  public void handleInput(final StickState state) {}

  @Override
  public void increaseParam(final int what) {
    // Any other index changes nothing but still refreshes the eyes.
    switch (what) {
      case 0:
      case 1:
        {
          int cmd = items[what].getValue();
          // Centre offsets are capped at 30: 29 becomes 30, and 30 or a larger stored value
          // becomes 30.
          cmd = (cmd < 30) ? cmd + 1 : 30;
          // Parameter and preference are written together so the shown value and the saved one
          // stay the same.
          items[what].setNumber(cmd);
          if (what == 0) {
            AppPrefs.setVrCenterX(cmd);
          } else {
            AppPrefs.setVrCenterY(cmd);
          }
        }
        break;
      case 2:
        {
          int cmd = items[2].getValue();
          // Widths are limited to 50..100. The decreaseParam path clamps the lower end.
          cmd = (cmd < 100) ? cmd + 1 : 100;
          items[2].setNumber(cmd);
          AppPrefs.setVrWidthVideo(cmd);
        }
        break;
      case 3:
        {
          int cmd = items[3].getValue();
          cmd = (cmd < 100) ? cmd + 1 : 100;
          items[3].setNumber(cmd);
          AppPrefs.setVrWidthPhoto(cmd);
        }
        break;
      case 4:
        {
          int cmd = items[4].getValue();
          // The HUD selection runs from 0 to 4.
          cmd = (cmd < 4) ? cmd + 1 : 4;
          items[4].setSelection(cmd);
          AppPrefs.setVrHud3d(cmd);
        }
        break;
    }
    refreshEyes();
  }

  @Override
  public void decreaseParam(final int what) {
    switch (what) {
      case 0:
      case 1:
        {
          int cmd = items[what].getValue();
          // The lower bound is -30, so the centre offsets span -30 to 30.
          cmd = (cmd > -30) ? cmd - 1 : -30;
          items[what].setNumber(cmd);
          if (what == 0) {
            AppPrefs.setVrCenterX(cmd);
          } else {
            AppPrefs.setVrCenterY(cmd);
          }
        }
        break;
      case 2:
        {
          int cmd = items[2].getValue();
          // A stored width below 50 snaps straight to 50 on the first decrease.
          cmd = (cmd > 50) ? cmd - 1 : 50;
          items[2].setNumber(cmd);
          AppPrefs.setVrWidthVideo(cmd);
        }
        break;
      case 3:
        {
          int cmd = items[3].getValue();
          cmd = (cmd > 50) ? cmd - 1 : 50;
          items[3].setNumber(cmd);
          AppPrefs.setVrWidthPhoto(cmd);
        }
        break;
      case 4:
        {
          int cmd = items[4].getValue();
          cmd = (cmd > 0) ? cmd - 1 : 0;
          items[4].setSelection(cmd);
          AppPrefs.setVrHud3d(cmd);
        }
        break;
    }
    refreshEyes();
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
    return R.string.ap_name_config_vr;
  }

  @Override
  public String getName() {
    return "VrConfig ";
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
    return true;
  }

  @Override
  protected boolean initialize() {
    return true;
  }
}
