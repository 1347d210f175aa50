/*
 * Shows the drone's H.264 video in a SurfaceView. NAL units arrive through decodeNalu and go to a
 * CodecHolder, which is created only once the surface exists and an SPS followed by a PPS has been
 * seen. Surface callbacks release the holder when the surface is created or destroyed, and may
 * restart it when the surface changes. The holder reports the decoded size through onSizeChanged,
 * which posts updateLayout to the UI thread so the view is centered and fitted to the video's
 * aspect ratio inside a base box. onSizeChanged also passes the size on to an outer listener.
 */
package com.aldero.tellofpv.video;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.TelloApp;

import java.nio.ByteBuffer;

/**
 * A SurfaceView that handles H.264 decoding using a {@link CodecHolder}.
 */
public class VideoDecoderView extends SurfaceView
        implements SurfaceHolder.Callback, CodecHolder.FrameSizeListener {
    /**
     * Last decoded size, set by onSizeChanged and used for the aspect ratio in updateLayout.
     */
    private int videoWidth = 1080;
    private int videoHeight = 720;

    /**
     * Base box and scale percentages come from setBaseSize; scaledWidth and scaledHeight hold the
     * box after scaling.
     */
    private int baseWidth = 100;
    private int baseHeight = 100;
    private float videoScale = 100f;
    private float photoScale = 100f;
    private int scaledWidth = 100;
    private int scaledHeight = 100;
    private int usedHeight;
    private int usedWidth;
    private boolean isWidescreen = true;
    private boolean allowStretch = true;
    private boolean resetOnSurfaceChange = false;

    private byte[] sps = null;
    private byte[] pps = null;
    private boolean surfaceReady = false;
    private CodecHolder codecHolder;
    private CodecHolder.FrameSizeListener listener;

    public VideoDecoderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getHolder().addCallback(this);
        resetOnSurfaceChange = AppPrefs.getBooleanOrDefault(AppPrefs.PrefKey.EXPB_V_CODEC_RESET_ON_SURFACE_CHANGE);
    }

    public void updateLayout() {
        // Widescreen video scales both dimensions by videoScale, other video by photoScale, so
        // the box keeps the base aspect ratio. Example: base 1000x800 at 50 gives 500x400.
        scaledWidth = isWidescreen ?
                (int) ((float) baseWidth * videoScale / 100) :
                (int) ((float) baseWidth * photoScale / 100);
        scaledHeight = isWidescreen ?
                (int) ((float) baseHeight * videoScale / 100) :
                (int) ((float) baseHeight * photoScale / 100);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();

        if (!allowStretch || !AppPrefs.isStretchVideo()) {
            float ar = (float) videoWidth / videoHeight;

            // Fits the video inside the box: a video wider than the box fills the width, otherwise
            // it fills the height. Example: 1280x720 (1.78) in a 1000x800 box (1.25) gives
            // 1000x562.
            if (ar > ((float) scaledWidth / scaledHeight)) {
                usedWidth = scaledWidth;
                usedHeight = (int) ((float) scaledWidth / ar);
            } else {
                usedWidth = (int) ((float) scaledHeight * ar);
                usedHeight = scaledHeight;
            }
        } else {
            usedWidth = scaledWidth;
            usedHeight = scaledHeight;
        }

        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);

        lp.width = usedWidth;
        lp.height = usedHeight;

        setLayoutParams(lp);
    }

    @Override
    public void onSizeChanged(int w, int h) {
        videoHeight = h;
        videoWidth = w;

        // This is an exact float comparison, so only sizes whose ratio is exactly 16:9, such as
        // 1280x720, count as widescreen.
        isWidescreen = (float) w / h == (16f / 9f);

        // Called from the holder's drain thread, so the layout change is posted to the UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    updateLayout();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        if (listener != null) {
            listener.onSizeChanged(w, h);
        }
    }

    public void setBaseSize(int width, int height, int videoScale, int photoScale) {
        this.baseHeight = height;
        this.baseWidth = width;
        this.videoScale = videoScale;
        this.photoScale = photoScale;

        updateLayout();
    }

    public void decodeNalu(int nalType, ByteBuffer buffer) {
        if (codecHolder != null) {
            try {
                codecHolder.decodeNalu(nalType, buffer);
                // Rewound so later readers of the same buffer start at its beginning.
                buffer.rewind();
            } catch (Exception e) {
                try {
                    codecHolder.release();
                } catch (Exception ignored) {
                }

                // Dropping the holder sends later units to the else branch, which builds a new
                // holder after a fresh SPS and PPS.
                codecHolder = null;

                Log.e("VideoDecoderView", "decode: re-creating codecholder", e);
            }
        } else {
            // Each unit that arrives while there is no decoder sends a key-frame request through
            // the drone link.
            TelloApp.getInstance().getDroneController().getDroneLink().onKeyFrameRequest();

            switch (nalType) {
                case 7:
                    sps = new byte[buffer.remaining()];
                    buffer.get(sps);
                    buffer.rewind();
                    // A new SPS drops any earlier PPS, so the holder is built only from a PPS that
                    // follows it.
                    pps = null;
                    break;
                case 8:
                    pps = new byte[buffer.remaining()];
                    buffer.get(pps);
                    buffer.rewind();

                    if (surfaceReady && sps != null && pps != null) {
                        codecHolder = new CodecHolder(getHolder().getSurface(), this, sps, pps);
                    }

                    break;
            }
        }
    }

    public int getUsedHeight() {
        return usedHeight;
    }

    public int getUsedWidth() {
        return usedWidth;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void setAllowStretch(boolean allowStretch) {
        this.allowStretch = allowStretch;
    }

    public void setListener(CodecHolder.FrameSizeListener listener) {
        this.listener = listener;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Restarting on a surface change depends on a preference. If the restart fails, the holder
        // is dropped and later rebuilt from the next SPS and PPS.
        if (codecHolder != null && resetOnSurfaceChange) {
            try {
                codecHolder.restart();
            } catch (Exception e) {
                try {
                    codecHolder.release();
                } catch (Exception ignored) {
                }

                codecHolder = null;
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (codecHolder != null) {
            codecHolder.release();
            codecHolder = null;
        }

        surfaceReady = true;
        // Clearing sps makes the next holder wait for a fresh SPS and PPS.
        sps = null;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Cleared first so decodeNalu builds no new holder for the destroyed surface.
        surfaceReady = false;

        if (codecHolder != null) {
            codecHolder.release();
            codecHolder = null;
        }
    }
}
