/*
 * Robolectric tests of the camera streaming and motion-detection addon. OpenedCamera records the
 * camera the app opens, so frames can be pushed into its preview callback. JpegYuvImage encodes
 * frames as grey JPEGs inside the JVM. Setup picks a free port, enables the camera setting and
 * counts local motion broadcasts. Each test connects through the base class, waits for the preview
 * to start and feeds synthetic NV21 frames; one test reads the MJPEG stream over a socket, the
 * others count motion broadcasts under different sensor settings.
 */
package com.zenmedor.arielacore.service.addons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.host.ArielaHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Addon 7: the camera's preview served as camera.mjpg, and motion detection on its frames. The
 * camera is Robolectric's; the JPEG encoder of the device (native, no Robolectric shadow) is stood
 * in for by JpegYuvImage below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AddonsCameraTest.OpenedCamera.class, AddonsCameraTest.JpegYuvImage.class})
public class AddonsCameraTest extends AddonsTestBase {
    // Preview size in pixels that frame() builds. The streaming test expects each JPEG to keep
    // this size.
    private static final int W = 320;
    private static final int H = 240;

    /** Robolectric's camera, keeping the one the app opened so the test can feed its preview. */
    @Implements(Camera.class)
    public static class OpenedCamera extends ShadowCamera {
        /**
         * volatile, so a camera opened on another thread is seen by the test thread.
         */
        static volatile Camera opened;

        @Implementation
        protected static Camera open(int cameraId) {
            // Delegates to Robolectric's open and keeps the result.
            opened = ShadowCamera.open(cameraId);
            return opened;
        }
    }

    /** The device's JPEG encoder: the luma plane as a grey JPEG. */
    @Implements(YuvImage.class)
    public static class JpegYuvImage {
        @RealObject
        private YuvImage real;

