/*
 * Draws a scrolling amplitude trace: a baseline across the middle and one centred vertical bar per
 * sample, spaced 2 pixels apart. The sample list is created in onSizeChanged, so addSample before
 * the first layout does nothing, and each resize drops every sample. addSample does not request a
 * redraw, so a new sample appears at the next draw.
 */
package de.evmevik.explicite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import de.evmevik.mobilingressv3_1.R;

import java.util.ArrayList;
import java.util.List;

public class RecorderVisualizerView extends View
{
    private int width;
    private int height;
    private List<Float> samples;
    private final Paint paint = new Paint();

    public RecorderVisualizerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        width = w;
        height = h;
        // Capacity is one slot per 2 pixels of width.
        samples = new ArrayList<Float>(width / 2);
    }

    public void addSample(float amplitude)
    {
        if (samples == null) return;

        samples.add(amplitude);
        // one sample per 2 pixels; drop the oldest once the view is full
        if (samples.size() * 2 >= width) samples.remove(0);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        int middle = height / 2;
        paint.setStrokeWidth(1);
        canvas.drawLine(0, middle, width, middle, paint);

        // Before the first size change only the baseline is drawn.
        if (samples == null) return;

        paint.setStrokeWidth(2);
        float x = 0;
        for (float sample : samples)
        {
            // An amplitude of 15000 gives a bar as tall as half the view; e.g. height 200 makes
            // middle 100, and a sample of 7500 draws from y=125 to y=75.
            float sampleHeight = sample / 15000 * middle;
            // x is advanced before drawing, so the first bar sits at x=2 and the oldest sample is
            // leftmost.
            x += 2.0f;
            canvas.drawLine(x, middle + sampleHeight / 2, x, middle - sampleHeight / 2, paint);
        }
    }
}
