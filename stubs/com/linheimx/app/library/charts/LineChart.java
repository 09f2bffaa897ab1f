// Stand-in for LChart's LineChart (com.linheimx.app.library, not served by any registry): a View that holds
// its Lines and draws them in the current viewport, with axis labels and units, a highlight on the tapped
// point, horizontal dragging, and an observer link (a preview chart shows the observed chart's lines and
// marks its viewport).
package com.linheimx.app.library.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.linheimx.app.library.data.Entry;
import com.linheimx.app.library.data.Line;
import com.linheimx.app.library.data.Lines;
import com.linheimx.app.library.model.HighLight;
import com.linheimx.app.library.model.XAxis;
import com.linheimx.app.library.model.YAxis;
import com.linheimx.app.library.utils.RectD;

import java.util.ArrayList;
import java.util.List;

public class LineChart extends View {
    private static final int[] COLORS = {Color.rgb(33, 150, 243), Color.rgb(244, 67, 54), Color.rgb(76, 175, 80)};
    private static final int TICKS = 5;

    private final XAxis xAxis = new XAxis();
    private final YAxis yAxis = new YAxis();
    private final HighLight highLight = new HighLight();
    private Lines lines;
    private RectD viewPort = new RectD(0, 1, 1, 0);
    private Entry highlighted;
    private LineChart observed;
    private final List<LineChart> observers = new ArrayList<>();

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX, lastX;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(1.5f * density);
        axisPaint.setColor(Color.DKGRAY);
        axisPaint.setStrokeWidth(density);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(10 * density);
        markPaint.setColor(Color.argb(60, 255, 152, 0));
    }

    public XAxis get_XAxis() {
        return xAxis;
    }

    public YAxis get_YAxis() {
        return yAxis;
    }

    public HighLight get_HighLight() {
        return highLight;
    }

    public void setLines(Lines lines) {
        this.lines = lines;
        highlighted = null;
        notifyDataChanged();
    }

    public Lines getlines() {
        return lines;
    }

    public void clearData() {
        lines = null;
        highlighted = null;
        notifyDataChanged();
    }

    /** Fits the viewport to the lines' range (Y bounds as the lines hold them). */
    public void notifyDataChanged() {
        RectD r = null;
        if (lines != null) {
            for (Line line : lines.getLines()) {
                if (line.getEntries().isEmpty()) continue;
                if (r == null) {
                    r = new RectD(line.getmXMin(), line.getmYMax(), line.getmXMax(), line.getmYMin());
                } else {
                    r.left = Math.min(r.left, line.getmXMin());
                    r.right = Math.max(r.right, line.getmXMax());
                    r.top = Math.max(r.top, line.getmYMax());
                    r.bottom = Math.min(r.bottom, line.getmYMin());
                }
            }
        }
        set_currentViewPort(r == null ? new RectD(0, 1, 1, 0) : r);
    }

    public RectD get_currentViewPort() {
        return new RectD(viewPort.left, viewPort.top, viewPort.right, viewPort.bottom);
    }

    public void set_currentViewPort(RectD r) {
        viewPort = new RectD(r.left, r.top, r.right, r.bottom);
        if (viewPort.width() <= 0) {
            viewPort.left -= 0.5;
            viewPort.right += 0.5;
        }
        if (viewPort.height() <= 0) {
            viewPort.top += 0.5;
            viewPort.bottom -= 0.5;
        }
        for (LineChart ob : observers) ob.invalidate();
        invalidate();
    }

    /** This chart follows {@code chart}: it shows that chart's lines and marks that chart's viewport. */
    public void registObserver(LineChart chart) {
        observed = chart;
        chart.observers.add(this);
    }

    public void notifyDataChanged_FromOb(LineChart chart) {
        lines = chart.getlines();
        xAxis.set_unit(chart.get_XAxis().get_unit());
        yAxis.set_unit(chart.get_YAxis().get_unit());
        highlighted = null;
        notifyDataChanged();
    }

    private float left() {
        return textPaint.getTextSize() * 4;
    }

    private float bottomEdge() {
        return getHeight() - textPaint.getTextSize() * 2;
    }

    private float px(double x) {
        return (float) (left() + (x - viewPort.left) / viewPort.width() * (getWidth() - left() - 8));
    }

    private float py(double y) {
        float top = textPaint.getTextSize();
        return (float) (bottomEdge() - (y - viewPort.bottom) / viewPort.height() * (bottomEdge() - top));
    }

    private double dataX(float px) {
        return viewPort.left + (px - left()) / (getWidth() - left() - 8) * viewPort.width();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() <= left() || bottomEdge() <= 0) return;
        float l = left(), b = bottomEdge(), r = getWidth() - 8;
        canvas.drawLine(l, b, r, b, axisPaint);
        canvas.drawLine(l, textPaint.getTextSize(), l, b, axisPaint);
        for (int i = 0; i <= TICKS; i++) {
            double x = viewPort.left + viewPort.width() * i / TICKS;
            double y = viewPort.bottom + viewPort.height() * i / TICKS;
            canvas.drawText(xAxis.get_ValueAdapter().value2String(x), px(x), b + textPaint.getTextSize(), textPaint);
            canvas.drawText(yAxis.get_ValueAdapter().value2String(y), 0, py(y), textPaint);
        }
        canvas.drawText(xAxis.get_unit(), r - textPaint.measureText(xAxis.get_unit()), getHeight() - 2, textPaint);
        canvas.drawText(yAxis.get_unit(), l + 4, textPaint.getTextSize(), textPaint);
        if (observed != null) {
            RectD o = observed.viewPort;
            canvas.drawRect(Math.max(l, px(o.left)), py(o.top), Math.min(r, px(o.right)), py(o.bottom), markPaint);
        }
        canvas.save();
        canvas.clipRect(l, 0, r, b);
        if (lines != null) {
            int c = 0;
            for (Line line : lines.getLines()) {
                linePaint.setColor(COLORS[c++ % COLORS.length]);
                Path path = new Path();
                boolean first = true;
                for (Entry e : line.getEntries()) {
                    if (first) path.moveTo(px(e.getX()), py(e.getY()));
                    else path.lineTo(px(e.getX()), py(e.getY()));
                    first = false;
                    if (line.isDrawCircle()) canvas.drawCircle(px(e.getX()), py(e.getY()), line.getCircleR(), linePaint);
                }
                canvas.drawPath(path, linePaint);
            }
        }
        canvas.restore();
        if (highlighted != null) {
            float hx = px(highlighted.getX()), hy = py(highlighted.getY());
            canvas.drawLine(hx, textPaint.getTextSize(), hx, b, axisPaint);
            canvas.drawLine(l, hy, r, hy, axisPaint);
            String label = highLight.getxValueAdapter().value2String(highlighted.getX()) + "  "
                    + highLight.getyValueAdapter().value2String(highlighted.getY());
            canvas.drawText(label, Math.min(hx + 4, r - textPaint.measureText(label)), Math.max(hy - 4, textPaint.getTextSize() * 2), textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                double dx = dataX(lastX) - dataX(event.getX());
                lastX = event.getX();
                RectD v = get_currentViewPort();
                v.left += dx;
                v.right += dx;
                set_currentViewPort(v);
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getX() - downX) < 10) highlight(dataX(event.getX()));
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void highlight(double x) {
        if (!highLight.isEnable() || lines == null) return;
        Entry best = null;
        for (Line line : lines.getLines()) {
            for (Entry e : line.getEntries()) {
                if (best == null || Math.abs(e.getX() - x) < Math.abs(best.getX() - x)) best = e;
            }
        }
        highlighted = best;
        invalidate();
    }
}
