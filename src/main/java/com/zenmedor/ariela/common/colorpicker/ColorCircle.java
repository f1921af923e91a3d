package com.zenmedor.ariela.common.colorpicker;

/**
 * One dot of the colour wheel: its centre on the wheel canvas and the HSV colour drawn there.
 * The renderers reuse instances between draws through set().
 */
public class ColorCircle {
    private float x, y;
    private final float[] hsv = new float[3];

    public ColorCircle(float x, float y, float[] hsv) {
        set(x, y, hsv);
    }

    /**
     * The hsv values are copied, because the renderers pass the same array for every dot.
     */
    public void set(float x, float y, float[] hsv) {
        this.x = x;
        this.y = y;
        this.hsv[0] = hsv[0];
        this.hsv[1] = hsv[1];
        this.hsv[2] = hsv[2];
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float[] getHsv() {
        return hsv;
    }

    /**
     * Squared distance from this dot's centre to the given point, enough to compare distances.
     */
    public double sqDist(float x, float y) {
        double dx = this.x - x;
        double dy = this.y - y;
        return dx * dx + dy * dy;
    }
}
