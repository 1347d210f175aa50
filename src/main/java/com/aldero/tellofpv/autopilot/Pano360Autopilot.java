package com.aldero.tellofpv.autopilot;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.control.DroneController;
import com.aldero.tellofpv.control.StickState;
import com.aldero.tellofpv.util.Util;
import com.aldero.vgps.R;

public class Pano360Autopilot extends Autopilot {

    /**
     * Overwritten by the constructor; 7 is only the value before the preference is read.
     */
    private int photoCount = 7;           // Number of photos to take (from preferences)
    private double startHeading;          // Initial drone heading for full rotation
    private double targetAngle = 0.0;     // Target heading for current shot
    /**
     * With 8 photos each step is 45 degrees.
     */
    private double stepAngle;             // Angle between shots (360° / photoCount)
    private Mode mode = Mode.TAKE_PHOTO;  // Current state machine mode
    /**
     * One-indexed, so shot n points at startHeading + (n - 1) * stepAngle.
     */
    private int currentShot = 1;          // Current photo number (1-indexed)
    private boolean succeeded = false;    // Whether panorama completed successfully
    private int photoRetries = 0;         // Number of retry attempts for failed photo

    /**
     * Autopilot modes for panorama sequence.
     */
    private enum Mode {
        WAIT_FOR_PHOTO,  // Waiting for photo to complete
        ROTATE,          // Rotating to next shot position
        TAKE_PHOTO,      // Ready to take photo
        FINISHED         // Panorama complete
    }

    /**
     * Camera listener responds to photo completion and controls panorama sequence.
     * Automatically advances through shots and handles failures.
     */
    private DroneController.ContinuousListener photoListener = new DroneController.ContinuousListener() {
        @Override
        public void onProgress(int percent) {
            // No progress reporting needed for panorama
        }

        @Override
        public void onEnd() {
            // Photo successful - advance to next shot or finish
            photoRetries = 0;
            if (currentShot < photoCount) {
                currentShot++;
                // Calculate target heading for next shot
                targetAngle = startHeading + (currentShot - 1) * stepAngle;
                // Normalize to 0-360 range
                if (targetAngle > 360) {
                    targetAngle -= 360;
                }
                mode = Mode.ROTATE;
            } else {
                // Last shot complete
                succeeded = true;
                mode = Mode.FINISHED;
            }
        }

        @Override
        public void onRepeat() {
            // Photo failed - retry up to four times
            if (photoRetries <= 3) {
                photoRetries++;
                mode = Mode.TAKE_PHOTO;
            } else {
                // Give up on this shot, finish panorama
                succeeded = false;
                mode = Mode.FINISHED;
            }
        }
    };

    public Pano360Autopilot() {
        // Get photo count from user preferences
        photoCount = AppPrefs.getPhotosPano360();
        // Calculate angle between shots for full 360° rotation
        stepAngle = 360F / photoCount;
    }

    @Override
    public boolean stop(int reason) {
        // Clean up camera listener
        TelloApp.getInstance().getDroneController().removeContinuousCallback(photoListener);
        // Clearing the tag keeps later photos from being labelled as panorama shots.
        TelloApp.getInstance().getDroneController().setPhotoTag(null);
        return super.stop(reason);
    }

    @Override
    public AutopilotParam[] getParams() {
        // No options - uses preference for photo count
        return null;
    }

    @Override
    public void handleInput(StickState stick) {
        // Any stick input interrupts panorama
        if (stick.hasYawInput() || stick.hasPitchInput() || stick.hasThrottleInput() || stick.hasRollInput()) {
            stop(R.string.ap_user_input);
        }
        stick().setHeld(stick.isActive());
    }

    @Override
    public String getDescription() {
        return Util.formatResource(R.string.ap_pano_360, currentShot, photoCount);
    }

    @Override
    public String getStatusText() {
        return currentShot + "/" + photoCount;
    }

    @Override
    public int getNameResId() {
        return R.string.ap_name_pano360;
    }

    @Override
    protected boolean isInterruptible() {
        return false;
    }

    @Override
    void showResult() {
        // Ending goes through stop() so the listener cleanup runs for both outcomes.
        stop(succeeded ? R.string.ap_deact_success_pano : R.string.ap_deact_failedphoto);
    }

    @Override
    public boolean isReady() {
        // Verify drone at starting heading before beginning panorama
        return rotateTo(startHeading);
    }

    @Override
    protected boolean tryStart() {
        return true;
    }

    @Override
    protected boolean initialize() {
        // The first heading read here fixes the reference for every shot angle.
        startHeading = currentHeading();
        TelloApp.getInstance().getDroneController().addContinuousCallback(photoListener);
        TelloApp.getInstance().getDroneController().setPhotoTag("Pano 360");
        return true;
    }

    @Override
    protected boolean runStep() {
        switch (mode) {
            case TAKE_PHOTO:
                // The mode changes right after the request, so one call makes only one photo; the
                // listener then decides the next mode.
                TelloApp.getInstance().getDroneController().takePhoto(true);
                mode = Mode.WAIT_FOR_PHOTO;
                break;
            case WAIT_FOR_PHOTO:
                break;
            case ROTATE:
                // Yaw is expected to come from the base class while rotating; it is zeroed here
                // only once the target heading is reached.
                if(rotateTo(targetAngle)) {
                    stick().setYaw(0F);
                    mode = Mode.TAKE_PHOTO;
                }
                break;
            case FINISHED:
                return true;
        }
        return false;
    }
}
