package com.zenmedor.arielacore.http_streaming.motiondetector;

/**
 * Motion detection on the luma of camera frames. A frame is cut into a grid of cells and each cell
 * is reduced to its mean luma, which smooths out sensor noise; a frame shows motion when enough
 * cells differ from the same cells of the frame before by more than a threshold. Each call
 * compares with the frame of the previous call, so the first frame, and the first one after a
 * change of size, never shows motion. Safe to call from several threads.
 */
public class AggregateLumaMotionDetection {
    /**
     * The frame is cut into GRID_COLUMNS x GRID_ROWS cells.
     */
    private static final int GRID_COLUMNS = 10;
    private static final int GRID_ROWS = 10;
    /**
     * Change of a cell's mean luma (0..255) that counts the cell as changed.
     */
    private static final int CELL_THRESHOLD = 15;
    /**
     * Changed cells needed to report motion; one alone may be flicker.
     */
    private static final int MIN_CHANGED_CELLS = 2;

    private int[] mPreviousCells;
    private int mPreviousWidth;
    private int mPreviousHeight;

    /**
     * luma holds width * height values, row by row (as ImageProcessing.decodeYUV420SPtoLuma
     * gives them). False for a frame of another length.
     */
    public synchronized boolean detect(int[] luma, int width, int height) {
        if (luma == null || width <= 0 || height <= 0 || luma.length != width * height) {
            return false;
        }
        int[] cells = aggregate(luma, width, height);
        int[] previous = mPreviousCells;
        boolean sameSize = previous != null && mPreviousWidth == width && mPreviousHeight == height;
        mPreviousCells = cells;
        mPreviousWidth = width;
        mPreviousHeight = height;
        if (!sameSize) {
            return false;
        }
        int changed = 0;
        for (int i = 0; i < cells.length; i++) {
            if (Math.abs(cells[i] - previous[i]) > CELL_THRESHOLD) {
                changed++;
            }
        }
        return changed >= MIN_CHANGED_CELLS;
    }

    /**
     * Mean luma of each cell, row by row. A frame smaller than the grid has fewer pixels than
     * cells: cells with no pixel stay 0 in every frame and never count as changed.
     */
    private static int[] aggregate(int[] luma, int width, int height) {
        long[] sums = new long[GRID_COLUMNS * GRID_ROWS];
        int[] counts = new int[GRID_COLUMNS * GRID_ROWS];
        for (int y = 0; y < height; y++) {
            int rowCell = (y * GRID_ROWS / height) * GRID_COLUMNS;
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                int cell = rowCell + x * GRID_COLUMNS / width;
                sums[cell] += luma[offset + x];
                counts[cell]++;
            }
        }
        int[] cells = new int[sums.length];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = counts[i] == 0 ? 0 : (int) (sums[i] / counts[i]);
        }
        return cells;
    }
}
