/*
 * A SurfaceView that is its own holder's callback: recording starts when the surface is created
 * and stops when it is destroyed or when stopCapturingVideo is called. The camera and the recorder
 * are opened together and released together, and both fields are null again after any stop or
 * failed start.
 */
package com.google.rtl.player.demo.rtlapp;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the front camera and, once its surface exists, records it with sound to the DCIM folder
 * under RtlConfig.ContestFileName, where ContestView looks for it.
 */
public class VideoRecorder extends SurfaceView implements SurfaceHolder.Callback {

    public Camera camera;
    public MediaRecorder recorder;

    public VideoRecorder(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The loop keeps the last front-facing camera: with the back camera at 0 and the front
            // at 1 it opens 1, and with no front camera it opens 0.
            int front = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) front = i;
            }
            camera = Camera.open(front);
            // The camera must be unlocked for MediaRecorder to use it, and the calls below follow
            // the order MediaRecorder demands: sources, output format, encoders and file, then
            // prepare before start.
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // The DCIM path and ContestFileName are joined with no separator, so the name has to
            // begin with "/" to land inside the folder.
            recorder.setOutputFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + RtlConfig.ContestFileName);
            recorder.setPreviewDisplay(holder.getSurface());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.e("VideoRecorder", "cannot record: " + e.getMessage());
            stopCapturingVideo();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopCapturingVideo();
    }

    public synchronized void stopCapturingVideo() {
        if (recorder != null) {
            try {
                // stop throws when no valid data was recorded, as right after start; the recorder
                // is still released after it.
                recorder.stop();
            } catch (RuntimeException e) {
                Log.e("VideoRecorder", "nothing recorded: " + e.getMessage());
            }
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            camera.lock();
            camera.release();
            camera = null;
        }
    }
}
