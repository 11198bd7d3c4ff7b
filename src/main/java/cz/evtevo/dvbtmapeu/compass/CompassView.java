/*
 * Draws a compass needle bitmap rotated by the sum of the bearing and correction delivered through
 * onOrientationChanged, over an optional map background rotated by the bearing alone.
 * onOrientationChanged writes the orientation values under bitmapLock, onDraw reads them under the
 * same lock, and postInvalidate schedules each redraw. After the first completed draw, a worker
 * thread fetches a square cover map sized to the larger view side. The map appears on a later
 * draw, and clearBackground lets the following draw fetch a new one. The matrices, bitmaps, view
 * size and flags are static, so every instance shares them.
 */
package cz.evtevo.dvbtmapeu.compass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import cz.evtevo.dvbtmapeu.R;

import app.common.AppUtils;
import app.location.bearing.BearingTracker;

import cz.evtevo.dvbtmapeu.network.DvbtMapServer;

import okhttp3.Response;

import java.util.concurrent.atomic.AtomicBoolean;

public class CompassView extends View implements DVBTCompass.OrientationListener {
	private final Context context;

	private double bearing;
	private double correction;

	/**
	 * Set while onDraw runs; a draw that finds it already set returns without painting.
	 */
	private static final AtomicBoolean drawing = new AtomicBoolean(false);
	/**
	 * Stays set from the first fetch until clearBackground, so one map is requested per clear and
	 * a failed fetch is not retried before then.
	 */
	private static final AtomicBoolean backgroundLoading = new AtomicBoolean(false);

	private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private static int viewWidth = 0;
	private static int viewHeight = 0;

	private static Matrix compassMatrix = null;
	private static Matrix backgroundMatrix = null;

	private static Bitmap compassBitmap = null;
	private static Bitmap backgroundBitmap = null;

	private static final Object bitmapLock = new Object();

	public CompassView (Context context, AttributeSet attrs) {
		super (context, attrs);
		this.context = context;

		initBitmaps();
	}

	/** Initialize all Bitmaps */
	private void initBitmaps () {
		compassMatrix = new Matrix();
		backgroundMatrix = new Matrix();

		compassBitmap = BitmapFactory.decodeResource (getResources(), R.drawable.compass);
	}

	/** Load background map */
	private void loadBackground () {
        Runnable impl = new Runnable() {
            @Override
            public void run () {
                backgroundLoading.set (true);

                // Requests a square map whose side is the larger view dimension, e.g. 1200x1200
                // for a 720x1200 view.
                int which = Math.max (viewWidth, viewHeight);
                LatLng target = BearingTracker.getInstance().getLatLng();
                DvbtMapServer.getInstance().getCoverMap (target, which, which, new DvbtMapServer.BitmapCallback() {
                    @Override
                    public void onBitmapLoaded (Bitmap bitmap) {
                        // The scaled bitmap is only stored, not invalidated, so it shows at the
                        // next onDraw, which orientation updates trigger.
                        bitmap = AppUtils.scaleBitmap (context, bitmap, 2.0);
                        setBackGround (bitmap);
                    }

                    @Override
                    public void onError (Response response, Throwable throwable) {
                        //nothing to do
                    }
                });
            }
        };

        new Thread (impl).start();
	}

	@Override
	public void onOrientationChanged (double bearing, double correction) {
		synchronized (bitmapLock) {
			this.bearing = bearing;
			this.correction = correction;

            postInvalidate();
		}
	}

	/** Clear background map */
	public void clearBackground () {
		backgroundLoading.set (false);
		backgroundBitmap = null;
	}

	@Override
	protected void onDraw (Canvas canvas) {
		if (!drawing.compareAndSet (false, true)) { return; }

		double bearing, correction;

		synchronized (bitmapLock) {
			bearing = this.bearing;
			correction = this.correction;
		}

		double azimuth = bearing + correction;

		int itemCenterX = compassBitmap.getWidth() / 2;
		int itemCenterY = compassBitmap.getHeight() / 2;

		int viewCenterX = viewWidth / 2;
		int viewCenterY = viewHeight / 2;

		compassMatrix.reset();
		// Worked: bearing 100 and correction 270 (target at 90°) give 370, so the needle turns by
		// 360 - 370 = -10 degrees about its own centre, 10° left of up toward the target. The int
		// cast truncates to whole degrees.
		compassMatrix.setRotate ((int) (360d - azimuth), itemCenterX, itemCenterY);
		// Moves the rotated needle so its centre lands on the view centre; e.g. a 400x400 bitmap
		// in a 600x800 view shifts by (100, 200).
		compassMatrix.postTranslate (viewCenterX - itemCenterX, viewCenterY - itemCenterY);

		if (backgroundBitmap != null) {
			backgroundMatrix.reset();

			int bgCenterX = backgroundBitmap.getWidth() / 2;
			int bgCenterY = backgroundBitmap.getHeight() / 2;

			// The map turns by the bearing alone, so with bearing 100 it rotates by 260 degrees,
			// keeping map north toward real north.
			backgroundMatrix.setRotate ((int) (360d - this.bearing), bgCenterX, bgCenterY);
			backgroundMatrix.postTranslate (viewCenterX - bgCenterX, viewCenterY - bgCenterY);

			canvas.drawBitmap (backgroundBitmap, backgroundMatrix, paint);
		}

		canvas.drawBitmap (compassBitmap, compassMatrix, paint);

		drawing.set (false);

		// Starts the background fetch only once per clear, and only after a frame has been drawn
		// and the view size is known.
		if (backgroundLoading.compareAndSet (false, true)) { loadBackground(); }
	}

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure (widthMeasureSpec, heightMeasureSpec);
		// The spec sizes are taken whatever the measure mode, and stored for onDraw and the
		// background request.
		viewWidth = View.MeasureSpec.getSize (widthMeasureSpec);
		viewHeight = View.MeasureSpec.getSize (heightMeasureSpec);
		setMeasuredDimension (viewWidth, viewHeight);
	}

	/** Set background map */
    public void setBackGround (Bitmap bitmap){
		backgroundBitmap = bitmap;
	}
}
