package com.tornerel.ads.exchange.inner.vast;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress ring. Style 0 draws a stroked arc, style 1 a filled pie.
 */
public class RoundProgressBar extends View {
    private static final int STROKE = 0;
    private static final int FILL = 1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private float roundWidth = 6f;
    private int circleColor = 0xFF888888;
    private int circleProgressColor = 0xFFFFFFFF;
    private int style = STROKE;
    private boolean textIsDisplayable = true;
    /**
     * Setters keep max at least 1 and progress within 0 to max.
     */
    private int max = 100;
    private int progress;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // Shrinks by half the stroke so the ring stays inside the view: a 100 by 80 view with
        // width 6 gives radius 40 - 3 = 37.
        float radius = Math.min(getWidth(), getHeight()) / 2f - roundWidth / 2f;
        // A view too small for the stroke draws nothing.
        if (radius <= 0) {
            return;
        }

        // Background ring.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(roundWidth);
        paint.setColor(circleColor);
        canvas.drawCircle(centerX, centerY, radius, paint);

        // Progress arc or pie, starting at the top.
        float sweep = 360f * progress / max;
        paint.setColor(circleProgressColor);
        oval.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        // Any style other than 1 draws the stroked arc.
        if (style == FILL) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawArc(oval, -90, sweep, true, paint);
        } else {
            canvas.drawArc(oval, -90, sweep, false, paint);
        }

        if (textIsDisplayable) {
            // The long cast keeps progress * 100 from overflowing int; progress 30 of max 40 shows
            // 75%.
            int percent = (int) ((long) progress * 100 / max);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0);
            // On the filled pie the text takes the ring colour so it stands out from the pie.
            paint.setColor(style == FILL ? circleColor : circleProgressColor);
            paint.setTextSize(radius * 0.6f);
            paint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Ascent is negative and descent positive, so this puts the text's vertical middle on
            // centerY.
            float baseline = centerY - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(percent + "%", centerX, baseline, paint);
        }
    }

    public void setRoundWidth(float roundWidth) {
        this.roundWidth = roundWidth;
        invalidate();
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
        invalidate();
    }

    public void setCircleProgressColor(int circleProgressColor) {
        this.circleProgressColor = circleProgressColor;
        invalidate();
    }

    /**
     * 0 for a stroked arc, 1 for a filled pie.
     */
    public void setStyle(int style) {
        this.style = style;
        invalidate();
    }

    public void setTextIsDisplayable(boolean textIsDisplayable) {
        this.textIsDisplayable = textIsDisplayable;
        invalidate();
    }

    /**
     * Sets the maximum; values below 1 are treated as 1.
     */
    public void setMax(int max) {
        // Keeps the divisions in onDraw from dividing by zero.
        this.max = Math.max(1, max);
        // Lowering the maximum pulls progress down with it.
        if (progress > this.max) {
            progress = this.max;
        }
        invalidate();
    }

    /**
     * Sets the progress, clamped to [0, max]. Safe to call from any thread.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, max));
        // postInvalidate, unlike invalidate, may be called off the UI thread.
        postInvalidate();
    }
}
