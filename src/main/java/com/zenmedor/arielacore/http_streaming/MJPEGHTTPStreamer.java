package com.zenmedor.arielacore.http_streaming;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Serves the camera frames handed to send() as an MJPEG stream (multipart/x-mixed-replace of JPEG
 * images). Every client gets the newest frame whenever it is ready for one, so a slow client
 * skips frames and never holds up the camera or the other clients. Frames are only encoded while
 * someone is watching.
 */
public class MJPEGHTTPStreamer implements HTTPServer.RequestHandler {
    private static final String TAG = Utils.makeTAG(MJPEGHTTPStreamer.class);
    private static final String BOUNDARY = "arielamjpegframe";
    private static final int JPEG_QUALITY = 80;
    /**
     * How often a waiting client checks that the streamer is still open.
     */
    private static final long FRAME_WAIT = 1000;

    private final Object mFrameLock = new Object();
    private byte[] mFrame;
    private long mFrameNumber = 0;
    private int mClients = 0;
    private boolean mClosed = false;

    /**
     * The context is not needed to stream; it is taken as the other camera classes take it.
     */
    public MJPEGHTTPStreamer(Context context) {
    }

    /**
     * Encodes the preview frame to JPEG and hands it to the connected clients; does nothing while
     * no client is connected.
     */
    public void send(YuvImage image) {
        synchronized (mFrameLock) {
            if (mClosed || mClients == 0) {
                return;
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Rect frame = new Rect(0, 0, image.getWidth(), image.getHeight());
        if (!image.compressToJpeg(frame, JPEG_QUALITY, jpeg) || jpeg.size() == 0) {
            Log.e(TAG, "send: failed to encode frame");
            return;
        }
        sendJpeg(jpeg.toByteArray());
    }

    /**
     * Makes an encoded JPEG the newest frame.
     */
    void sendJpeg(byte[] jpeg) {
        synchronized (mFrameLock) {
            if (mClosed) {
                return;
            }
            mFrame = jpeg;
            mFrameNumber++;
            mFrameLock.notifyAll();
        }
    }

    /**
     * Ends every stream; later frames are dropped.
     */
    public void close() {
        synchronized (mFrameLock) {
            mClosed = true;
            mFrame = null;
            mFrameLock.notifyAll();
        }
    }

    /**
     * Streams to one client until it goes away or the streamer is closed.
     */
    @Override
    public void handle(OutputStream output) throws IOException {
        synchronized (mFrameLock) {
            if (mClosed) {
                return;
            }
            mClients++;
        }
        try {
            String header = "HTTP/1.0 200 OK\r\n"
                    + "Connection: close\r\n"
                    + "Cache-Control: no-cache, no-store, must-revalidate\r\n"
                    + "Pragma: no-cache\r\n"
                    + "Content-Type: multipart/x-mixed-replace; boundary=" + BOUNDARY + "\r\n\r\n";
            output.write(header.getBytes(StandardCharsets.ISO_8859_1));
            output.flush();

            long lastSent = 0;
            while (true) {
                byte[] frame;
                synchronized (mFrameLock) {
                    while (!mClosed && (mFrame == null || mFrameNumber == lastSent)) {
                        try {
                            mFrameLock.wait(FRAME_WAIT);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                    if (mClosed) {
                        return;
                    }
                    frame = mFrame;
                    lastSent = mFrameNumber;
                }
                String partHeader = "--" + BOUNDARY + "\r\n"
                        + "Content-Type: image/jpeg\r\n"
                        + "Content-Length: " + frame.length + "\r\n\r\n";
                output.write(partHeader.getBytes(StandardCharsets.ISO_8859_1));
                output.write(frame);
                output.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
                output.flush();
            }
        } finally {
            synchronized (mFrameLock) {
                mClients--;
            }
            if (Utils.DEBUG) {
                Log.d(TAG, "handle: client stream ended");
            }
        }
    }
}
