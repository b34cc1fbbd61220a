/*
 * Runs ViewImageActivity on a picture URL served by the stub server and checks, through the image
 * view's matrix, how the picture is fitted, zoomed by the zoom buttons and by double taps, and
 * kept across a stop and restart. Touches are built as MotionEvents dispatched to the image
 * container, and the main looper is idled so the delayed handling of taps runs. The zoom buttons
 * live in a window of their own, found by searching the views Robolectric's window manager shadow
 * holds.
 */
package com.lanbelia.taojianghu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomButtonsController;
import android.widget.ZoomControls;

import com.lanbelia.taojianghu.image.ImageViewTouchBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ViewImageActivityTest.RealZoomButtonsController.class)
public class ViewImageActivityTest {
	/**
	 * Robolectric's own shadow of ZoomButtonsController builds no buttons, so the activity's
	 * setZoomSpeed fails; this empty one lets the real class run.
	 */
	@Implements(ZoomButtonsController.class)
	public static class RealZoomButtonsController {
	}

	/**
	 * Set by the test and read by shown, tap and doubleTap, so those helpers work only after the
	 * activity is set up.
	 */
	private View mContainer;
	private ImageViewTouchBase mImage;

	@Test
	public void imageViewerShowsTheUrlsPictureAndZoomsWithinBoundsAndDoubleTapToThreeAndBack() {
		// Starts the stub server and points the proxy at it, so the picture's URL is answered by
		// the stub.
		ServerTestSupport.start();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewImageActivity.class)
				.putExtra("url", "http://img.lanbelia.com/feed/1.jpg");
		ActivityController<ViewImageActivity> controller = Robolectric.buildActivity(ViewImageActivity.class,
				intent).setup();
		ViewImageActivity activity = controller.get();
		mContainer = activity.findViewById(R.id.image_container);
		mImage = (ImageViewTouchBase) activity.findViewById(R.id.image_large);
		// The later geometry checks need both the visible container and a laid-out view with a
		// width.
		ServerTestSupport.waitFor(() -> mContainer.getVisibility() == View.VISIBLE
				&& mImage.getWidth() > 0);

		// The 240x240 picture fits the view at scale 1: whole, centred, filling its width.
		assertEquals(1F, mImage.getScale(), 0.001F);
		// Filling the width makes the square picture as tall as the view is wide; the checks below
		// need it to lie within the view's height with equal gaps above and below.
		RectF shown = shown();
		assertEquals(mImage.getWidth(), shown.width(), 0.5F);
		assertTrue(shown.top >= 0 && shown.bottom <= mImage.getHeight());
		assertEquals(mImage.getHeight() / 2F, shown.centerY(), 0.5F);

		// A single tap brings up the zoom buttons; each works until its bound disables it.
		tap(100, 100, 0);
		// The tap's effect comes after a delay, so the looper is run 400 ms on before the buttons
		// are looked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		ZoomControls zoom = zoomControls(activity);
		// ZoomControls holds its zoom-out button first and its zoom-in button second.
		View zoomOut = zoom.getChildAt(0), zoomIn = zoom.getChildAt(1);
		// Clicks until the button disables itself at its bound; the cap of 20 ends the loop if it
		// never does, and the assertion then fails.
		for (int i = 0; zoomIn.isEnabled() && i < 20; i++) {
			zoomIn.performClick();
		}
		assertEquals(mImage.mMaxZoom, mImage.getScale(), 0.001F);
		shown = shown();
		assertTrue(shown.left <= 0 && shown.right >= mImage.getWidth());
		for (int i = 0; zoomOut.isEnabled() && i < 20; i++) {
			zoomOut.performClick();
		}
		assertEquals(1F, mImage.getScale(), 0.001F);

		// A double tap zooms to 3 about the tapped point, which moves to the centre; another
		// brings back scale 1, centred.
		RectF before = shown();
		// A point a quarter of the way in from the picture's top-left corner; zooming to 3 about
		// it should bring that picture point to the view's centre, which the asserts below check
		// at a quarter of the new drawn size.
		float x = before.left + before.width() / 4, y = before.top + before.height() / 4;
		doubleTap(x, y);
		assertEquals(3F, mImage.getScale(), 0.001F);
		shown = shown();
		assertEquals(mImage.getWidth() / 2F, shown.left + shown.width() / 4, 0.5F);
		assertEquals(mImage.getHeight() / 2F, shown.top + shown.height() / 4, 0.5F);
		// The second double tap is at the centre; the drawn rectangle must then equal the one from
		// before the first double tap exactly.
		doubleTap(mImage.getWidth() / 2F, mImage.getHeight() / 2F);
		assertEquals(1F, mImage.getScale(), 0.001F);
		assertEquals(before, shown());

		// Leaving the viewer and coming back shows the picture again.
		controller.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before, shown());
	}

	/** Where the picture is drawn in the view. */
	private RectF shown() {
		// The drawable's bounds are mapped through the view's image matrix, giving the picture's
		// rectangle in the view's coordinates.
		RectF rect = new RectF(mImage.getDrawable().getBounds());
		mImage.getImageMatrix().mapRect(rect);
		return rect;
	}

	private void tap(float x, float y, long at) {
		long now = SystemClock.uptimeMillis();
		// Down and up 50 ms apart at one point make a tap; the offset lets the second tap of a
		// double tap fall 100 ms after the first.
		mContainer.dispatchTouchEvent(MotionEvent.obtain(now, now + at, MotionEvent.ACTION_DOWN, x, y, 0));
		mContainer.dispatchTouchEvent(MotionEvent.obtain(now, now + at + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private void doubleTap(float x, float y) {
		tap(x, y, 0);
		tap(x, y, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** The zoom buttons are in a window of their own. */
	private static ZoomControls zoomControls(ViewImageActivity activity) {
		// Robolectric's window manager shadow keeps each view added as a window, which includes
		// the popup holding the zoom buttons.
		ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
		for (View view : windows.getViews()) {
			ZoomControls controls = find(view);
			if (controls != null) {
				return controls;
			}
		}
		throw new AssertionError("no zoom buttons shown");
	}

	/**
	 * Depth-first search returning the first ZoomControls in the tree, or null when there is none.
	 */
	private static ZoomControls find(View view) {
		if (view instanceof ZoomControls) {
			return (ZoomControls) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ZoomControls controls = find(((ViewGroup) view).getChildAt(i));
				if (controls != null) {
					return controls;
				}
			}
		}
		return null;
	}
}
