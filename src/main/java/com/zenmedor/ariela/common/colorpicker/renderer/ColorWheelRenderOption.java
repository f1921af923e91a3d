package com.zenmedor.ariela.common.colorpicker.renderer;

import android.graphics.Canvas;

/**
 * What a colour wheel renderer draws and where. The owner fills the fields before each draw.
 */
public class ColorWheelRenderOption {
    /**
     * Number of rings from the centre to the edge, at least 2.
     */
    public int density;
    /**
     * Radius of the outer ring, measured between dot centres.
     */
    public float maxRadius;
    /**
     * Radius of one dot before the stroke width is taken off.
     */
    public float cSize;
    /**
     * Empty space kept around each dot.
     */
    public float strokeWidth;
    /**
     * 0 (transparent) to 1 (opaque).
     */
    public float alpha;
    /**
     * HSV value of every dot, 0 (black) to 1.
     */
    public float lightness;
    /**
     * Square canvas; the wheel is centred on its width.
     */
    public Canvas targetCanvas;
}
