/*
 * Draws and drives a circular progress control. onDraw derives the ring radius, the arc sweep and
 * the pointer position from progress and max. onTouchEvent takes a press only near the ring and
 * turns each touch point into an angle in followTouch. Every change, from the user or from
 * setProgress, goes through changeProgress, which clamps the value and calls the listener only
 * when the value actually changes.
 */
package com.player.tubevideo.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round seek bar: a circle track, the progress as an arc from the top going clockwise, and a
 * pointer at its end that the user turns. The progress follows the angle of the touch.
 */
public class CircularSeekBar extends View {

    /** Told when a touch on the pointer ends or starts and when the progress changes, as SeekBar's listener. */
    public interface OnSeekBarChangeListener {
        void onStopTrackingTouch(CircularSeekBar seekBar);

        void onStartTrackingTouch(CircularSeekBar seekBar);

        void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser);
    }

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circleRect = new RectF();
    /**
     * Pixels per dp, read once; every stroke width, radius and touch tolerance below is a dp value
     * multiplied by this.
     */
    private final float density;

    /**
     * setMax keeps this at 1 or more, so the divisions in onDraw and followTouch never divide by
     * zero.
     */
    private int max = 100;
    private int progress;
    private int pointerAlphaOnTouch = 255;
    /**
     * True from a press taken on the ring until ACTION_UP or ACTION_CANCEL; moves are followed
     * only while it holds.
     */
    private boolean touching;
    private OnSeekBarChangeListener listener;

    public CircularSeekBar(Context context) {
        this(context, null);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(4 * density);
        circlePaint.setColor(Color.GRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(4 * density);
        progressPaint.setColor(Color.BLUE);
        pointerPaint.setColor(Color.BLUE);
        haloPaint.setColor(Color.CYAN);
    }

    public void setCircleColor(int color) { circlePaint.setColor(color); invalidate(); }

    public void setCircleProgressColor(int color) { progressPaint.setColor(color); invalidate(); }

    public void setPointerColor(int color) { pointerPaint.setColor(color); invalidate(); }

    public void setPointerHaloColor(int color) { haloPaint.setColor(color); invalidate(); }

    /** The halo's alpha while the pointer is held: the alpha byte of the given colour. */
    public void setPointerAlphaOnTouch(int color) { pointerAlphaOnTouch = Color.alpha(color); }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) { this.listener = listener; }

    public int getMax() { return max; }

    /**
     * Values of zero or less become 1, then the current progress is clamped again: progress 80
     * with setMax(50) becomes 50, and the listener hears fromUser false.
     */
    public void setMax(int max) {
        this.max = max > 0 ? max : 1;
        setProgress(progress);
    }

    public int getProgress() { return progress; }

    public void setProgress(int progress) { changeProgress(progress, false); }

    private void changeProgress(int value, boolean fromUser) {
        // Clamps into 0..max, so 130 with max 100 becomes 100; an unchanged value neither redraws
        // nor notifies.
        value = Math.max(0, Math.min(max, value));
        if (value != progress) {
            progress = value;
            invalidate();
            if (listener != null) listener.onProgressChanged(this, progress, fromUser);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float haloRadius = 12 * density;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - haloRadius;
        circleRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawCircle(cx, cy, radius, circlePaint);
        // Progress 25 of 100 sweeps 90 degrees from the top. The pointer angle subtracts 90
        // because canvas angles start at the 3 o'clock position, so the pointer lands at cx +
        // radius, cy.
        float sweep = 360f * progress / max;
        canvas.drawArc(circleRect, -90, sweep, false, progressPaint);
        double angle = Math.toRadians(sweep - 90);
        float px = cx + (float) (radius * Math.cos(angle)), py = cy + (float) (radius * Math.sin(angle));
        // Setting the alpha after the colour replaces the colour's own alpha: 100 at rest, and the
        // touch alpha while the pointer is held.
        haloPaint.setAlpha(touching ? pointerAlphaOnTouch : 100);
        canvas.drawCircle(px, py, haloRadius, haloPaint);
        canvas.drawCircle(px, py, 7 * density, pointerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the ring (not its middle or the corners) takes the pointer.
                float radius = Math.min(getWidth(), getHeight()) / 2f - 12 * density;
                float distance = (float) Math.hypot(dx, dy);
                // In a 200-pixel square at density 1 the ring radius is 88, so presses 64 to 112
                // pixels from the centre are taken; returning false on a miss leaves the event to
                // other views.
                if (Math.abs(distance - radius) > 24 * density) return false;
                touching = true;
                if (listener != null) listener.onStartTrackingTouch(this);
                followTouch(dx, dy, false);
                // Returning true claims the gesture, so the later moves and the up arrive here.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touching) followTouch(dx, dy, true);
                return touching;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!touching) return false;
                touching = false;
                invalidate();
                if (listener != null) listener.onStopTrackingTouch(this);
                return true;
        }
        return false;
    }

    /** Angle from the top, clockwise, as progress. A drag never jumps across the top between 0 and max. */
    private void followTouch(float dx, float dy, boolean dragging) {
        // atan2 of (dx, -dy) puts 0 at the top and grows clockwise because screen y points down: a
        // touch straight to the right gives 90 degrees, which is a quarter of max.
        double degrees = Math.toDegrees(Math.atan2(dx, -dy));
        if (degrees < 0) degrees += 360;
        int value = (int) Math.round(degrees / 360 * max);
        // With max 100 and progress 95, a drag past the top gives about 2; that jump of 93 exceeds
        // 50 and is ignored. A first press, with dragging false, may jump anywhere.
        if (dragging && Math.abs(value - progress) > max / 2) return;
        changeProgress(value, true);
    }
}
