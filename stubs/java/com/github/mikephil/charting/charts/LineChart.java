/*
 * Stand-in for com.github.mikephil.charting.charts.LineChart of the MPAndroidChart library, which
 * no registry serves. Written from the app's call sites: a plain view that holds the data it is
 * given and draws each set as a polyline scaled to its bounds (no labels, grid or touch handling).
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * A line chart: one polyline per data set, optionally filled down to the set's fill line.
 */
public class LineChart extends View implements LineDataProvider {
    /**
     * Keeps the data, axes, legend and description the app sets, but draws only each data set's
     * line and fill plus an optional border; the legend and description are held and never drawn,
     * unlike MPAndroidChart, which renders both.
     */
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Legend mLegend = new Legend();
    private final Description mDescription = new Description();
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    private LineData mData;
    private boolean mDrawBorders;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeJoin(Paint.Join.ROUND);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mFillPaint.setStyle(Paint.Style.FILL);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.GRAY);
        mBorderPaint.setStrokeWidth(dp(1f));
    }

    /**
     * Sets the data, computes the axis ranges from it and redraws.
     */
    public void setData(LineData data) {
        mData = data;
        calcMinMax();
        invalidate();
    }

    public LineData getData() {
        return mData;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public Description getDescription() {
        return mDescription;
    }

    /**
     * Ignored in this stub; in MPAndroidChart it turns drawing of the grid background on or off.
     */
    public void setDrawGridBackground(boolean enabled) {
    }

    /**
     * Ignored here; in MPAndroidChart it shows or hides the marker view on highlighted values.
     */
    public void setDrawMarkers(boolean enabled) {
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
        invalidate();
    }

    private void calcMinMax() {
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE;
        float leftMin = Float.MAX_VALUE, leftMax = -Float.MAX_VALUE;
        float rightMin = Float.MAX_VALUE, rightMax = -Float.MAX_VALUE;
        if (mData != null) {
            for (ILineDataSet set : mData.getDataSets()) {
                if (set.getEntryCount() == 0) {
                    continue;
                }
                xMin = Math.min(xMin, set.getXMin());
                xMax = Math.max(xMax, set.getXMax());
                if (set.getAxisDependency() == YAxis.AxisDependency.RIGHT) {
                    rightMin = Math.min(rightMin, set.getYMin());
                    rightMax = Math.max(rightMax, set.getYMax());
                } else {
                    leftMin = Math.min(leftMin, set.getYMin());
                    leftMax = Math.max(leftMax, set.getYMax());
                }
            }
        }
        if (xMin > xMax) {
            xMin = 0f;
            xMax = 0f;
        }
        // An axis without sets of its own takes the other's range.
        if (leftMin > leftMax) {
            leftMin = rightMin;
            leftMax = rightMax;
        }
        if (rightMin > rightMax) {
            rightMin = leftMin;
            rightMax = leftMax;
        }
        if (leftMin > leftMax) {
            leftMin = rightMin = 0f;
            leftMax = rightMax = 0f;
        }
        mXAxis.calculate(xMin, xMax);
        mAxisLeft.calculate(leftMin, leftMax);
        mAxisRight.calculate(rightMin, rightMax);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = dp(4f);
        float left = getPaddingLeft() + inset;
        float top = getPaddingTop() + inset;
        float right = getWidth() - getPaddingRight() - inset;
        float bottom = getHeight() - getPaddingBottom() - inset;
        if (right <= left || bottom <= top) {
            return;
        }
        if (mDrawBorders) {
            canvas.drawRect(left, top, right, bottom, mBorderPaint);
        }
        // With no data this stub leaves the chart blank, where MPAndroidChart shows its no-data
        // text instead.
        if (mData == null) {
            return;
        }
        float xMin = mXAxis.getAxisMinimum();
        float xRange = mXAxis.getAxisMaximum() - xMin;
        for (ILineDataSet set : mData.getDataSets()) {
            int count = set.getEntryCount();
            if (count == 0) {
                continue;
            }
            YAxis axis = getAxis(set.getAxisDependency());
            float yMin = axis.getAxisMinimum();
            float yRange = axis.getAxisMaximum() - yMin;

            mPath.reset();
            float firstX = 0f, lastX = 0f;
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                float px = left + (e.getX() - xMin) / xRange * (right - left);
                float py = bottom - (e.getY() - yMin) / yRange * (bottom - top);
                if (i == 0) {
                    mPath.moveTo(px, py);
                    firstX = px;
                } else {
                    mPath.lineTo(px, py);
                }
                lastX = px;
            }

            if (set.isDrawFilledEnabled()) {
                IFillFormatter formatter = set.getFillFormatter();
                float fillY = formatter != null ? formatter.getFillLinePosition(set, this) : yMin;
                float fillPy = bottom - (fillY - yMin) / yRange * (bottom - top);
                Path fill = new Path(mPath);
                fill.lineTo(lastX, fillPy);
                fill.lineTo(firstX, fillPy);
                fill.close();
                mFillPaint.setColor(set.getFillColor());
                mFillPaint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, mFillPaint);
            }

            mLinePaint.setColor(set.getColor());
            mLinePaint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(mPath, mLinePaint);
        }
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
