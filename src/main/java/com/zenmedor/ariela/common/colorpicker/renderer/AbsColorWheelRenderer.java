package com.zenmedor.ariela.common.colorpicker.renderer;

import com.zenmedor.ariela.common.colorpicker.ColorCircle;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the colour wheel renderers. draw() paints the wheel on the option's canvas and records
 * every dot in colorCircleList, so the picker can find the dot under a touch.
 */
public abstract class AbsColorWheelRenderer {
    /**
     * Share of a ring left free between neighbouring dots.
     */
    private static final float GAP_PERCENTAGE = 0.025f;

    protected ColorWheelRenderOption colorWheelRenderOption;
    protected final List<ColorCircle> colorCircleList = new ArrayList<>();

    /**
     * Starts a new geometry: the dots recorded for the previous option are dropped.
     */
    public void initWith(ColorWheelRenderOption colorWheelRenderOption) {
        this.colorWheelRenderOption = colorWheelRenderOption;
        this.colorCircleList.clear();
    }

    public ColorWheelRenderOption getRenderOption() {
        if (colorWheelRenderOption == null) {
            colorWheelRenderOption = new ColorWheelRenderOption();
        }
        return colorWheelRenderOption;
    }

    public List<ColorCircle> getColorCircleList() {
        return colorCircleList;
    }

    /**
     * The option's alpha as 0-255.
     */
    protected int getAlphaValueAsInt() {
        return Math.round(colorWheelRenderOption.alpha * 255);
    }

    /**
     * How many dots of radius size fit side by side on a ring of radius r, at least 1. Each dot
     * takes 2 * size of the ring's length 2 * pi * r, less the gap share. The centre ring (r 0)
     * holds one dot.
     */
    protected int calcTotalCount(float r, float size) {
        if (r <= 0f || size <= 0f) {
            return 1;
        }
        int count = (int) Math.floor(Math.PI * r / size * (1f - GAP_PERCENTAGE));
        return Math.max(1, count);
    }

    public abstract void draw();
}
