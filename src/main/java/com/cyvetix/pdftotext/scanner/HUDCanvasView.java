/*
 * Draws a stack of shapes over the area inside the view's padding. addElement wraps a Shape with a
 * fill Paint and an optional outline Paint and appends it. onDraw shifts the canvas past the
 * padding, resizes each shape to the remaining width and height, and draws its fill and then its
 * outline. Neither addElement nor clearElements calls invalidate(), so changes appear on the next
 * draw.
 */
package com.cyvetix.pdftotext.scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class HUDCanvasView
        extends View
{
    /**
     * Elements are drawn in insertion order, so later ones paint over earlier ones.
     */
    private ArrayList<HudElement> elements = new ArrayList();

    public HUDCanvasView( Context context )
    {
        super( context );
    }

    public HUDCanvasView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public HUDCanvasView( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
    }

    public HudElement addElement( Shape myShape, Paint fillPaint, Paint outlinePaint )
    {
        HudElement newElement = new HudElement( myShape, fillPaint, outlinePaint );
        elements.add( newElement );
        return newElement;
    }

    public void clearElements()
    {
        elements.clear();
    }

    @Override
    protected void onDraw( Canvas canvas )
    {
        super.onDraw( canvas );

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        // For a 400-pixel width with 16 left and 24 right padding, the shapes get 360.
        int useableWidth = getWidth() - ( paddingLeft + paddingRight );
        int useableHeight = getHeight() - ( paddingTop + paddingBottom );

        // save and restore keep the translation from reaching later drawing on the same canvas.
        canvas.save();
        canvas.translate( paddingLeft, paddingTop );
        for ( HudElement element : elements )
        {
            // Each shape is resized on every draw, so it follows the view's current size.
            element.getShape().resize( useableWidth, useableHeight );
            element.draw( canvas );
        }
        canvas.restore();
    }

    public class HudElement
    {

        private final Shape shape;
        private final Paint fillPaint;
        private final Paint strokePaint;

        public HudElement( Shape myShape, Paint fillPaint, Paint outlinePaint )
        {
            shape = myShape;
            this.fillPaint = fillPaint;
            strokePaint = outlinePaint;
            // The outline is optional
            if ( strokePaint != null )
            {
                // This sets the style on the caller's Paint object itself, so the caller's Paint
                // is changed too.
                strokePaint.setStyle( Paint.Style.STROKE );
            }
        }

        public void draw( Canvas canvas )
        {
            // The fill is drawn first, so the outline lands on top of it.
            shape.draw( canvas, fillPaint );
            if ( strokePaint != null )
            {
                shape.draw( canvas, strokePaint );
            }
        }

        public Shape getShape()
        {
            return shape;
        }
    }
}
