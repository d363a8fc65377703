/*
 * Draws and drives a round progress control that holds an integer from 0 to MAX. It draws a grey
 * ring, a red arc clockwise from the top, and a thumb dot at the arc's end. Touches become an
 * angle around the view centre and then a progress value. Every change, from code or from touch,
 * passes through the private setProgress, which clamps the value, skips repeats, redraws and tells
 * the listener whether the user caused it. The view measures itself square.
 */
package com.velderel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round seek bar from 0 to 60. The progress is drawn as an arc clockwise from the top, and a
 * touch sets it from the angle of the finger around the centre.
 */
public class CircularSeekBar extends View {

    private static final int MAX = 60;

    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(CircularSeekBar seekBar);

        void onStopTrackingTouch(CircularSeekBar seekBar);
    }

    /**
     * Stays within 0..MAX, since every write goes through the clamping setProgress; it starts at
     * 0.
     */
    private int progress;
    private OnCircularSeekBarChangeListener listener;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    public CircularSeekBar(Context context) {
        super(context);
        initPaints();
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public CircularSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        // The stroke is 8dp converted to pixels, for example 16px on a density-2 screen. onDraw
        // reuses the same width as the thumb radius.
        float stroke = 8 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.parseColor("#BDBDBD"));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.parseColor("#D32F2F"));
        thumbPaint.setColor(Color.parseColor("#B71C1C"));
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Changes made from code reach the listener with fromUser set to false.
     */
    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    private void setProgress(int progress, boolean fromUser) {
        // Clamps out-of-range values, for example 75 to 60 and -3 to 0. An unchanged value then
        // returns early, with no redraw and no callback, so repeated MOVE events at the same angle
        // do not flood the listener.
        progress = Math.max(0, Math.min(MAX, progress));
        if (this.progress == progress)
            return;
        this.progress = progress;
        invalidate();
        if (listener != null)
            listener.onProgressChanged(this, progress, fromUser);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the smaller of the two default sizes on both axes, so a 300x500 offer becomes
        // 300x300 and the circle fits.
        int size = Math.min(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float thumbRadius = trackPaint.getStrokeWidth();
        // The ring is inset by the thumb radius so the dot, centred on the ring, stays inside the
        // view. For example, a 300px view with a 16px stroke gives a radius of 134.
        float radius = Math.min(getWidth(), getHeight()) / 2f - thumbRadius;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawOval(arcRect, trackPaint);
        // Progress 15 gives a 90° sweep from the top (-90°) to the right side. The thumb angle is
        // then 0 rad, so the dot sits at (cx + radius, cy).
        float sweep = 360f * progress / MAX;
        canvas.drawArc(arcRect, -90, sweep, false, progressPaint);
        double angle = Math.toRadians(sweep - 90);
        canvas.drawCircle(cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)), thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps parents such as scroll containers from taking the gesture while the finger
                // moves around the ring.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null)
                    listener.onStartTrackingTouch(this);
                setProgressFromTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                setProgressFromTouch(event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null)
                    listener.onStopTrackingTouch(this);
                return true;
        }
        // Any other action falls through to View's default handling.
        return super.onTouchEvent(event);
    }

    /**
     * The angle is measured clockwise from the top of the circle, so a full turn is MAX.
     */
    private void setProgressFromTouch(MotionEvent event) {
        double dx = event.getX() - getWidth() / 2f;
        double dy = event.getY() - getHeight() / 2f;
        // atan2(dx, -dy) swaps the usual arguments, so 0° points straight up and angles grow
        // clockwise, since screen y grows downward. A touch right of the centre (dx > 0, dy = 0)
        // gives 90°, which is progress 15. A touch on the left gives -90°, which becomes 270° and
        // progress 45.
        double degrees = Math.toDegrees(Math.atan2(dx, -dy));
        if (degrees < 0)
            degrees += 360;
        // Rounds to the nearest step, so 357° gives 59.5, which rounds to 60 (MAX), while 2° gives
        // 0.33, which rounds to 0.
        setProgress((int) Math.round(degrees * MAX / 360), true);
    }
}
