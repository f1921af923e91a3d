/*
 * Captures camera preview frames on a dedicated looper thread and pushes each one, as a YuvImage,
 * to an MJPEGHTTPStreamer, optionally running luma motion detection on a copy. The constructor
 * resolves the camera index from a facing value. start then reads the resolution setting, opens
 * and configures the camera through createCamera and openCamera, queues ten reusable frame buffers
 * and starts the preview. Each frame callback hands its buffer back to the camera when done.
 * destroyCamera stops the camera, ends its looper thread and releases the preview texture.
 */
package com.zenmedor.arielacore.http_streaming;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.http_streaming.motiondetector.AggregateLumaMotionDetection;
import com.zenmedor.arielacore.http_streaming.motiondetector.ImageProcessing;
import com.zenmedor.arielacore.service.addons.SensorsAddon;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

public class JPEGCameraEncoder {
    private static final String TAG = Utils.makeTAG(JPEGCameraEncoder.class);

    /**
     * Index into the device's cameras; stays -1 if setCamera finds no camera with the requested
     * facing.
     */
    private int mCameraId = -1;
    private Camera mCamera;
    private Looper mCameraLooper;
    private Thread mCameraThread;
    private boolean mFlashEnabled = false;
    /**
     * Off-screen target for the preview, so frames flow without a visible view; destroyCamera
     * releases and nulls it, after which createCamera does nothing.
     */
    private SurfaceTexture mSurfaceTexture = new SurfaceTexture(0);
    private MJPEGHTTPStreamer mJpegStreamer;
    private int mOrientation = 0;

    private Context mContext;
    /**
     * mFramesCount counts the frames handed to the streamer since start.
     */
    private long mStartTime = 0, mFramesCount = 0;

    public JPEGCameraEncoder(Context context, MJPEGHTTPStreamer httpStreamer, int cameraId) {
        mContext = context;

        setCamera(cameraId);

        mJpegStreamer = httpStreamer;

        start();
    }


    /**
     * Determines the minimum supported frame rate range that can be captured
     * from the given parameters.
     *
     * @param params The camera parameters.
     * @return The minimum supported frame rate range.
     */
    private static int[] determineMinimumSupportedFramerate(Camera.Parameters params) {
        int[] range = new int[]{0, 0};

        StringBuilder fpsString = new StringBuilder();
        fpsString.append("Supported frame rates: ");
        for (Iterator<int[]> it = params.getSupportedPreviewFpsRange().iterator(); it.hasNext(); ) {
            final int[] curr = it.next();
            // Seeds the choice with the first range; an empty list leaves {0,0}.
            if (range[0] == 0 && range[1] == 0) range = curr;
            fpsString.append(curr[0] / 1000).append("-").append(curr[1] / 1000).append("fps");
            fpsString.append(it.hasNext() ? ", " : "");
            // Keeps the range with the lowest maximum and breaks ties by the lowest minimum;
            // values are in thousandths of fps. For [15000,30000], [7500,30000], [30000,30000]:
            // the first is taken, the second wins the tie at 30000 with its lower minimum, and the
            // third loses, so [7500,30000] is returned.
            if (curr[1] < range[1] || (curr[0] < range[0] && curr[1] == range[1])) {
                range = curr;
            }
        }

        Log.v(TAG, fpsString.toString());

        return range;
    }

