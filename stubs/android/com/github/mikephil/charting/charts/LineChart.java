// Stand-in for MPAndroidChart (not served by any registry here): a line chart view. It keeps the data,
// axes, formatters and marker it is given and draws the data sets plainly on a Canvas, in order: fills,
// lines, circles and values, then the axes with their labels, then the marker of a touched point.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends View implements LineDataProvider {
    private static final int LABEL_COUNT = 5;
    private static final int MAX_VALUES_DRAWN = 100;

    private LineData data;
    private String noDataText = "No chart data available.";
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    /**
     * The legend and the description are kept but never drawn here, while MPAndroidChart draws
     * both when they are enabled.
     */
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private IMarker marker;
    private boolean touchEnabled = true;
    private Entry highlighted;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private float left, top, right, bottom;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(10f * density);
    }

    public void setData(LineData data) {
        this.data = data;
        highlighted = null;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    /** Drops the data, so the no-data text shows. */
    public void clear() {
        data = null;
        highlighted = null;
        invalidate();
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public String getNoDataText() {
        return noDataText;
    }

    public void setMarker(IMarker marker) {
        this.marker = marker;
    }

    public IMarker getMarker() {
        return marker;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    @Override
    public YAxis getAxis(YAxis.AxisDependency dependency) {
        return dependency == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /** No animation here: the chart is drawn at once. */
    public void animateX(int durationMillis) {
        invalidate();
    }

    private boolean hasData() {
        return data != null && data.getDataSetCount() > 0;
    }

    /** Sets each axis range from the data where it was not set by hand, and the drawing area. */
    private void prepare() {
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets()) {
            if (set.getEntryCount() == 0) continue;
            xMin = Math.min(xMin, set.getXMin());
            xMax = Math.max(xMax, set.getXMax());
            yMin = Math.min(yMin, set.getYMin());
            yMax = Math.max(yMax, set.getYMax());
        }
        if (xMin > xMax) {
            xMin = xMax = yMin = yMax = 0;
        }
        xAxis.calculate(xMin, xMax);
        axisLeft.calculate(yMin, yMax);
        axisRight.calculate(yMin, yMax);

        float pad = 4f * density;
        float labelWidth = paint.measureText("00000") + pad;
        float labelHeight = paint.getTextSize() * (xAxis.getLabelRotationAngle() != 0 ? 3f : 1.5f);
        boolean xLabels = xAxis.isEnabled();
        XAxis.XAxisPosition position = xAxis.getPosition();
        left = pad + (showsLabels(axisLeft) ? labelWidth : 0);
        right = getWidth() - pad - (showsLabels(axisRight) ? labelWidth : 0);
        top = pad + (xLabels && (position == XAxis.XAxisPosition.TOP || position == XAxis.XAxisPosition.BOTH_SIDED) ? labelHeight : 0);
        bottom = getHeight() - pad - (xLabels && (position == XAxis.XAxisPosition.BOTTOM || position == XAxis.XAxisPosition.BOTH_SIDED) ? labelHeight : 0);
    }

    /**
     * Only isEnabled() is checked, so labels show even where setDrawLabels(false) was called,
     * which MPAndroidChart honours.
     */
    private static boolean showsLabels(AxisBase axis) {
        return axis.isEnabled();
    }

    private float pixelX(float x) {
        float range = xAxis.getAxisMaximum() - xAxis.getAxisMinimum();
        return left + (x - xAxis.getAxisMinimum()) / range * (right - left);
    }

    /**
     * Every set is placed on the left axis, whatever its axis dependency, whereas MPAndroidChart
     * uses the axis each set depends on.
     */
    private float pixelY(float y) {
        float range = axisLeft.getAxisMaximum() - axisLeft.getAxisMinimum();
        return bottom - (y - axisLeft.getAxisMinimum()) / range * (bottom - top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasData()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        prepare();
        drawGrid(canvas);
        for (ILineDataSet set : data.getDataSets()) {
            if (set.getEntryCount() == 0) continue;
            if (set.isDrawFilledEnabled()) drawFill(canvas, set);
            drawLine(canvas, set);
        }
        drawAxes(canvas);
        if (marker != null && highlighted != null) {
            marker.draw(canvas, pixelX(highlighted.getX()), pixelY(highlighted.getY()));
        }
    }

    private void drawFill(Canvas canvas, ILineDataSet set) {
        float fillTo = set.getFillFormatter() != null
                ? set.getFillFormatter().getFillLinePosition(set, this) : axisLeft.getAxisMinimum();
        Path path = new Path();
        path.moveTo(pixelX(set.getEntryForIndex(0).getX()), pixelY(fillTo));
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            path.lineTo(pixelX(e.getX()), pixelY(e.getY()));
        }
        path.lineTo(pixelX(set.getEntryForIndex(set.getEntryCount() - 1).getX()), pixelY(fillTo));
        path.close();
        int color = set.getFillColor();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(set.getFillAlpha(), Color.red(color), Color.green(color), Color.blue(color)));
        canvas.drawPath(path, paint);
    }

    private void drawLine(Canvas canvas, ILineDataSet set) {
        // The path always runs as straight segments between entries, ignoring the set's line mode.
        // MPAndroidChart draws curves for cubic or horizontal-bezier modes.
        Path path = new Path();
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (i == 0) path.moveTo(pixelX(e.getX()), pixelY(e.getY()));
            else path.lineTo(pixelX(e.getX()), pixelY(e.getY()));
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(set.getLineWidth() * density);
        paint.setColor(set.getColor());
        canvas.drawPath(path, paint);

        boolean values = set.isDrawValuesEnabled() && set.getEntryCount() <= MAX_VALUES_DRAWN;
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            float x = pixelX(e.getX()), y = pixelY(e.getY());
            if (set.isDrawCirclesEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, set.getCircleRadius() * density, paint);
                if (set.isDrawCircleHoleEnabled()) {
                    // The hole is always white at half the circle radius, ignoring the hole colour
                    // and radius set on the data set.
                    paint.setColor(Color.WHITE);
                    canvas.drawCircle(x, y, set.getCircleRadius() * density / 2f, paint);
                }
            }
            if (values) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getValueTextColor());
                String text = set.getValueFormatter() != null
                        ? set.getValueFormatter().getFormattedValue(e.getY()) : String.valueOf(e.getY());
                canvas.drawText(text, x, y - 4f * density, paint);
            }
        }
    }

    private void drawGrid(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        // Always six evenly spaced lines and labels (i = 0..5), without rounding. MPAndroidChart
        // uses each axis's label count and rounded intervals.
        for (int i = 0; i <= LABEL_COUNT; i++) {
            if (axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled()) {
                paint.setColor(axisLeft.getGridColor());
                float y = top + (bottom - top) * i / LABEL_COUNT;
                canvas.drawLine(left, y, right, y, paint);
            }
            if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(xAxis.getGridColor());
                float x = left + (right - left) * i / LABEL_COUNT;
                canvas.drawLine(x, top, x, bottom, paint);
            }
        }
    }

    private void drawAxes(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        if (axisLeft.isEnabled()) {
            paint.setColor(axisLeft.getAxisLineColor());
            canvas.drawLine(left, top, left, bottom, paint);
        }
        if (axisRight.isEnabled()) {
            paint.setColor(axisRight.getAxisLineColor());
            canvas.drawLine(right, top, right, bottom, paint);
        }
        XAxis.XAxisPosition position = xAxis.getPosition();
        boolean atTop = position == XAxis.XAxisPosition.TOP || position == XAxis.XAxisPosition.BOTH_SIDED;
        boolean atBottom = position != XAxis.XAxisPosition.TOP;
        if (xAxis.isEnabled()) {
            paint.setColor(xAxis.getAxisLineColor());
            if (atBottom) canvas.drawLine(left, bottom, right, bottom, paint);
            if (atTop) canvas.drawLine(left, top, right, top, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        float textSize = paint.getTextSize();
        for (int i = 0; i <= LABEL_COUNT; i++) {
            float fraction = (float) i / LABEL_COUNT;
            float yValue = axisLeft.getAxisMinimum() + (axisLeft.getAxisMaximum() - axisLeft.getAxisMinimum()) * fraction;
            float y = bottom - (bottom - top) * fraction + textSize / 3f;
            if (showsLabels(axisLeft)) {
                paint.setColor(axisLeft.getTextColor());
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(axisLeft.getFormattedLabel(yValue), left - 2f * density, y, paint);
            }
            if (showsLabels(axisRight)) {
                float rightValue = axisRight.getAxisMinimum() + (axisRight.getAxisMaximum() - axisRight.getAxisMinimum()) * fraction;
                paint.setColor(axisRight.getTextColor());
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(axisRight.getFormattedLabel(rightValue), right + 2f * density, y, paint);
            }
            if (showsLabels(xAxis)) {
                float xValue = xAxis.getAxisMinimum() + (xAxis.getAxisMaximum() - xAxis.getAxisMinimum()) * fraction;
                String label = xAxis.getFormattedLabel(xValue);
                float x = left + (right - left) * fraction;
                paint.setColor(xAxis.getTextColor());
                paint.setTextAlign(Paint.Align.CENTER);
                if (atBottom) drawRotated(canvas, label, x, bottom + textSize * 1.2f);
                if (atTop) drawRotated(canvas, label, x, top - textSize * 0.4f);
            }
        }
    }

    private void drawRotated(Canvas canvas, String text, float x, float y) {
        int saved = canvas.save();
        canvas.rotate(xAxis.getLabelRotationAngle(), x, y);
        canvas.drawText(text, x, y, paint);
        canvas.restoreToCount(saved);
    }

    /** A touch picks the entry nearest in x among the data sets that allow highlighting. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the highlight is handled: there is no dragging, pinch zoom or double-tap zoom as in
        // MPAndroidChart, and no selection listener is called.
        if (!touchEnabled || !hasData()) return false;
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) return true;
        prepare();
        Entry best = null;
        int bestSet = -1;
        float bestDistance = Float.MAX_VALUE;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSets().get(s);
            if (!set.isHighlightEnabled()) continue;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float distance = Math.abs(pixelX(e.getX()) - event.getX());
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = e;
                    bestSet = s;
                }
            }
        }
        highlighted = best;
        if (best != null && marker != null) {
            marker.refreshContent(best, new Highlight(best.getX(), best.getY(), bestSet));
        }
        invalidate();
        return true;
    }
}
