/*
 * Supplies MaskedImage with a mask bitmap: an opaque black rounded rectangle covering the whole
 * view, with a 5 dp corner radius converted to pixels by dipToPx.
 */
package com.yixia.vopen.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

public class RoundedCornersImage extends MaskedImage {
    private final int cornerRadius = 5;
    
    public RoundedCornersImage(Context context) {
        super(context);
    }


    public RoundedCornersImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public RoundedCornersImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public Bitmap createMask() {
        final int w = getWidth();
        final int h = getHeight();
        final Bitmap.Config conf = Bitmap.Config.ARGB_8888;

        Bitmap bitmap = null;

        // If the ARGB_8888 bitmap cannot be allocated, the OutOfMemoryError is caught and null is
        // returned instead of a mask.
        try {
	        bitmap = Bitmap.createBitmap(w, h, conf);
	        Canvas canvas = new Canvas(bitmap);
	        final Paint wPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        wPaint.setColor(Color.BLACK);
	        
	        int round = dipToPx(getContext(), cornerRadius);
	        
	        final RectF rectF = new RectF(0, 0, getWidth(), getHeight());
	        canvas.drawRoundRect(rectF, round, round, wPaint);
	        
	        
        } catch(OutOfMemoryError error){
        	bitmap = null;
        }
        
        return bitmap;
    }


	/**
	 * Multiplies dp by the screen density and rounds, e.g. 5 dp at density 1.5 gives 7.5, which
	 * rounds to 8 px.
	 */
	public int dipToPx(Context context, int dip){
	    float value = dip;
	    DisplayMetrics metrics  = context.getResources().getDisplayMetrics();
	    float density = metrics.density;
	    return roundUp(value * density);
	}
	
	public int roundUp(float value){
	    // Adding 0.5 before truncating rounds non-negative values to the nearest integer: 7.5
	    // becomes 8, 7.4 becomes 7.
	    return (int)(value + 0.5f);
	}
}
