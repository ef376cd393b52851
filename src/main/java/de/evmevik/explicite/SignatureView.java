/*
 * Paints finger strokes on top of an optional bitmap loaded from a file. A touch-down starts a new
 * subpath and adds a filled dot, and each move extends that subpath with a straight line. onDraw
 * paints the bitmap first, then the strokes, then the dots. clear() resets all three layers, and
 * isBlank() checks only the bitmap and the stroke path.
 */
package de.evmevik.explicite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SignatureView extends View
{
    @SuppressWarnings("FieldCanBeLocal")
    private final float dotRadius = 3.0f;

    private final Paint strokePaint = new Paint();
    private final Paint fillPaint = new Paint();
    private final Path  strokePath = new Path();
    private final Path  dotPath    = new Path();

    /**
     * This holds what setSignature decoded, and stays null when no file was loaded or decoding
     * failed.
     */
    private Bitmap      background;


    public SignatureView(Context context)
    {
        super(context);
        initPaints();
    }

    public SignatureView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPaints();
    }

    public SignatureView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initPaints();
    }


    private void initPaints()
    {

        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        // A stroke width of 6 matches the dot diameter of 2 × 3.0, and round caps end each line
        // like a dot.
        strokePaint.setStrokeWidth(6);


        fillPaint.setAntiAlias(true);
        fillPaint.setColor(Color.BLACK);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (background != null) canvas.drawBitmap(background, 0, 0, null);

        canvas.drawPath(strokePath, strokePaint);
        canvas.drawPath(dotPath,    fillPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float eventX = event.getX();
        float eventY = event.getY();

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // The dot makes a tap without movement leave a mark, because the stroke path alone
                // would draw nothing for it.
                dotPath.addCircle(eventX, eventY, dotRadius, Path.Direction.CW);
                // moveTo starts a new subpath, so separate strokes are not joined by a line.
                strokePath.moveTo(eventX, eventY);
                // Returning true on down is what makes the view receive the later move and up
                // events of the gesture.
                return true;

            case MotionEvent.ACTION_MOVE:
                strokePath.lineTo(eventX, eventY);
                break;

            case MotionEvent.ACTION_UP:
                break;

            // Other actions, such as cancel, are not consumed and cause no redraw.
            default:
                return false;
        }

        invalidate();
        return true;
    }

    public void setSignature(String fullPath)
    {
        background = BitmapFactory.decodeFile(fullPath);
        // postInvalidate rather than invalidate lets this be called from any thread.
        postInvalidate();
    }

    public boolean isBlank()
    {
        return background == null && strokePath.isEmpty();
    }

    public void clear()
    {
        background = null;
        strokePath.reset();
        dotPath.reset();
        postInvalidate();
    }
}
