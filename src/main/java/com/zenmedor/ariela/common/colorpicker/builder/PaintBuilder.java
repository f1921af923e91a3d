/*
 * Builds anti-aliased Paint objects by chaining: newPaint() starts a holder with a fresh Paint,
 * each setter changes it and returns the holder, and build() hands out that same Paint.
 */
package com.zenmedor.ariela.common.colorpicker.builder;

import android.graphics.Paint;

/**
 * Small fluent helper for the paints of the colour wheel. New paints are anti-aliased.
 */
public class PaintBuilder {

    private PaintBuilder() {
    }

    public static PaintHolder newPaint() {
        return new PaintHolder();
    }

    public static class PaintHolder {
        private final Paint paint;

        private PaintHolder() {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        public PaintHolder color(int color) {
            paint.setColor(color);
            return this;
        }

        public PaintHolder style(Paint.Style style) {
            paint.setStyle(style);
            return this;
        }

        public PaintHolder stroke(float strokeWidth) {
            paint.setStrokeWidth(strokeWidth);
            return this;
        }

        /**
         * Returns the held instance itself, so setters called after build() still change the Paint
         * already handed out.
         */
        public Paint build() {
            return paint;
        }
    }
}
