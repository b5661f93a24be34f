/*
 * Launches the Crazyshells activity with Robolectric's default shadows and checks that its layout
 * holds the game view with its thread already made, the text view, and the ad view shown.
 */
package com.obvivel.crazyshells;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launchShowsGameViewAndAd() {
		Crazyshells activity = Robolectric.setupActivity(Crazyshells.class);
		CrazyshellsView view = (CrazyshellsView) activity.findViewById(R.id.Crazyshells);
		assertNotNull(view.getThread());
		assertNotNull(activity.findViewById(R.id.text));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ad).getVisibility());
	}
}
