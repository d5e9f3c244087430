/*
 * Draws a red polyline of the most recent sample buffer. setSamples stores the array handed over
 * by the recording thread and schedules a redraw, and onDraw maps that array to one line segment
 * per pixel column.
 */
package com.zalrefen.audiotrimmer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the last buffer of recorded samples as a waveform across the view's width, centred
 * vertically and scaled to the 16-bit range.
 */
public class LiveWaveformView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private short[] mSamples;

    public LiveWaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.RED);
        mPaint.setStrokeWidth(2);
    }

    /**
     * Called from the recording thread with each captured buffer.
     */
    public void setSamples(short[] samples) {
        mSamples = samples;
        // postInvalidate is used rather than invalidate because this runs off the UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The field is read once into a local, so a buffer swapped in mid-draw cannot mix two
        // arrays.
        short[] samples = mSamples;
        int width = getWidth();
        if (samples == null || samples.length == 0 || width < 2) {
            return;
        }
        float centreY = getHeight() / 2f;
        // One line from each x to the next, each point the sample that falls at that x.
        float[] points = new float[(width - 1) * 4];
        for (int x = 0; x < width - 1; x++) {
            points[x * 4] = x;
            // x * length / width spreads the samples across the width: 1024 samples on 512 pixels
            // take every second sample. A full-scale sample reaches the edge: 16384 at a height of
            // 200 gives y = 100 - 50 = 50.
            points[x * 4 + 1] = centreY - samples[x * samples.length / width] * centreY / 32768f;
            points[x * 4 + 2] = x + 1;
            points[x * 4 + 3] = centreY - samples[(x + 1) * samples.length / width] * centreY / 32768f;
        }
        canvas.drawLines(points, mPaint);
    }
}