        @Implementation
        protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
            // Only the first width*height bytes of the NV21 data, the luma plane, become grey
            // pixels; for 320x240 that is 76800 bytes. The chroma bytes after them are dropped,
            // and quality is not used.
            BufferedImage image = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_BYTE_GRAY);
            image.getRaster().setDataElements(0, 0, rectangle.width(), rectangle.height(),
                    Arrays.copyOf(real.getYuvData(), rectangle.width() * rectangle.height()));
            try {
                return ImageIO.write(image, "jpg", stream);
            } catch (IOException e) {
                // A failed write is reported as false, the same as a failed encode.
                return false;
            }
        }
    }

    private int port;
    private final AtomicInteger motions = new AtomicInteger();

    @Before
    public void camera() throws Exception {
        // Cleared so that startStream waits for the camera this test opens and not one left from
        // an earlier test.
        OpenedCamera.opened = null;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera 0 as back-facing, so the shadow has a camera to open.
        ShadowCamera.addCameraInfo(0, back);
        // Binding port 0 yields a free port. It is closed again right away so the addon can listen
        // on it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Utils.setSharedBooleanValue(app, "setting_rtsp_camera_enabled", true);
        Utils.setSharedIntValue(app, "setting_streaming_port", port);
        // Each broadcast with the motion action increments the counter, and the tests compare it
        // with 0 or 1.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                motions.incrementAndGet();
            }
        }, new IntentFilter("com.zenmedor.ariela.motion.detected"));
    }

    /** An NV21 preview frame whose luma is the given value, brighter (+add) in the left half. */
    private static byte[] frame(int luma, int addLeft) {
        // NV21 holds width*height luma bytes plus half as many chroma bytes: 320*240*3/2 = 115200.
        // Every byte starts at 128, then the luma plane is overwritten.
        byte[] data = new byte[W * H * 3 / 2];
        Arrays.fill(data, (byte) 128);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // The cast keeps the low 8 bits. The largest value used here is 100+60 = 160,
                // which stays within one unsigned byte.
                data[y * W + x] = (byte) (luma + (x < W / 2 ? addLeft : 0));
            }
        }
        return data;
    }

    // Hands the frame to the shadow's preview callback as if the camera had delivered it.
    private void preview(byte[] data) {
        ((ShadowCamera) Shadow.extract(OpenedCamera.opened)).invokePreviewCallback(data);
        // each frame's motion check runs on a thread of its own: one at a time
        ArielaHost.idle(300);
    }

    // Connects to the server, then waits up to 5 s for the addon to open the camera and start its
    // preview.
    private void startStream() {
        connect();
        assertTrue(ArielaHost.idleUntil(() -> OpenedCamera.opened != null
                && ((ShadowCamera) Shadow.extract(OpenedCamera.opened)).isPreviewing(), 5000));
    }

    // Reads bytes up to a newline or the end of the stream, dropping CR, and maps each byte
    // straight to a char, which suits the ASCII headers. At end of stream it returns whatever was
    // read, possibly an empty string.
    private static String line(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                text.append((char) b);
            }
        }
        return text.toString();
    }

    @Test
    public void servesThePreviewAsMjpegOnTheStreamingPort() throws Exception {
        startStream();
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(5000);
            // The request is sent as HTTP/1.1, but the reply is expected as HTTP/1.0.
            socket.getOutputStream().write("GET /camera.mjpg HTTP/1.1\r\nHost: phone\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            InputStream in = socket.getInputStream();
            assertEquals("HTTP/1.0 200 OK", line(in));
            String boundary = null;
            // Headers are read up to the blank line, and the boundary is taken from after the
            // first = of the multipart content type.
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                if (header.startsWith("Content-Type: multipart/x-mixed-replace; boundary=")) {
                    boundary = header.substring(header.indexOf('=') + 1);
                }
            }
            assertNotNull(boundary);
            // A short idle before the first frame is sent.
            ArielaHost.idle(200);
            for (int i = 0; i < 2; i++) {
                // Two frames, with luma 90 and then 130. Each must arrive as one part: boundary
                // line, type, length, blank line, JPEG bytes, then a trailing blank line.
                preview(frame(90 + i * 40, 0));
                assertEquals("--" + boundary, line(in));
                assertEquals("Content-Type: image/jpeg", line(in));
                int length = Integer.parseInt(line(in).substring("Content-Length: ".length()));
                assertEquals("", line(in));
                byte[] jpeg = new byte[length];
                new DataInputStream(in).readFully(jpeg);
                assertEquals("", line(in));
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
                assertEquals(W, image.getWidth());
                assertEquals(H, image.getHeight());
                // The centre sample must match the frame's luma to within 3, which allows for JPEG
                // loss.
                assertEquals(90 + i * 40, image.getRaster().getSample(W / 2, H / 2, 0), 3);
            }
        }
        // other paths are not served
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.getOutputStream().write("GET /other HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            assertEquals("HTTP/1.0 404 Not Found", line(socket.getInputStream()));
        }
        // the server gone, the camera is let go and the port closed
        server.dropConnections();
        // Once connections drop, the camera must be released and connecting to the port must be
        // refused.
        assertTrue(ArielaHost.idleUntil(() -> ((ShadowCamera) Shadow.extract(OpenedCamera.opened)).isReleased(), 5000));
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
    }

    @Test
    public void changedSceneSendsMotionDetectedWithSensor28() {
        // Sensor 28 is turned on in both the main list and the mobile app list, which enables the
        // motion check.
        sensors("setting_active_main_sensors", 28);
        sensors("setting_active_mobile_app_sensors", 28);
        startStream();
        // Two equal frames set a baseline with no change.
        preview(frame(100, 0));
        preview(frame(100, 0));
        // one cell of the 10 x 10 grid changed: may be flicker
        byte[] oneCell = frame(100, 0);
        // Fills columns 288 to 319 of rows 0 to 23 with luma 160. That is 32 by 24 pixels, exactly
        // the top-right cell of a 10 by 10 grid over 320x240.
        for (int y = 0; y < H / 10; y++) {
            Arrays.fill(oneCell, y * W + W - W / 10, y * W + W, (byte) 160);
        }
        preview(oneCell);
        // half the scene a little brighter (under the cell threshold), the changed cell back
        preview(frame(100, 10));
        // Neither the single cell nor a +10 shift over half the scene may trigger motion.
        assertEquals(0, motions.get());
        // +60 over the left half counts as motion and must produce exactly one broadcast.
        preview(frame(100, 60));
        assertTrue(ArielaHost.idleUntil(() -> motions.get() == 1, 3000));
    }

    @Test
    public void noMotionCheckWithoutSensor28Reported() {
        // With sensor 28 in neither list, even a +60 change over half the scene yields no
        // broadcast.
        startStream();
        preview(frame(100, 0));
        preview(frame(100, 60));
        // on in the main list alone: reported nowhere, so not checked
        sensors("setting_active_main_sensors", 28);
        preview(frame(100, 0));
        preview(frame(100, 60));
        // An extra idle, so that a late motion check would have had time to broadcast.
        ArielaHost.idle(300);
        assertEquals(0, motions.get());
    }
}
