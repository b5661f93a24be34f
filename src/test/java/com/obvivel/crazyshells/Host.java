package com.obvivel.crazyshells;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host part under Robolectric, not game code: launches Crazyshells as Android
 * does, gives its game view a landscape surface, and hands it the user's taps.
 */
class Host {
	static final int WIDTH = 800, HEIGHT = 480;

	final ActivityController<Crazyshells> controller;
	final Crazyshells activity;
	final CrazyshellsView view;
	final ShadowGameSurface.Screen screen;

	Host() {
		// Registers a 1000 ms length for each raw sound so the MediaPlayer shadow can prepare it;
		// the shadow refuses sources that are not registered.
		for (int sound : new int[] { R.raw.lost, R.raw.shuffle, R.raw.won })
			ShadowMediaPlayer.addMediaInfo(
					DataSource.toDataSource("android.resource://com.obvivel.crazyshells/" + sound),
					new ShadowMediaPlayer.MediaInfo(1000, 0));
		controller = Robolectric.buildActivity(Crazyshells.class).setup();
		activity = controller.get();
		view = (CrazyshellsView) activity.findViewById(R.id.Crazyshells);
		screen = ((ShadowGameSurface) Shadow.extract(view)).getScreen();
		// Comes after setup so the view's callbacks are registered, which starts its thread
		// drawing.
		screen.create(WIDTH, HEIGHT);
		// Tests start from a screen that has been drawn.
		nextFrames();
	}

	/** Touches the game screen at x, y as Android delivers it. */
	void tap(int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		// Runs main-thread work the tap posted, such as dialogs and ad visibility.
		idle();
	}

	/** The dialog that is open, or null. */
	Dialog openDialog() {
		// The shadow also lists dismissed dialogs, hence the isShowing check.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
				return dialog;
		return null;
	}

	/** Types the name into the open high-score dialog and presses its button. */
	void enterName(String name) {
		Dialog dialog = openDialog();
		((EditText) dialog.findViewById(R.id.Name)).setText(name);
		dialog.findViewById(R.id.go_button).performClick();
	}

	static CharSequence title(Dialog dialog) {
		return ((ShadowDialog) Shadow.extract(dialog)).getTitle();
	}

	/** Reads a field of the game thread. */
	<T> T field(String name) {
		// Arrays come back as the thread's own, so they follow the game live.
		return ReflectionHelpers.getField(view.getThread(), name);
	}

	int gamestate() {
		return this.<Integer>field("gamestate");
	}

	/** Polls until the condition holds, at most 30 seconds. */
	void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			sleep(10);
		}
		// The game may have posted main-thread work before the condition turned true.
		idle();
	}

	void waitForState(int gamestate) {
		waitFor("gamestate " + gamestate, () -> gamestate() == gamestate);
	}

	/** Waits for frames drawn from now on and returns the last. */
	Bitmap nextFrames() {
		int seen = screen.frames();
		// Two frames: the first may have been started before this call.
		waitFor("frames", () -> screen.frames() >= seen + 2);
		return screen.frame();
	}

	/** Lets the game run for a second and on until its picture holds still, at most 30 seconds. */
	void settle() {
		long end = System.currentTimeMillis() + 30_000;
		// Gives animations time to start before stillness is judged.
		sleep(750);
		Bitmap last = screen.frame();
		do {
			sleep(250);
			idle();
			Bitmap now = screen.frame();
			if (now.sameAs(last))
				return;
			last = now;
		} while (System.currentTimeMillis() < end);
	}

	/** Leaves the game: the activity pauses, then the surface ends. */
	void end() {
		// Same order as Android: the activity pauses before its surface goes.
		controller.pause();
		screen.destroy();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
