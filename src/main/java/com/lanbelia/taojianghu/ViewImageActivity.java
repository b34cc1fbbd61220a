/*
 * Shows one picture full screen with drag, double-tap zoom and on-screen zoom buttons, fetched
 * from the URL in the "url" extra. onCreate sets the labels, routes container touches to a
 * GestureDetector, and asks CachedThumbnails for the picture. On a miss, addThumbnailRequest hands
 * a Request to TaojianghuService, and its observer forwards the result to mHandler. That way the
 * picture is stored in mRotateBitmap and drawn on the UI thread, while a network error opens a
 * dialog whose retry resends mCurrentRequest. The zoom buttons hide 2000 ms after the last touch
 * via a runnable on the same handler, and onStop clears the view while onResume redraws it from
 * mRotateBitmap.
 */
package com.lanbelia.taojianghu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.lanbelia.taojianghu.image.ImageViewTouchBase;
import com.lanbelia.taojianghu.image.RotateBitmap;
import com.lanbelia.taojianghu.model.Image;
import com.lanbelia.taojianghu.network.Request;
import com.lanbelia.taojianghu.network.TaojianghuService;
import com.lanbelia.taojianghu.utils.CachedThumbnails;

import java.util.Observable;
import java.util.Observer;

public class ViewImageActivity extends Activity {
	/**
	 * Message codes handled by mHandler; DIALOG_NETWORK_ERROR is a showDialog id, so it does not
	 * clash with GetHandler's message code of the same value.
	 */
	private static final int ACTION_PROFILE_ICON = 1;
	private static final int ACTION_NETWORK_ERROR = 2;
	private static final int DIALOG_NETWORK_ERROR = 100;

	private ImageViewTouchBase mImageView;
	private View mProgressIndicator;
	private View mImageContainer;
	/**
	 * Picture from the last ACTION_PROFILE_ICON message, owned by this activity: recycled when a
	 * new one replaces it and in onDestroy, and redrawn by onResume.
	 */
	private RotateBitmap mRotateBitmap;

	private ZoomButtonsController mZoomButtonsController;
	private GestureDetector mGestureDetector;
	/**
	 * A single instance, so scheduleDismissOnScreenControls can cancel the pending hide with
	 * removeCallbacks before posting it again.
	 */
	private final Runnable mDismissOnScreenControlRunner = new Runnable() {
		public void run() {
			hideOnScreenControls();
		}
	};

