/*
 * Shows a drawable that can be dragged with one finger, pinched to zoom between its fitted scale
 * and MAX_SCALE, and double-tapped to animate between those two scales. Every transform builds up
 * in mMatrix. onDraw fits and centres the image once. After that, touch events feed the scale and
 * gesture detectors and the pan logic in onTouchEvent. Each change goes through moveImageBy or
 * zoomImageBy, which edit the matrix, and then transformImage, which recomputes the on-screen
 * image rectangle and applies the matrix. A confirmed single tap casts the view's context to
 * GalleryActivity to toggle image info.
 */
package com.garrivex.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that supports pinch to zoom, double-tap to custom zoom, scrolling
 */
public class ZoomableImageView extends ImageView {

  private static final String LOG_TAG = "ZoomableImageView";
  /**
   * Length of the double-tap zoom animation in milliseconds.
   */
  private static final int ZOOM_DURATION = 500;
  /**
   * Upper bound for the matrix scale; the lower bound is mOriginalScale.
   */
  private static final float MAX_SCALE = 3f;
  private static final int INVALID_POINTER_ID = -1;

  private Context mContext;
  private ScaleGestureDetector mScaleDetector;
  private GestureDetector mGestureDetector;
  /**
   * Id of the finger whose movement pans the image, or INVALID_POINTER_ID while no finger is
   * tracked.
   */
  private int mActivePointerId = INVALID_POINTER_ID;
  /**
   * Position of the tracked finger at the previous event; MOVE deltas are measured from it.
   */
  private PointF mLastTouchPoint = new PointF();
  private PointF mTouchDownPoint = new PointF();
  private Handler mHandler = new Handler();
  /**
   * mCanvasRect holds the view bounds, mSourceRect the drawable's intrinsic bounds, and mImageRect
   * the source mapped through mMatrix, which is where the image currently sits on screen.
   */
  private RectF mCanvasRect = new RectF();
  private RectF mSourceRect = new RectF();
  private RectF mImageRect = new RectF();
  /**
   * Scale at which the whole image fits; it is also the minimum zoom, and it stays at the matrix's
   * own scale when the image is already small enough.
   */
  private float mOriginalScale = 1f;
  /**
   * Set once the first fit is done and not cleared anywhere in this class.
   */
  private boolean mIsMeasured = false;
  private boolean mIsZoomed = false;
  /**
   * Edge flags refreshed by moveImageBy; both are true while the image is no wider than the view.
   */
  private boolean mShowingRightEdge = false;
  private boolean mShowingLeftEdge = false;
  private Matrix mMatrix = new Matrix();
  private float[] mMatrixValues = new float[9];
  // Set once a single tap has toggled the image info, reset on the next touch down
  private boolean handledUpEvent = false;

  public ZoomableImageView(Context context) {
    this(context, null, 0);
  }

