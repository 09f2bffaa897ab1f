/*
 * Draws the gauge in onDraw from the view's size alone: a cap at the right or top, an outlined
 * body, and an inner fill whose length follows value. The setters clamp or store their value and
 * call invalidate, so the next draw uses it.
 */
package com.evnelor.libskfandble.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A battery gauge: an outline with a cap, filled to the charge (0..1); the fill turns red below
 * 20 %.
 */
public class LBattery extends View {
    public enum BatteryOrientation {HORIZONTAL, VERTICAL}

    private BatteryOrientation orientation = BatteryOrientation.HORIZONTAL;
    private float value;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LBattery(Context context) {
        this(context, null);
    }

    public LBattery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBatteryOrientation(BatteryOrientation orientation) {
        this.orientation = orientation;
        invalidate();
    }

    public void setValue(float value) {
        this.value = Math.max(0, Math.min(1, value));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // s is the stroke width, a twelfth of the shorter side and at least 2 px; e.g. a 120×48
        // view gives s = 4.
        float w = getWidth(), h = getHeight(), s = Math.max(2, Math.min(w, h) / 12);
        boolean hor = orientation == BatteryOrientation.HORIZONTAL;
        // The cap depth is a twelfth of the long axis (10 px for that 120 px wide view) and is
        // taken off the far end of the body.
        float cap = hor ? w / 12 : h / 12;
        RectF body = hor ? new RectF(s, s, w - cap - s, h - s) : new RectF(s, cap + s, w - s, h - s);
        paint.setColor(Color.DKGRAY);
        paint.setStyle(Paint.Style.FILL);
        // The cap is drawn before the body outline, so the outline paints over the place where
        // they meet.
        canvas.drawRect(hor ? new RectF(w - cap - s, h / 3, w - s / 2, 2 * h / 3) : new RectF(w / 3, s / 2, 2 * w / 3, cap + s), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(s);
        canvas.drawRect(body, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(value < 0.2f ? Color.RED : Color.rgb(0x2E, 0x9E, 0x3E));
        // Inset by s from the body rect: the stroke is centred on that rect and reaches only s/2
        // inward, so a gap of s/2 surrounds the fill.
        RectF in = new RectF(body.left + s, body.top + s, body.right - s, body.bottom - s);
        // Horizontal fills from the left and vertical from the bottom; at value 0.5, half the
        // inner width or height is painted.
        if (hor) in.right = in.left + in.width() * value;
        else in.top = in.bottom - in.height() * value;
        canvas.drawRect(in, paint);
    }
}
