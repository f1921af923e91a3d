/*
 * Serves camera frames as an MJPEG stream from a local HTTP server while the websocket connection
 * is up. On connect it builds a streamer, an HTTP server on the configured port with the streamer
 * registered under camera.mjpg, and a camera encoder given the streamer and the chosen source.
 * Disconnect and cleanup tear these down. Setup and teardown are both posted to the main looper,
 * so they run on the main thread in posting order, and the three fields are read and written only
 * inside those posted runnables.
 */
package com.zenmedor.arielacore.service.addons;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.http_streaming.HTTPServer;
import com.zenmedor.arielacore.http_streaming.JPEGCameraEncoder;
import com.zenmedor.arielacore.http_streaming.MJPEGHTTPStreamer;
import com.zenmedor.arielacore.service.ArielaStateMachine;

public class MJPEGStreamer extends AbstractAddon {

    private static final String TAG = Utils.makeTAG(MJPEGStreamer.class);

    private MJPEGHTTPStreamer mJpgStreamer;
    private HTTPServer mHttpServer;
    private JPEGCameraEncoder mCameraEncoder;

    public MJPEGStreamer (ArielaStateMachine service) {
        super(service);
        if (Utils.DEBUG) {
            Log.d(TAG, "onCreate: called");
        }
    }

    /**
     * Requires both the streaming setting and a granted CAMERA permission; either one missing
     * means the addon is not created.
     */
    public static boolean canCreate (Context context) {
        boolean streamEnabled = Utils.getSharedBooleanValue(context, "setting_rtsp_camera_enabled", false );
        if (Utils.DEBUG) {
            Log.d(TAG, "canCreate: enabled = " + streamEnabled);
        }
        if (!streamEnabled) {
            Log.e(TAG, "canCreate: do not allow MJPEG streamer addon");
            return false;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "hasCameraPermission: CAMERA permission not allowed");
            return false;
        }
        return true;
    }

    @Override
    public void cleanup() {
        if (Utils.DEBUG) {
            Log.d(TAG, "cleanup: called");
        }
        stopStreaming();
   }

    @Override
    public void onWebsocketConnected() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    mJpgStreamer = new MJPEGHTTPStreamer(getContext());
                    // If no values are stored, port 8099 and source 0 are used.
                    int port = Utils.getSharedIntValue(getContext(), "setting_streaming_port", 8099);
                    mHttpServer = new HTTPServer(port);
                    mHttpServer.addHandler("camera.mjpg", mJpgStreamer);
                    int source = Utils.getSharedIntValue(getContext(), "setting_rtsp_streaming_source", 0);
                    mCameraEncoder = new JPEGCameraEncoder(getContext(), mJpgStreamer, source);
                } catch (Exception e) {
                    Log.e(TAG, "onWebsocketConnected: ex = " + e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onWebsocketDisconnected() {
        stopStreaming();
    }

    @Override
    public void onEntitiesAvailable() {
    }

    @Override
    public void onEntityUpdated(String message) {
    }

    @Override
    public void onActionsExecuteFinished() {
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    private void stopStreaming () {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (Utils.DEBUG) {
                    Log.d(TAG, "stopStreaming");
                }
                // Teardown order: destroy the camera encoder, then remove the handler and stop the
                // server, then close the streamer. Each field is nulled so that a repeated stop
                // skips it.
                if (mCameraEncoder != null) {
                    if (Utils.DEBUG) {
                        Log.d(TAG, "stopStreaming: freeing camera encoder");
                    }
                    mCameraEncoder.destroyCamera();
                    mCameraEncoder = null;
                }
                else {
                    Log.d(TAG, "stopStreaming: no camera encoder");
                }
                if (mHttpServer != null) {
                    if (Utils.DEBUG) {
                        Log.d(TAG, "stopStreaming: freeing http server");
                    }
                    // mJpgStreamer is still set at this point, because it is closed and cleared
                    // only after the server has been stopped.
                    mHttpServer.removeHandler("camera.mjpg", mJpgStreamer);
                    mHttpServer.stop();
                    mHttpServer = null;
                }
                else {
                    Log.d(TAG, "stopStreaming: no mHttpServer");
                }
                if (mJpgStreamer != null) {
                    if (Utils.DEBUG) {
                        Log.d(TAG, "stopStreaming: freeing jpeg streamer");
                    }
                    mJpgStreamer.close();
                    mJpgStreamer = null;
                }
                else {
                    Log.d(TAG, "stopStreaming: no mJpgStreamer");
                }
            }
        });
    }
}
