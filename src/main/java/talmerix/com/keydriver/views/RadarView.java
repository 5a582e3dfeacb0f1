/*
 * startAnimation posts a runnable that advances the sweep angle and redraws each frame. The
 * runnable keeps rescheduling itself until the view is detached, which clears the running flag and
 * removes it. setShowCircles only toggles whether the rings are drawn under the sweep.
 */
package talmerix.com.keydriver.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The waiting screen's radar: rings around the centre and a turning sweep.
 */
public class RadarView extends View {

    private static final int RINGS = 4;
    private static final long FRAME_MS = 40;
    /**
     * 4 degrees every 40 ms is 100 degrees a second, a full turn in 3.6 seconds.
     */
    private static final float STEP_DEGREES = 4;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean showCircles = false;
    private boolean running = false;
    /**
     * Kept in [0, 360) by the modulo in turn.
     */
    private float angle = 0;

    private final Runnable turn = new Runnable() {
        @Override
        public void run() {
            angle = (angle + STEP_DEGREES) % 360;
            invalidate();
            // Reposts only while running, so clearing the flag ends the loop after the current
            // frame.
            if (running) {
                postDelayed(this, FRAME_MS);
            }
        }
    };

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        ringPaint.setColor(0x8000A000);
        sweepPaint.setColor(0x4000C000);
    }

    public void setShowCircles(boolean showCircles) {
        this.showCircles = showCircles;
        invalidate();
    }

    public void startAnimation() {
        // The guard stops a second call from posting another runnable, which would double the
        // speed.
        if (!running) {
            running = true;
            postDelayed(turn, FRAME_MS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the loop and drops the pending frame, so no posted runnable outlives the view's
        // window.
        running = false;
        removeCallbacks(turn);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Fits the smaller side: a 400 by 300 view gives cx 200, cy 150, radius 150.
        float radius = Math.min(cx, cy);
        if (showCircles) {
            for (int i = 1; i <= RINGS; i++) {
                // Evenly spaced rings: with a radius of 200, their radii are 50, 100, 150 and 200.
                canvas.drawCircle(cx, cy, radius * i / RINGS, ringPaint);
            }
        }
        // A 30-degree wedge that starts at the current angle; useCenter true fills it as a pie
        // slice.
        canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, angle, 30, true, sweepPaint);
    }
}
