package com.obvivel.crazyshells;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Host part under Robolectric, not game code: the game view's surface. Its holder
 * draws on a Bitmap at a display's pace, keeps the last frame posted, and calls
 * the view's callbacks as Android does when the surface is made and ends.
 */
@Implements(SurfaceView.class)
public class ShadowGameSurface extends ShadowSurfaceView {

	private final Screen screen = new Screen();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		// The game view gets this holder instead of a real surface.
		return screen;
	}

	Screen getScreen() {
		return screen;
	}

	static class Screen extends FakeSurfaceHolder {
		/** A display shows a frame about every 16 ms. */
		private static final long FRAME_NANOS = 16_000_000L;
		private final Object postLock = new Object();
		private Bitmap back, posted;
		private long nextFrame;
		private volatile int frames;

		/** Makes the surface, then sizes it, as Android does for a shown window. */
		void create(int width, int height) {
			back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// Frames go to a second bitmap, so frame() never returns one that is half drawn.
			posted = back.copy(Bitmap.Config.ARGB_8888, true);
			for (Callback callback : getCallbacks())
				callback.surfaceCreated(this);
			for (Callback callback : getCallbacks())
				callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
		}

		void destroy() {
			for (Callback callback : getCallbacks())
				callback.surfaceDestroyed(this);
		}

		@Override
		public Canvas lockCanvas() {
			// Holds the game to about 60 frames a second. The first call has nextFrame 0 and does
			// not wait.
			long wait = nextFrame - System.nanoTime();
			if (wait > 0) {
				try {
					Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
				} catch (InterruptedException e) {
					// Keeps the interrupt set so the game thread can still see it.
					Thread.currentThread().interrupt();
				}
			}
			nextFrame = System.nanoTime() + FRAME_NANOS;
			return new Canvas(back);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			synchronized (postLock) {
				new Canvas(posted).drawBitmap(back, 0, 0, null);
				// Only the drawing thread increments; the test thread reads without the lock,
				// hence volatile.
				frames++;
			}
		}

		int frames() {
			return frames;
		}

		/** A copy of the last frame posted. */
		Bitmap frame() {
			synchronized (postLock) {
				return posted.copy(Bitmap.Config.ARGB_8888, true);
			}
		}
	}
}
