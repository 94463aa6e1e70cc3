/*
 * Custom view that draws a gray 270-degree track and, over it, a blue arc whose sweep is
 * proportional to progress, plus two centred texts. The setters store a value and call invalidate,
 * so onDraw repaints from the fields. All geometry is recomputed from the smaller side of the view
 * on every draw, so the gauge always fits a square anchored at the top-left corner.
 */
package com.brinotor.mbscanner.shared;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Signal meter: an open arc filled by progress (0-100), the progress text in the middle and a
 * bottom text under it.
 */
public class ArcProgress extends View {
    /**
     * Canvas angles run clockwise from three o'clock, so the arc starts at lower left and ends at
     * lower right (135 + 270 = 405, that is 45), which leaves the gap at the bottom.
     */
    public static final float START_ANGLE = 135f;
    public static final float SWEEP_ANGLE = 270f;

    public int progress;
    public String progressText = "";
    public String bottomText = "";

    public final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.GRAY);
    }

    public void setProgress(int progress) {
        // Clamps to 0..100, so -50 becomes 0 and 150 becomes 100, and the sweep can never exceed
        // the track.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setProgressText(String progressText) {
        this.progressText = progressText;
        invalidate();
    }

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // For a 240 px square the stroke is 20 and the bounds run from 20 to 220, so a stroke
        // centred on the oval edge stays inside the view.
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12f;
        arcPaint.setStrokeWidth(stroke);
        bounds.set(stroke, stroke, size - stroke, size - stroke);

        arcPaint.setColor(Color.LTGRAY);
        canvas.drawArc(bounds, START_ANGLE, SWEEP_ANGLE, false, arcPaint);
        arcPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        // SWEEP_ANGLE is a float, so the sweep is not truncated; progress 50 sweeps 135 degrees.
        canvas.drawArc(bounds, START_ANGLE, SWEEP_ANGLE * progress / 100f, false, arcPaint);

        textPaint.setTextSize(size / 4f);
        // Putting the baseline a third of the text size below the centre lowers the text so it
        // looks vertically centred.
        canvas.drawText(progressText, size / 2f, size / 2f + textPaint.getTextSize() / 3f, textPaint);
        textPaint.setTextSize(size / 7f);
        canvas.drawText(bottomText, size / 2f, size - stroke, textPaint);
    }
}
