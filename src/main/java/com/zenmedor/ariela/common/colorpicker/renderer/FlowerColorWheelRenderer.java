/*
 * Draws a disc of HSV-colored dots on the render option's canvas, ring by ring from the center
 * out, with hue taken from each dot's angle and saturation from its distance to the center, while
 * dot size changes from ring to ring. Each dot's position and color goes into the inherited
 * colorCircleList in drawing order: entries from an earlier draw are updated by index, and new
 * ones are appended only when the list is too short.
 */
package com.zenmedor.ariela.common.colorpicker.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import com.zenmedor.ariela.common.colorpicker.ColorCircle;
import com.zenmedor.ariela.common.colorpicker.builder.PaintBuilder;

public class FlowerColorWheelRenderer extends AbsColorWheelRenderer {

    /**
     * Scales the per-ring size offset; with 1.2 the offset runs roughly from -0.6 to +0.6 times
     * cSize across the rings.
     */
    private final float sizeJitter;
    private final Paint selectorFill;
    private final float[] hsv = new float[3];

    public FlowerColorWheelRenderer() {
        selectorFill = PaintBuilder.newPaint().build();
        sizeJitter = 1.2f;
    }

    @Override
    public void draw() {
        int size = colorCircleList.size();
        float centerX = colorWheelRenderOption.targetCanvas.getWidth() / 2f;
        float r, x, y;
        double phi;
        int density = colorWheelRenderOption.density;
        float strokeWidth = colorWheelRenderOption.strokeWidth;
        float maxRadius = colorWheelRenderOption.maxRadius;
        float cSize = colorWheelRenderOption.cSize;
        float sizeMod;
        int i = 0;
        for (int iY = 0; iY < density; iY++) {
            r = iY / (float) (density - 1) * maxRadius;
            // Inner rings shrink and outer rings grow. With density 10, cSize 10 and jitter 1.2,
            // ring 2 gets (2-5)/10*12 = -3.6 and ring 9 gets (9-5)/10*12 = +4.8; the center ring
            // is held at 0.
            sizeMod = iY == 0 ? 0 : ((iY - density / 2f) / (1f * density)) * (cSize * sizeJitter);
            // circle size for this ring, never smaller than the stroke allows
            float circleSize = Math.max(1.5f + strokeWidth, sizeMod + cSize);
            int totalCount = calcTotalCount(r, circleSize);
            // Caps the dots per ring at twice the density, whatever calcTotalCount returns for the
            // ring radius and circle size.
            totalCount = Math.min(totalCount, density * 2);
            for (int iX = 0; iX < totalCount; iX++) {
                phi = 2.0 * Math.PI * iX / totalCount + ((Math.PI / totalCount) * ((iY + 1) % 2));
                x = (float) (r * Math.cos(phi)) + centerX;
                y = (float) (r * Math.sin(phi)) + centerX;
                hsv[0] = (float) (180f * phi / Math.PI);
                hsv[1] = r / maxRadius;
                hsv[2] = colorWheelRenderOption.lightness;
                selectorFill.setColor(Color.HSVToColor(hsv));
                selectorFill.setAlpha(getAlphaValueAsInt());
                colorWheelRenderOption.targetCanvas.drawCircle(x, y, circleSize - strokeWidth, selectorFill);
                if (i >= size) {
                    colorCircleList.add(new ColorCircle(x, y, hsv));
                } else {
                    colorCircleList.get(i).set(x, y, hsv);
                }
                i++;
            }
        }
    }
}
