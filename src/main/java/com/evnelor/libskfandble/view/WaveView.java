/*
 * spawn reposts itself every duration/3 ms while running, adding one start time each round. onDraw
 * turns each start time into a circle whose radius and fade come from its age, and keeps redrawing
 * every 16 ms while any circle is alive. start and stopImmediately must be called on the UI
 * thread, as start runs the first spawn step directly and it calls invalidate.
 */
package com.evnelor.libskfandble.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Ripples: while running, a circle starts from the centre every duration/3 ms and grows to the
 * view's edge over duration ms, fading out.
 */
public class WaveView extends View {
    private long duration = 2000;
    private Interpolator interpolator = new LinearInterpolator();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Start times in ms, oldest first; onDraw removes those older than duration.
     */
    private final List<Long> starts = new ArrayList<>();
    private boolean running;

    private final Runnable spawn = new Runnable() {
        @Override
        public void run() {
            // Ends the chain when stopImmediately ran between two posts.
            if (!running) return;
            starts.add(System.currentTimeMillis());
            invalidate();
            // With the default 2000 ms a new ring starts every 666 ms, so about three are visible
            // at once.
            postDelayed(this, duration / 3);
        }
    };

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Applies from the next spawn and draw; rings already growing are redrawn at the new rate.
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setStyle(Paint.Style style) {
        paint.setStyle(style);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void start() {
        if (running) return;
        running = true;
        // The first ring starts at once and the rest follow through postDelayed.
        spawn.run();
    }

    public void stopImmediately() {
        running = false;
        removeCallbacks(spawn);
        starts.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = System.currentTimeMillis();
        float max = Math.min(getWidth(), getHeight()) / 2f;
        int color = paint.getColor();
        // Walks backwards so that remove(i) doesn't shift elements still to be visited.
        for (int i = starts.size() - 1; i >= 0; i--) {
            // Age as a fraction: 1000 ms into a 2000 ms duration gives t = 0.5, so a linear
            // interpolator draws half the radius at alpha 127.
            float t = (now - starts.get(i)) / (float) duration;
            if (t >= 1) {
                starts.remove(i);
                continue;
            }
            float p = interpolator.getInterpolation(t);
            // setAlpha changes the paint's colour, so the colour saved before the loop is put back
            // afterwards and the next draw starts from full alpha.
            paint.setAlpha((int) (255 * (1 - p)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, max * p, paint);
        }
        paint.setColor(color);
        // About 60 redraws a second while rings remain; once all have expired the redraws stop
        // until spawn adds another.
        if (!starts.isEmpty()) postInvalidateDelayed(16);
    }
}
