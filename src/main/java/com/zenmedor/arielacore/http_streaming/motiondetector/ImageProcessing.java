package com.zenmedor.arielacore.http_streaming.motiondetector;

/**
 * Pixel helpers for camera preview frames.
 */
public final class ImageProcessing {

    private ImageProcessing() {
    }

    /**
     * Luma (0..255) of each pixel of a YUV420 semi-planar frame (NV21, the camera preview
     * default), row by row. The luma plane comes first in such a frame, width * height bytes, so
     * the chroma bytes after it are not read. Empty when the data is shorter than that plane.
     */
    public static int[] decodeYUV420SPtoLuma(byte[] yuv420sp, int width, int height) {
        if (yuv420sp == null || width <= 0 || height <= 0 || yuv420sp.length < width * height) {
            return new int[0];
        }
        int frameSize = width * height;
        int[] luma = new int[frameSize];
        for (int i = 0; i < frameSize; i++) {
            luma[i] = yuv420sp[i] & 0xff;
        }
        return luma;
    }
}
