package com.obvivel.crazyshells;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.View.MeasureSpec;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Launches Crazy Shells and plays the steps of -Dplay, writing each
 * screen to target/play-N.png. Steps: "X,Y" taps the screen, "ok" presses the
 * open dialog's button, "name:TEXT" types TEXT into the open dialog's Name field
 * and presses its button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGameSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {

	@Test
	public void play() throws IOException {
		Host host = new Host();
		host.settle();
		save(host, 0);
		// A missing or empty property plays no steps and writes only play-0.png.
		String steps = System.getProperty("play", "").trim();
		int n = 0;
		for (String step : steps.isEmpty() ? new String[0] : steps.split("\\s+")) {
			Dialog dialog = host.openDialog();
			String note = "";
			// A dialog step with no dialog open falls through to the note.
			if (step.startsWith("name:") && dialog != null) {
				host.enterName(step.substring(5));
			} else if (step.equals("ok") && dialog != null) {
				dialog.findViewById(R.id.go_button).performClick();
			} else if (step.matches("\\d+,\\d+")) {
				String[] xy = step.split(",");
				host.tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
			} else {
				note = " (nothing to do it on)";
			}
			host.settle();
			save(host, ++n);
			// Read again, since the step may have opened or closed a dialog.
			dialog = host.openDialog();
			System.out.println(n + " " + step + note + (dialog == null ? "" : " [" + Host.title(dialog) + "]"));
		}
		host.end();
	}

	/** Writes the last frame posted, with the open dialog drawn over its middle. */
	private static void save(Host host, int n) throws IOException {
		Bitmap screen = host.screen.frame();
		Dialog dialog = host.openDialog();
		if (dialog != null) {
			View window = dialog.getWindow().getDecorView();
			// The dialog is at most two thirds of the width (533 px) and the full height.
			window.measure(MeasureSpec.makeMeasureSpec(Host.WIDTH * 2 / 3, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(Host.HEIGHT, MeasureSpec.AT_MOST));
			window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
			Canvas canvas = new Canvas(screen);
			// Centres the dialog; a 400 px wide one starts at x 200.
			canvas.translate((Host.WIDTH - window.getWidth()) / 2, (Host.HEIGHT - window.getHeight()) / 2);
			window.draw(canvas);
		}
		// The target folder must exist, or FileOutputStream throws.
		try (OutputStream out = new FileOutputStream("target/play-" + n + ".png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
