/*
 * A RelativeLayout that fills its whole measured area with one color before drawing its children,
 * giving them a tinted background. The color comes from the first attribute of the
 * TransparentLinearView styleable and falls back to colorPrimaryTransparent.
 */
package cz.evtevo.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import cz.evtevo.dvbtmapeu.DVBTMapApplication;
import cz.evtevo.dvbtmapeu.R;

public class TransparentLinearLayout extends RelativeLayout {

	private Paint paint;
	
	public TransparentLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(context, attrs);
	}

	private void applyAttributes(Context context, AttributeSet attrs) {
		// Index 0 below is the first attribute in R.styleable.TransparentLinearView.
		TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.TransparentLinearView, 0, 0);
		int color = values.getColor(0, ContextCompat.getColor(DVBTMapApplication.getInstance(), R.color.colorPrimaryTransparent));
		// Releases the TypedArray once the color is read, so it must not be used after this.
		values.recycle();
		
		paint = new Paint();
		paint.setColor(color);
		paint.setAntiAlias(true);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {

		RectF rect = new RectF();
		rect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
		canvas.drawRect(rect, paint);
		// The rectangle is painted before the children, so they draw on top of it.
		super.dispatchDraw(canvas);
	}

	
	
}
