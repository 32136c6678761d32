package com.belrelix.smhamobeka;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's aspect ratio, optionally capped by a fraction of
 * an ancestor view's size.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean matchWidth;
    private final boolean matchHeight;
    private final int targetViewId;
    private final double widthRatio;
    private final double heightRatio;
    
	public AspectRatioImageView(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	
	    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
	    // fitMode is a flag set: bit 1 matches width and bit 2 matches height. Both may be set
	    // together.
	    matchWidth = ((a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1);
	    matchHeight = ((a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2);
	    // -1 means no target ancestor. Both ratios default to 1.0, which disables the cap.
	    targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetView, -1);
	    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
	    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
	    
	    a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	
	    int pleft_pright = getPaddingLeft() + getPaddingRight();
	    int ptop_pbottom = getPaddingTop() + getPaddingBottom();
	    
	    // Get the desired width and height based on widthMeasureSpec and heightMeasureSpec.
	    double desiredWidth = MeasureSpec.getSize(widthMeasureSpec) - pleft_pright;
	    double desiredHeight = MeasureSpec.getSize(heightMeasureSpec) - ptop_pbottom;
	    double maxWidth = Double.MAX_VALUE;
	    double maxHeight = Double.MAX_VALUE;
	    
	    // The target view ID must be set and at least one width/height ratio must be specified.
	    if ((targetViewId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
	    	// Attempt to find the target view.
			for (View parent = (View)getParent();
					parent != null;
					parent = (View)parent.getParent()) {
				
				// Only ancestors are searched, and the first with the id wins. An explicit layout
				// size beats the measured one. For example, width 400 with widthRatio 0.5 and
				// padding 20 caps the content at 180.
				if (parent.getId() == targetViewId) {
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					// With no layout params the caps stay at Double.MAX_VALUE, meaning no limit.
					if (lp != null) {
						maxWidth = (lp.width > 0 ? lp.width : parent.getMeasuredWidth()) * widthRatio - pleft_pright;
						maxHeight = (lp.height > 0 ? lp.height : parent.getMeasuredHeight()) * heightRatio - ptop_pbottom;
					}
					break;
				}
			}
		}

	    // Limit the size of this view relative to any specified view's width/height.
	    if ((maxWidth > 0) && (desiredWidth > maxWidth))
    		desiredWidth = maxWidth;
	    // A cap of zero or less, e.g. when padding exceeds the scaled size, is ignored instead of
	    // forcing an empty view.
	    if ((maxHeight > 0) && (desiredHeight > maxHeight))
    		desiredHeight = maxHeight;
    	
	    Drawable d = getDrawable();
	    if (d != null) {
		    if (matchWidth && matchHeight) {
			    // Our measurements will be based on the intrinsic width/height. 
			    // Try to set the measurements so that the intrinsic image is expanded to fill the view. 
			    // One of the dimensions might "overflow" the view's visible area (but that's okay).

			    double dwidth = d.getIntrinsicWidth();
			    double dheight = d.getIntrinsicHeight();
		    	// A drawable reporting no intrinsic size, such as -1 for a ColorDrawable, falls
		    	// back to default measuring.
		    	if (dwidth > 0 && dheight > 0) {
		    		double wr = (desiredWidth / dwidth);
		    		double hr = (desiredHeight / dheight); 
		    		// Taking the smaller ratio keeps the whole image inside the desired box. For
		    		// example, 300x300 with a 100x50 image gives ratios 3 and 6, so the content is
		    		// 300x150. Adding 0.5 rounds to the nearest pixel.
		    		double scaleFactor = Math.min(Math.abs(wr), Math.abs(hr));
		    		
			        super.onMeasure(
			        		MeasureSpec.makeMeasureSpec((int)(dwidth * scaleFactor + 0.5) + pleft_pright, MeasureSpec.EXACTLY),
			        		MeasureSpec.makeMeasureSpec((int)(dheight * scaleFactor + 0.5) + ptop_pbottom, MeasureSpec.EXACTLY));
			        return;
		    	}
		    	else {
			        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			        return;
		    	}
		    }
		    else if (matchWidth) {
		    	// Match the height to the width with the appropriate height to maintain the aspect ratio.
		    	double dwidth = d.getIntrinsicWidth();
		    	if (dwidth > 0) {
			    	double dheight = d.getIntrinsicHeight();
			    	
			    	// Width to height ratio.
			    	desiredHeight = (desiredWidth * dheight) / dwidth;
			        // For example, width 200 with a 400x300 image gives height 150 plus vertical
			        // padding. The width spec passes through unchanged.
			        super.onMeasure(widthMeasureSpec,
			        		MeasureSpec.makeMeasureSpec((int)(desiredHeight + 0.5) + ptop_pbottom, MeasureSpec.EXACTLY));
			        return;
		    	}
		    	else {
			        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			        return;
		    	}
		    }
		    else if (matchHeight) {
		    	// Match the width to the height with the appropriate width to maintain the aspect ratio.

		    	double dheight = d.getIntrinsicHeight();
		    	if (dheight > 0) {
			    	double dwidth = d.getIntrinsicWidth();
			    	
			    	// Height to width ratio.
			    	desiredWidth = (desiredHeight * dwidth) / dheight;
			        // The width is forced from the height ratio, and the height spec passes
			        // through unchanged.
			        super.onMeasure(
			        		MeasureSpec.makeMeasureSpec((int)(desiredWidth + 0.5) + pleft_pright, MeasureSpec.EXACTLY),
			        		heightMeasureSpec);
			        return;
			    }
		    	else {
			        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			        return;
		    	}
		    }
		}
	
	    // We were not able to set the dimensions. Let the default implementation handle the measurements.
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
