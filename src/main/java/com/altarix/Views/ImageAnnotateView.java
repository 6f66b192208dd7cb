/*
 * Lets the user draw freehand strokes over the image. Each ACTION_DOWN starts a new Path and
 * stores it in a Line, together with a BrushStyle snapshot of the current colour and size. Later
 * move and up events extend that same Path in place. onDraw repaints every Line in list order with
 * the one shared Paint, so setColor and setBrushSize only affect strokes begun afterwards.
 */
package com.altarix.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.altarix.models.ImageAnnotation.BrushStyle;
import com.altarix.models.ImageAnnotation.Line;

import java.util.ArrayList;

/**
 * An image the user draws on: each touch stroke becomes a Line with the colour and brush size of
 * the moment, drawn over the image.
 */
public class ImageAnnotateView extends ImageView {

    private final ArrayList<Line> lines = new ArrayList<Line>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.RED;
    private int brushSize = 10;
    /**
     * The stroke in progress. It is the same object the last Line holds, so lineTo calls on it
     * show up in lines without adding it again.
     */
    private Path path;

    public ImageAnnotateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Line line : lines) {
            paint.setColor(line.getBrushStyle().getColor());
            paint.setStrokeWidth(line.getBrushStyle().getSize());
            canvas.drawPath(line.getPath(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                path = new Path();
                path.moveTo(x, y);
                lines.add(new Line(new BrushStyle(color, brushSize), path));
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Move and up events both append the touch point to the stroke begun at
                // ACTION_DOWN.
                path.lineTo(x, y);
                break;
            default:
                // Other actions, such as cancel or extra pointers, are not consumed and trigger no
                // redraw.
                return false;
        }
        invalidate();
        return true;
    }

    /** Removes the last stroke. */
    public void undo() {
        if (!lines.isEmpty()) {
            lines.remove(lines.size() - 1);
            invalidate();
        }
    }

    /** Colour of the strokes drawn from now on. */
    public void setColor(int color) {
        this.color = color;
    }

    public int getBrushSize() {
        return brushSize;
    }

    /** Width of the strokes drawn from now on. */
    public void setBrushSize(int brushSize) {
        this.brushSize = brushSize;
    }
}
