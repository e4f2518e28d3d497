/*
 * Stand-in for the drawing view of the com.divyanshu.draw library, which no registry here serves.
 * Written from MainActivity's calls: strokes by touch, setColor, setStrokeWidth, setAlpha (0..100,
 * percent of opaque), undo, redo and clearCanvas. Touches still reach the View's click listeners.
 */
package com.divyanshu.draw.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Keeps only its list of strokes and draws them; unlike the library's view, it offers no getBitmap
 * for saving the drawing.
 */
public class DrawView extends View {

    private final ArrayList<Stroke> strokes = new ArrayList<>();
    private final ArrayList<Stroke> undone = new ArrayList<>();
    private Stroke current;
    private int color = Color.BLACK;
    private int alpha = 255;
    private float strokeWidth = 5;

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The colour's RGB; its opacity comes from setAlpha. */
    public void setColor(int color) {
        this.color = color;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    /** Opacity of the next strokes, as a percent of opaque (0..100). */
    public void setAlpha(int percent) {
        alpha = percent * 255 / 100;
    }

    public void undo() {
        if (!strokes.isEmpty()) {
            undone.add(strokes.remove(strokes.size() - 1));
            invalidate();
        }
    }

    public void redo() {
        if (!undone.isEmpty()) {
            strokes.add(undone.remove(undone.size() - 1));
            invalidate();
        }
    }

    public void clearCanvas() {
        strokes.clear();
        undone.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Stroke stroke : strokes) {
            canvas.drawPath(stroke.path, stroke.paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                current = new Stroke(color, alpha, strokeWidth);
                current.path.moveTo(x, y);
                strokes.add(current);
                undone.clear();
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (current != null) {
                    current.path.lineTo(x, y);
                }
                break;
        }
        invalidate();
        return true;
    }

    private static class Stroke {
        final Path path = new Path();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Stroke(int color, int alpha, float width) {
            paint.setColor(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)));
            paint.setStrokeWidth(width);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }
    }
}
