package com.aldero.tellofpv;

import android.os.Bundle;
import android.view.View;

import com.aldero.tellofpv.autopilot.VrConfigAction;
import com.aldero.tellofpv.control.PacketListener;
import com.aldero.tellofpv.video.VideoDecoderView;
import com.aldero.tellofpv.views.EyeView;
import com.aldero.vgps.R;

import java.nio.ByteBuffer;

/**
 * The VR view: the drone's video and HUD in two eyes side by side. A tap opens the VR setup
 * (VrConfigAction) in both eyes; back returns to the main screen.
 */
public class VrActivity extends BaseActivity {
    private EyeView leftEye;
    private EyeView rightEye;
    private VideoDecoderView leftVideo;
    private VideoDecoderView rightVideo;
    private DualEyePresenter presenter;

    /**
     * Hands every video unit from the drone link to both eyes' decoders; registered while the
     * activity is in the foreground.
     */
    private final PacketListener videoFrameListener = new PacketListener() {
        @Override
        public void onStall() {
        }

        @Override
        public void onVideoData(int type, ByteBuffer nalu) {
            // each decoder rewinds the unit after reading it
            leftVideo.decodeNalu(type, nalu);
            rightVideo.decodeNalu(type, nalu);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vr);
        leftEye = findViewById(R.id.eyeLeft);
        rightEye = findViewById(R.id.eyeRight);
        leftVideo = leftEye.findViewById(R.id.eyeVideo);
        rightVideo = rightEye.findViewById(R.id.eyeVideo);
        presenter = new DualEyePresenter(leftEye, rightEye);

        findViewById(R.id.vrRoot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only one autopilot runs at a time: a tap while one is installed leaves it in
                // place, so the setup is never replaced mid-run.
                if (!getApp().getInputMuxer().hasAutopilot()) {
                    getApp().getInputMuxer().setAutopilot(new VrConfigAction(leftEye, rightEye));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        leftEye.refresh();
        rightEye.refresh();
        // The listener is only registered from onResume to onPause, so neither eye decodes while
        // the activity is in the background.
        getApp().getDroneController().addPacketListener(videoFrameListener);
        presenter.attach();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getApp().getDroneController().removePacketListener(videoFrameListener);
        presenter.detach();
    }
}