	/**
	 * Last icon request sent; the error dialog's retry passes it to getIcon again.
	 */
	private Request mCurrentRequest;
	private TaojianghuService mService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView is called further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);

		Bundle extras = getIntent().getExtras();
		String title = extras != null ? extras.getString("title") : null;
		String back = extras != null ? extras.getString("back") : null;
		String url = extras != null ? extras.getString("url") : null;
		if (url == null) {
			finish();
		}

		setContentView(R.layout.view_image);

		TextView tv_title = (TextView) findViewById(R.id.title);
		if (title != null) {
			tv_title.setText(title);
		} else {
			tv_title.setText(R.string.title_image_view);
		}

		TextView tv_back = (TextView) findViewById(R.id.back);
		if (back != null) {
			tv_back.setText(back);
		} else {
			tv_back.setText(R.string.back);
		}
		tv_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		mService = TaojianghuService.getServiceInstance(this);

		mProgressIndicator = findViewById(R.id.fullscreen_loading_indicator);
		mImageContainer = findViewById(R.id.image_container);

		mImageView = (ImageViewTouchBase) findViewById(R.id.image_large);

		setupOnTouchListeners(mImageContainer);
		// Auto-dismiss is off because hiding is driven by scheduleDismissOnScreenControls instead.
		mZoomButtonsController = new ZoomButtonsController(mImageView);
		mZoomButtonsController.setZoomSpeed(100);
		mZoomButtonsController.setAutoDismissed(false);
		mZoomButtonsController
				.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
					// Scale may have changed through gestures while hidden, so the enabled states
					// are refreshed each time the buttons appear.
					public void onVisibilityChanged(boolean visible) {
						if (visible) {
							updateZoomButtonsEnabled();
						}
					}

					public void onZoom(boolean zoomIn) {
						if (zoomIn) {
							mImageView.zoomIn();
						} else {
							mImageView.zoomOut();
						}
						// Keeps the buttons up after each step and re-checks the limits, e.g.
						// zoom-in turns off once scale reaches mMaxZoom.
						mZoomButtonsController.setVisible(true);
						updateZoomButtonsEnabled();
					}
				});

		// The URL serves as both cache key and download address. A cache hit shows the picture at
		// once. A miss returns null, sends a request and leaves the progress indicator up until
		// handleMessage gets ACTION_PROFILE_ICON.
		Drawable icon = getThumbnail(url, url);
		if (icon != null) {
			mImageView.setImageDrawable(icon);
			mProgressIndicator.setVisibility(View.GONE);
			mImageContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Zoom-in stays enabled while scale is below mMaxZoom, zoom-out while scale is above 1; at
	 * scale 1 only zoom-in is enabled.
	 */
	private void updateZoomButtonsEnabled() {
		ImageViewTouchBase imageView = mImageView;
		float scale = imageView.getScale();
		mZoomButtonsController
				.setZoomInEnabled(scale < imageView.mMaxZoom);
		mZoomButtonsController.setZoomOutEnabled(scale > 1);
	}

	private void showOnScreenControls() {
		updateZoomButtonsEnabled();
		mZoomButtonsController.setVisible(true);
	}

	private void setupOnTouchListeners(View rootView) {
		mGestureDetector = new GestureDetector(ViewImageActivity.this,
				new MyGestureListener());

		// Returns false and only restarts the hide timer, so every touch pushes the hide back by
		// 2000 ms.
		final OnTouchListener buttonListener = new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				scheduleDismissOnScreenControls();
				return false;
			}
		};

		OnTouchListener rootListener = new OnTouchListener() {
			// Returning true claims the whole touch stream, so the detector receives the down,
			// move and up events it needs to recognise scrolls and taps.
			public boolean onTouch(View v, MotionEvent event) {
				buttonListener.onTouch(v, event);
				mGestureDetector.onTouchEvent(event);
				return true;
			}
		};

		rootView.setOnTouchListener(rootListener);
	}

	private void scheduleDismissOnScreenControls() {
		// Removing first keeps at most one pending hide, so the buttons vanish 2 s after the
		// latest touch, not the first.
		mHandler.removeCallbacks(mDismissOnScreenControlRunner);
		mHandler.postDelayed(mDismissOnScreenControlRunner, 2000);
	}

	private void hideOnScreenControls() {
		mZoomButtonsController.setVisible(false);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent m) {
		// Touches while the buttons are hidden post nothing, so a hidden controller is not hidden
		// again.
		if (mZoomButtonsController.isVisible()) {
			scheduleDismissOnScreenControls();
		}
		return super.dispatchTouchEvent(m);
	}

	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			ImageViewTouchBase imageView = mImageView;
			// Drag pans only when zoomed in. GestureDetector reports distance as old minus new
			// position, so the values are negated to move the image with the finger, then center
			// is applied on both axes.
			if (imageView.getScale() > 1F) {
				imageView.postTranslate(-distanceX, -distanceY);
				imageView.center(true, true);
			}
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			showOnScreenControls();
			scheduleDismissOnScreenControls();
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			ImageViewTouchBase imageView = mImageView;
			// Double tap toggles: above 2x it returns to 1x, otherwise it zooms to 3x around the
			// tap. For example, 1.5 goes to 3, and 3 goes back to 1.
			if (imageView.getScale() > 2F) {
				mImageView.zoomTo(1f);
			} else {
				mImageView.zoomToPoint(3f, e.getX(), e.getY());
			}
			return true;
		}
	}

	/**
	 * Fixed number of bitmap slots keyed by an int position. When full, the slot whose position is
	 * farthest from the new one is evicted, and bitmaps it still holds are not recycled through
	 * recycle().
	 */
	static class BitmapCache implements ImageViewTouchBase.Recycler {
		static public class Entry {
			public Entry() {
				clear();
			}

			public void clear() {
				// mPos of -1 marks a free slot; findEntry never matches it for real positions.
				mPos = -1;
				mBitmap = null;
			}

			int mPos;
			Bitmap mBitmap;
		}

		private final Entry[] mCache;

		public BitmapCache(int size) {
			mCache = new Entry[size];

			for (int i = 0; i < mCache.length; i++) {
				mCache[i] = new Entry();
			}
		}

		private Entry findEntry(int pos) {
			for (Entry e : mCache) {
				if (pos == e.mPos) {
					return e;
				}
			}
			return null;
		}

		public synchronized Bitmap getBitmap(int pos) {
			Entry e = findEntry(pos);
			return e != null ? e.mBitmap : null;
		}

		public synchronized void put(int pos, Bitmap bitmap) {
			// A position already present keeps its old bitmap; the new one is not stored.
			Entry e = findEntry(pos);
			if (e == null) {
				// Find the best entry we should replace
				int maxDist = -1;
				Entry best = null;

				// Picks the first free slot if any. Otherwise it takes the farthest position: with
				// slots at 2, 5 and 9, putting 4 gives distances 2, 1 and 5, so slot 9 is evicted.
				for (Entry entry : mCache) {
					if (entry.mPos == -1) {
						best = entry;
						break;
					}

					int dist = Math.abs(pos - entry.mPos);
					if (dist > maxDist) {
						maxDist = dist;
						best = entry;
					}
				}

				// The evicted bitmap is recycled here, because the cache owns what it holds.
				if (best.mBitmap != null) {
					best.mBitmap.recycle();
				}
				best.mPos = pos;
				best.mBitmap = bitmap;
			}
		}

		public synchronized void clear() {
			for (Entry e : mCache) {
				if (e.mBitmap != null) {
					e.mBitmap.recycle();
				}
				e.clear();
			}
		}

		public synchronized boolean hasBitmap(int pos) {
			Entry e = findEntry(pos);
			return e != null;
		}

		/**
		 * A bitmap still held by an occupied slot is left alone; any other bitmap is recycled at
		 * once.
		 */
		public synchronized void recycle(Bitmap b) {
			for (Entry e : mCache) {
				if (e.mPos != -1) {
					if (e.mBitmap == b) {
						return;
					}
				}
			}
			b.recycle();
		}
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views.
	 */
	private GetHandler mHandler = new GetHandler();
	
	class GetHandler extends Handler {
		private static final int IMAGE_GETTER_CALLBACK = 100;

		public void postGetterCallback(Runnable runnable) {
			postDelayedGetterCallback(runnable, 0);
		}

		/**
		 * Wraps the runnable in a message tagged IMAGE_GETTER_CALLBACK, so
		 * removeAllGetterCallbacks can drop every pending one with one call.
		 */
		public void postDelayedGetterCallback(Runnable runnable, long delay) {
			// A null runnable is rejected when posted rather than failing later inside
			// handleMessage.
			if (runnable == null) {
				throw new NullPointerException();
			}

			Message message = Message.obtain();
			message.what = IMAGE_GETTER_CALLBACK;
			message.obj = runnable;

			sendMessageDelayed(message, delay);
		}

		public void removeAllGetterCallbacks() {
			removeMessages(IMAGE_GETTER_CALLBACK);
		}

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case ACTION_PROFILE_ICON:
				// A message with no image or no icon is ignored. Otherwise the old bitmap is
				// recycled before the icon's bitmap, cast from BitmapDrawable, replaces it, and
				// the zoom limits are refreshed for the new picture.
				Image image = (Image) message.obj;
				if (image != null && image.icon != null) {
					if (mRotateBitmap != null) {
						mRotateBitmap.recycle();
						mRotateBitmap = null;
					}
					mRotateBitmap = new RotateBitmap(((BitmapDrawable) image.icon).getBitmap(), 0);
					mImageView.setImageRotateBitmapResetBase(mRotateBitmap, true);
					mProgressIndicator.setVisibility(View.GONE);
					mImageContainer.setVisibility(View.VISIBLE);
					updateZoomButtonsEnabled();
				}
				break;
			case ACTION_NETWORK_ERROR:
				// Exceptions from showDialog are caught and ignored, so a late error cannot crash
				// the handler.
				try {
					showDialog(DIALOG_NETWORK_ERROR);
				} catch (Exception e) {

				}
				break;
			case IMAGE_GETTER_CALLBACK:
				Runnable runnable = (Runnable) message.obj;
				runnable.run();
				break;
			}
		}
	};

	public Drawable getThumbnail(final String key, String pic) {
		Drawable icon = CachedThumbnails.lookupThumbnail(this, key);
		if (icon == null) {
			addThumbnailRequest(-1, pic);
		}
		return icon;
	}

	private void addThumbnailRequest(final long id, final String pic) {
		// Request data is {id, pic}; here id is -1 and pic is the URL.
		final Request request = new Request(0, Constants.TYPE_ICON);
		request.setData(new Object[] { id, pic });
		// Results go through mHandler, so the views are touched only in handleMessage. A null
		// result with any status other than STATUS_ERROR is dropped without notice.
		request.addObserver(new Observer() {
			public void update(Observable observable, Object data) {
				if (data != null) {
					Message message = Message.obtain(mHandler, ACTION_PROFILE_ICON, data);
					mHandler.sendMessage(message);
				} else {
					if (request.getStatus() == Constants.STATUS_ERROR) {
						Message message = Message.obtain(mHandler, ACTION_NETWORK_ERROR, data);
						mHandler.sendMessage(message);
					}
				}
			}
		});
		mCurrentRequest = request;
		mService.getIcon(request);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_NETWORK_ERROR: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.network_error_list_footer)
					.setMessage(R.string.network_error_msg)
					.setPositiveButton(R.string.retry,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Retry
									mService.getIcon(mCurrentRequest);
								}
							}).setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									finish();
								}
							});
			dialog = builder.create();
		}
			break;
		}
		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();
		// onStop cleared the view; the fetched picture is still held.
		if (mRotateBitmap != null) {
			mImageView.setImageRotateBitmapResetBase(mRotateBitmap, true);
		}
	}

	@Override
	protected void onDestroy() {
		// Hides the zoom buttons and releases the held picture before the activity goes away.
		if (mZoomButtonsController != null) {
			mZoomButtonsController.setVisible(false);
		}
		if (mRotateBitmap != null) {
			mRotateBitmap.recycle();
			mRotateBitmap = null;
		}
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pending getter callbacks are dropped, but mRotateBitmap is kept so onResume can redraw
		// it.
		mHandler.removeAllGetterCallbacks();
		hideOnScreenControls();
		mImageView.clear();
	}
}
