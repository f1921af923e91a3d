/*
 * Draws the same ring-by-ring HSV dot disc as the flower renderer, but every ring uses one fixed
 * dot radius, cSize minus the stroke width. Each dot's position and color is recorded in
 * colorCircleList in drawing order, updating existing entries by index and appending new ones past
 * the end.
 */
package com.zenmedor.ariela.common.colorpicker.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import com.zenmedor.ariela.common.colorpicker.ColorCircle;
import com.zenmedor.ariela.common.colorpicker.builder.PaintBuilder;

public class SimpleColorWheelRenderer extends AbsColorWheelRenderer {

    private final Paint selectorFill;
    private final float[] hsv = new float[3];

    public SimpleColorWheelRenderer() {
        selectorFill = PaintBuilder.newPaint().build();
    }

    @Override
    public void draw() {
        int size = colorCircleList.size();
        float centerX = colorWheelRenderOption.targetCanvas.getWidth() / 2f;
        float r, x, y;
        double phi;
        int density = colorWheelRenderOption.density;
        float maxRadius = colorWheelRenderOption.maxRadius;
        int i = 0;
        for (int iY = 0; iY < density; iY++) {
            // Rings are spaced evenly from the center to maxRadius. With density 5 and maxRadius
            // 100, ring 2 sits at 2/4*100 = 50, and its saturation r/maxRadius is 0.5.
            r = iY / (float) (density - 1) * maxRadius;
            float cSize = colorWheelRenderOption.cSize;
            int totalCount = calcTotalCount(r, cSize);
            for (int iX = 0; iX < totalCount; iX++) {
                // Rings 0, 2, 4 and so on are turned by half a step (π/totalCount), so their dots
                // fall between the dots of neighbouring rings. The hue is this angle converted to
                // degrees.
                phi = 2.0 * Math.PI * iX / totalCount + ((Math.PI / totalCount) * ((iY + 1) % 2));
                x = (float) (r * Math.cos(phi)) + centerX;
                y = (float) (r * Math.sin(phi)) + centerX;
                hsv[0] = (float) (180f * phi / Math.PI);
                hsv[1] = r / maxRadius;
                hsv[2] = colorWheelRenderOption.lightness;
                selectorFill.setColor(Color.HSVToColor(hsv));
                selectorFill.setAlpha(getAlphaValueAsInt());
                colorWheelRenderOption.targetCanvas.drawCircle(x, y, cSize - colorWheelRenderOption.strokeWidth, selectorFill);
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
