package com.garrivex.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

/**
 * Gallery of full-screen images that pages one image per fling. A zoomed image takes the drags
 * itself, and the gallery moves on only once the image shows its edge in the drag direction.
 */
public class CustomGallery extends Gallery {

	/**
	 * Set when the gallery's own onTouchEvent saw the event being dispatched.
	 */
	private boolean mIsTouchSeen;

	public CustomGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A ZoomableImageView consumes every touch for zoom, pan and taps, so the gallery is then
	 * given the same event too, to scroll and fling.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mIsTouchSeen = false;
		boolean handled = super.dispatchTouchEvent(ev);
		if (!mIsTouchSeen) {
			onTouchEvent(ev);
		}
		return handled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mIsTouchSeen = true;
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (isImagePanning(distanceX)) {
			return true;
		}
		// A drag is no tap, so the image must not toggle the info overlay on release.
		View view = getSelectedView();
		if (view instanceof ZoomableImageView) {
			((ZoomableImageView) view).setHandledUpEvent(true);
		}
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	/**
	 * Moves one image instead of flinging through several; a positive velocity (finger moving
	 * right) goes to the previous image.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (isImagePanning(-velocityX)) {
			return true;
		}
		int keyCode = (velocityX > 0) ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
		onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		return true;
	}

	/**
	 * True while the selected image is zoomed and not at its edge in the direction of travel
	 * (dx > 0 moves toward the next image).
	 */
	private boolean isImagePanning(float dx) {
		View view = getSelectedView();
		if (!(view instanceof ZoomableImageView) || !((ZoomableImageView) view).isZoomed()) {
			return false;
		}
		ZoomableImageView image = (ZoomableImageView) view;
		return (dx > 0) ? !image.showingRightEdge() : !image.showingLeftEdge();
	}
}