    /**
     * Matches id against CameraInfo.facing, not against the index, and keeps the first camera with
     * that facing.
     */
    public void setCamera(int id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == id) {
                this.mCameraId = i;
                break;
            }
        }
    }

    /**
     * Does nothing if a camera is already open or the texture has been released.
     */
    private synchronized void createCamera(int width, int height) throws RuntimeException {
        if (mSurfaceTexture == null) {
            Log.e(TAG, "Invalid surface !");
            return;
        }
        if (mCamera == null) {
            openCamera();
            // Runs on the camera thread's looper; when the media server dies, it drops the camera
            // and ends that looper.
            mCamera.setErrorCallback((error, camera) -> {
                Log.e(TAG, "Camera.ErrorCallback(): error = " + error);
                if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
                    Log.e(TAG, "Media server died !");
                    if (mCamera != null) {
                        mCamera.setPreviewCallbackWithBuffer(null);
                        mCamera.stopPreview();
                        try {
                            mCamera.release();
                        } catch (Exception ex) {
                            String msg = "unknown error";
                            if (ex.getMessage() != null) {
                                msg = ex.getMessage();
                            }
                            Log.e(TAG, msg);
                        }
                        mCamera = null;
                        mCameraLooper.quit();
                    }
                } else {
                    Log.e(TAG, "Error unknown with the camera: " + error);
                }
            });

            try {
                Camera.Parameters parameters = mCamera.getParameters();
                // Torch is allowed only on camera index 0, and only when the setting enables it.
                if (mCameraId == 0) {
                    mFlashEnabled = Utils.getSharedBooleanValue(mContext, "setting_rtsp_camera_flash_enabled", false);
                } else {
                    mFlashEnabled = false;
                }

                // A null flash mode means the camera has no flash, so no mode is set.
                if (parameters.getFlashMode() != null) {
                    parameters.setFlashMode(mFlashEnabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                }

                int[] fpsRange = determineMinimumSupportedFramerate(parameters);
                parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
                parameters.setPreviewSize(width, height);
                parameters.setRecordingHint(true);

                mCamera.setParameters(parameters);
                mCamera.setDisplayOrientation(mOrientation);
                try {
                    mCamera.setPreviewTexture(mSurfaceTexture);
                } catch (IOException e) {
                    Log.e(TAG, "Invalid surface !");
                }
            } catch (RuntimeException e) {
                // Any setup failure releases the camera and its thread before the exception is
                // rethrown.
                destroyCamera();
                throw (e);
            }
        }
    }

    public void destroyCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            try {
                mCamera.release();
            } catch (Exception ex) {
                String msg = "unknown error";
                if (ex.getMessage() != null) {
                    msg = ex.getMessage();
                }
                Log.e(TAG, "destroyCamera: " + msg);
            }
            mCamera = null;
        }
        if (mCameraLooper != null) {
            // Quitting the looper lets Looper.loop on the camera thread return, which ends that
            // thread.
            mCameraLooper.quit();
            mCameraLooper = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    /**
     * Camera callbacks are delivered on the looper of the thread that opened the camera, so
     * opening it on a new looper thread keeps preview and error callbacks off the caller. The
     * semaphore blocks the caller until the open has been tried; the release comes before
     * Looper.loop because loop does not return until the looper quits.
     */
    private void openCamera() {
        Semaphore lock = new Semaphore(0);
        final RuntimeException exceptions[] = new RuntimeException[1];
        mCameraThread = new Thread(() -> {
            Looper.prepare();
            mCameraLooper = Looper.myLooper();
            try {
                mCamera = Camera.open(mCameraId);
            } catch (RuntimeException e) {
                Log.e(TAG, "openCamera: exception = " + e.toString());
                // Handed to the waiting caller, which rethrows it after cleanup.
                exceptions[0] = e;
            } finally {
                lock.release();
                Looper.loop();
            }
        });
        mCameraThread.start();
        lock.acquireUninterruptibly();
        if (exceptions[0] != null) {
            destroyCamera();
            throw exceptions[0];
        }
        if (Utils.DEBUG) {
            Log.d(TAG, "openCamera: camera opened");
        }
    }

    private void start() {
        int resolution = Utils.getSharedIntValue(mContext, "setting_rtsp_streaming_resolution", 0);
        // "width" holds the short side and "height" the long side of the preview
        int width = 240;
        int height = 320;
        // Setting 0 gives 240x320, 2 gives 480x640 and 3 gives 720x1280; 1 or any other value
        // gives 320x480.
        switch (resolution) {
            case 0:
                break;
            case 2:
                width = 480;
                height = 640;
                break;
            case 3:
                width = 720;
                height = 1280;
                break;
            case 1:
            default:
                width = 320;
                height = 480;
                break;
        }
        // Arguments are swapped so the long side becomes the preview width; setting 0, for
        // example, requests 320x240.
        createCamera(height, width);

        mStartTime = System.currentTimeMillis();
        mFramesCount = 0;

        Camera.PreviewCallback callback = (ary, camera) -> {
            try {
                // The size comes from the live parameters rather than the requested one, so the
                // YuvImage and the motion check use the size in effect.
                Camera.Parameters params = camera.getParameters();
                int frameWidth = params.getPreviewSize().width;
                int frameHeight = params.getPreviewSize().height;

                if (ary != null && mJpegStreamer != null) {
                    YuvImage yuvimage = new YuvImage(ary, params.getPreviewFormat(), frameWidth, frameHeight, null);
                    try {
                        mJpegStreamer.send(yuvimage);
                        checkMotionDetection(ary, frameWidth, frameHeight);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mFramesCount++;
                } else {
                    Log.e(TAG, "onPreviewFrame: null data");
                }
            } catch (Exception e) {
                Log.e(TAG, "onPreviewFrame: exception = " + e.toString());
            } finally {
                // The buffer must be handed back even after a failure; once all ten buffers are
                // held, the camera stops delivering frames.
                if (mCamera != null) {
                    mCamera.addCallbackBuffer(ary);
                }
            }
        };


        // Each buffer fits one frame at 12 bits per pixel, the size of the default NV21 preview
        // format; a 320x240 frame needs 320*240*3/2 = 115200 bytes.
        for (int i = 0; i < 10; i++)
            mCamera.addCallbackBuffer(new byte[height * width * 3 / 2]);

        mCamera.setPreviewCallbackWithBuffer(callback);
        mCamera.startPreview();
    }

    private AggregateLumaMotionDetection mMotionDetector = new AggregateLumaMotionDetection();
    /**
     * Sum of all luma values below which a frame counts as too dark to check.
     */
    private int mMinLuma = 1000;

    private void checkMotionDetection(byte[] data, int frameWidth, int frameHeight) {
        // Runs only if motion detection is on in the main sensor list and also in the mobile app
        // or MQTT list.
        if (Utils.isSensorEnabled(mContext, "setting_active_main_sensors", SensorsAddon.SENSOR_MOTION_DETECTOR)
                && (Utils.isSensorEnabled(mContext, "setting_active_mobile_app_sensors", SensorsAddon.SENSOR_MOTION_DETECTOR)
                || Utils.isSensorEnabled(mContext, "setting_active_mqtt_sensors", SensorsAddon.SENSOR_MOTION_DETECTOR))) {
            // A new thread per frame keeps the luma decoding off the camera thread. It reads a copy,
            // since the camera reuses the buffer once it is returned.
            final byte[] frame = data.clone();
            new Thread(() -> {
                int[] img = ImageProcessing.decodeYUV420SPtoLuma(frame, frameWidth, frameHeight);

                // Get current luminance
                int lum = 0;
                for (int value : img) lum += value;

                // Dark frames are logged and skipped, so they never reach the detector.
                if (lum < mMinLuma) {
                    Log.e(TAG, "checkMotionDetection: too dark");
                } else if (mMotionDetector.detect(img, frameWidth, frameHeight)) {
                    Log.e(TAG, "checkMotionDetection: motion detected");
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
                    // Sent only as a local broadcast within this app's process; nothing is sent
                    // when the frame is dark or no motion is found.
                    localBroadcastManager.sendBroadcast(new Intent("com.zenmedor.ariela.motion.detected"));
                }
            }).start();
        }
    }
}