  public ZoomableImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    mContext = context;
    mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    mGestureDetector = new GestureDetector(context, new GestureListener());
  }

  public boolean isZoomed() {
    return mIsZoomed;
  }

  public boolean showingRightEdge() {
    return mShowingRightEdge;
  }

  public boolean showingLeftEdge() {
    return mShowingLeftEdge;
  }

  @Override
  public void onDraw(Canvas canvas) {
    // The fit waits for a draw with a drawable because getWidth and getHeight are only meaningful
    // after layout.
    if (!mIsMeasured && getDrawable() != null) {

      mMatrix.set(getImageMatrix());
      mCanvasRect.set(0, 0, getWidth(), getHeight());
      mSourceRect.set(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
    
      // Center the image within the view
      mMatrix.postTranslate(mCanvasRect.centerX() - mSourceRect.centerX(), mCanvasRect.centerY() - mSourceRect.centerY());
    
      // Figure out how much to scale the image by
      if (mSourceRect.width() > mCanvasRect.width() || mSourceRect.height() > mCanvasRect.height()) {
        // For example, a 2000x1000 image in a 1000x1000 view gives min(0.5, 1.0) = 0.5, scaled
        // about the view centre because the image was centred first.
        mOriginalScale = Math.min(mCanvasRect.width() / mSourceRect.width(), mCanvasRect.height() / mSourceRect.height());
        mMatrix.postScale(mOriginalScale, mOriginalScale, mCanvasRect.centerX(), mCanvasRect.centerY());
      } else {
        // The image already fits, so it is not enlarged and its present matrix scale becomes the
        // minimum.
        mOriginalScale = getCurrentScale();
      }
    
      mMatrix.mapRect(mImageRect, mSourceRect);
      setImageMatrix(mMatrix);
      mIsMeasured = true;
    }

    super.onDraw(canvas);
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    Log.v(LOG_TAG, "onTouchEvent; action=" + ( ev.getAction() & MotionEvent.ACTION_MASK ) + ", xy=" + ev.getX()+ ", " + ev.getY() + ", " + handledUpEvent);

    // Let the ScaleGestureDetector inspect all events.
    mScaleDetector.onTouchEvent(ev);
    // Both detectors see every event before the pan handling below; pinch scaling itself happens
    // in ScaleListener.onScale.
    mGestureDetector.onTouchEvent(ev);

    switch (ev.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
        // A new touch re-arms the single-tap toggle.
        handledUpEvent = false;
        mTouchDownPoint.set(ev.getX(), ev.getY());
        mLastTouchPoint.set(ev.getX(), ev.getY());
        mActivePointerId = ev.getPointerId(0);
        break;

      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        // On release, a gap on one side with overflow on the other is closed by snapping the image
        // edge to the view edge. For example, view width 1000 and image left -200 with width 1100
        // gives rightSpacing 100, so the image shifts right to span -100..1000.
        float rightSpacing = mCanvasRect.width() - (mImageRect.left + mImageRect.width());
        float leftSpacing = mImageRect.left;

        if (leftSpacing < 0 && rightSpacing > 0) {
          moveImageBy(rightSpacing, 0f);
          transformImage();
        }

        if (leftSpacing > 0 && rightSpacing < 0) {
          moveImageBy(-leftSpacing, 0f);
          transformImage();
        }

        // Reset to the invalid pointer ID since it's no longer being tracked
        mActivePointerId = INVALID_POINTER_ID;
        break;

      case MotionEvent.ACTION_MOVE: {
        // Relies on ACTION_DOWN having stored a valid pointer id.
        final int pointerIndex = ev.findPointerIndex(mActivePointerId);
        final float x = ev.getX(pointerIndex);
        final float y = ev.getY(pointerIndex);

        // Calculate how far we've touched
        final float dx = x - mLastTouchPoint.x;
        final float dy = y - mLastTouchPoint.y;

        // Panning is skipped during a pinch, but the last point is still updated so no jump
        // follows when the pinch ends.
        if (!mScaleDetector.isInProgress()) {
          moveImageBy(dx, dy);
          transformImage();
        }

        mLastTouchPoint.set(x, y);
        break;
      }

      case MotionEvent.ACTION_POINTER_UP: {
        // Index of the finger that lifted, taken from the action bits.
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);

        if (pointerId == mActivePointerId) {
          // When the tracked finger lifts, tracking moves to the other finger and the reference
          // point is reset to avoid a jump.
          final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
          mLastTouchPoint.set(ev.getX(newPointerIndex), ev.getY(newPointerIndex));
          mActivePointerId = ev.getPointerId(newPointerIndex);
        }

        break;
      }
    }

    // Always consuming keeps MOVE and UP events coming for the whole gesture.
    return true;
  }

  /**
   * Reads from mMatrix; x and y are always scaled equally here, so MSCALE_X stands for both.
   */
  private float getCurrentScale() {
    mMatrix.getValues(mMatrixValues);
    return mMatrixValues[Matrix.MSCALE_X];
  }

  /**
   * Must follow each matrix change so that mImageRect, which the clamping reads, matches what is
   * drawn.
   */
  private void transformImage() {
    mMatrix.mapRect(mImageRect, mSourceRect);
    Log.d(LOG_TAG, "mImageRect: " + mImageRect.toString());
    setImageMatrix(mMatrix);
  }

  /**
   * Only edits mMatrix, so the caller must call transformImage afterwards; the boolean result is
   * ignored by every shown caller.
   */
  private boolean moveImageBy(float dx, float dy) {
    Log.d(LOG_TAG, "dx before: " + dx + " // dy before: " + dy);

    // On the x-axis
    if (mImageRect.width() <= mCanvasRect.width()) {
      mShowingLeftEdge = true;
      mShowingRightEdge = true;
      // A narrower image is kept horizontally centred whatever dx was requested.
      dx = mCanvasRect.centerX() - mImageRect.centerX();
    } else {
      mShowingLeftEdge = false;
      mShowingRightEdge = false;

      // Left or right edge
      if (mImageRect.left + dx >= mCanvasRect.left) {
        mShowingLeftEdge = true;
      } else if (mImageRect.right + dx <= mCanvasRect.right) {
        mShowingRightEdge = true;
      }
    }

    // On the y-axis
    if (mImageRect.height() <= mCanvasRect.height()) {
      dy = mCanvasRect.centerY() - mImageRect.centerY();
    } else {

      // Top
      if (mImageRect.top + dy >= mCanvasRect.top) {
        // Clamps the top edge to the view top: with top at -30 and dy 50, dy becomes 30 and the
        // top lands at 0.
        dy = mCanvasRect.top - mImageRect.top;
      } else if (mImageRect.bottom + dy <= mCanvasRect.bottom) {
        dy = mCanvasRect.bottom - mImageRect.bottom;
      }
    }

    // Pan the image with X and Y
    mMatrix.postTranslate(dx, dy);

    return dx == 0f;
  }

  private void zoomImageBy(float currentScale, float scaleFactor, float px, float py) {
    // Clamps the resulting scale to the range from mOriginalScale to MAX_SCALE, then turns it back
    // into a factor. For example, current 2.5 with factor 1.5 gives 3.75, clamped to 3, so the
    // factor becomes 1.2.
    scaleFactor = Math.max(mOriginalScale, Math.min(currentScale * scaleFactor, MAX_SCALE)) / currentScale;
    Log.d(LOG_TAG, "scaleFactor: " + scaleFactor);

    mMatrix.postScale(scaleFactor, scaleFactor, px, py);
    moveImageBy(0f, 0f); // Re-center or clamp the image position after scaling
    // Exact float comparison, so the view counts as zoomed unless the clamp landed on
    // mOriginalScale itself.
    mIsZoomed = getCurrentScale() != mOriginalScale;
  }

  public void doubleTapZoom(final MotionEvent event) {
    final float currentScale = getCurrentScale();
    // At the fitted scale it zooms to MAX_SCALE; at any other scale it returns to the fit.
    final float target = (currentScale == mOriginalScale ? MAX_SCALE : mOriginalScale);
    final float incrementPerMs = (target - currentScale) / ZOOM_DURATION;
    final long startTime = System.currentTimeMillis();

    mHandler.post(new Runnable() {
      @Override
      public void run() {
        float currentScale = getCurrentScale();
        // Elapsed time is capped at ZOOM_DURATION so the last frame lands exactly on the target.
        final float currentMs = Math.min(ZOOM_DURATION, System.currentTimeMillis() - startTime);
        // Each frame the new scale becomes the start scale + incrementPerMs × total elapsed ms
        // (target less what is left), and zoomImageBy clamps it. For example, going from fit 1 to
        // 3 gives 0.004 per ms, so after 100 ms the scale is 1.4.
        final float scaleFactor = (target - incrementPerMs * (ZOOM_DURATION - currentMs)) / currentScale;
        zoomImageBy(currentScale, scaleFactor, event.getX(), event.getY());
        transformImage();

        // Can we continue zooming?
        if (currentMs < ZOOM_DURATION) {
          // Reposts itself until the duration has passed; each run is one animation frame.
          mHandler.post(this);
        }
      }
    });
  }

  private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      Log.v("ZoomableImageView.ScaleListener", "onScale");
      zoomImageBy(getCurrentScale(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
      transformImage();
      return true;
    }
  }

  private class GestureListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onDown(MotionEvent event) {
      return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      Log.v("ZoomableImageView.GestureListener", "onScroll; " + e1.getX() + ", " + e1.getY() + ", " + e2.getX() + ", " + e2.getY());
      return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
      Log.v("ZoomableImageView.GestureListener", "onDoubleTap");
      doubleTapZoom(event);
      return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
      Log.v("ZoomableImageView.GestureListener", "onSingleTapConfirmed");
      // Allows at most one info toggle per touch sequence.
      if( handledUpEvent == false ) {
          handledUpEvent = true;
          ((GalleryActivity) mContext).toggleImageInfo();
      } else {
          Log.d("ZoomableImageView.GestureListener", "ignore onSingleTapConfirmed");
      }
      return true;
    }
  }

  public boolean isHandledUpEvent() {
      return handledUpEvent;
  }

  /**
   * Setting true after a touch down suppresses that touch's single-tap toggle, since ACTION_DOWN
   * resets the flag to false.
   */
  public void setHandledUpEvent(boolean handledUpEvent) {
      this.handledUpEvent = handledUpEvent;
  }
}
