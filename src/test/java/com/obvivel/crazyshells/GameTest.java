/*
 * Plays the game through a Host, which launches the activity on an 800x480 surface, taps the
 * screen at given points and reads the game thread's fields by reflection. Each test launches a
 * Host, taps, waits for the thread's gamestate to reach a value, and then checks pixels of a drawn
 * frame, fields such as mLevel, numbershells and shelly, the media players, or the "Highscore"
 * preferences. The helpers build on each other: playToChoice feeds chooseOtherShell, and both make
 * up loseFirstLevel. endSurface ends whichever Host still runs after each test, so its game thread
 * stops.
 */
package com.obvivel.crazyshells;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;

import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** What the game does and the rules it rests on, played by taps on an 800x480 screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGameSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {
	// Colours of the placeholder art
	private static final int BACKGROUND = 0xFFF0DCA0, INFO = 0xFF8040C0, SPEAKER = 0xFF202020,
			WARNING = 0xFFE02020, EASY = 0xFF30A040, MEDIUM = 0xFFF09000, HARD = 0xFFC02020,
			PEARL = 0xFFFFFFFF, TEXT = 0xFF3264B4;
	/**
	 * The row's height, 240, where resting shells sit; a raised shell sits at HEIGHT / 3, which is
	 * 160.
	 */
	private static final int MID = Host.HEIGHT / 2;

	private Host host;

	/**
	 * Skips a host whose game thread has already stopped, as after
	 * leavingFinishesActivityAndStopsThread.
	 */
	@After
	public void endSurface() {
		if (host != null && host.view.getThread().isAlive())
			host.end();
	}

	private Host launch() {
		// Ends the earlier host first, so only one game thread runs when a test relaunches.
		if (host != null)
			host.end();
		return host = new Host();
	}

	/**
	 * Holds the Sound flag and the per-difficulty list under keys such as "namemedium0" and
	 * "scoremedium0".
	 */
	private static SharedPreferences highscore() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Highscore", 0);
	}

	private int shellX(int shell) {
		// Divides before multiplying, spacing shells evenly: with three shells 800 / 4 = 200 gives
		// 200, 400 and 600; with four, 160 gives 160, 320, 480 and 640.
		return Host.WIDTH / (host.<Integer>field("numbershells") + 1) * (shell + 1);
	}

	private int pearl() {
		boolean[] shellpearl = host.field("shellpearl");
		// Has no bound, so it needs some shell to hold the pearl; otherwise the array index runs
		// out.
		for (int i = 0; ; i++)
			if (shellpearl[i])
				return i;
	}

	private boolean playing(String player) {
		return host.<MediaPlayer>field(player).isPlaying();
	}

	/** From the menu: picks medium and taps when ready, until the player may choose. */
	private void playToChoice() {
		host.tap(200, 250);
		host.tap(400, 400);
		host.waitForState(3);
	}

	/** Taps a shell of three that does not hide the pearl, until the level is lost; returns the pearl's shell. */
	private int chooseOtherShell() {
		int pearl = pearl();
		// The next shell, wrapping after the last: pearl 2 gives shell 0; this holds only for
		// three shells.
		host.tap(shellX((pearl + 1) % 3), MID);
		host.waitForState(6);
		return pearl;
	}

	/** Loses level 1 of medium and taps back to the menu. */
	private void loseFirstLevel() {
		playToChoice();
		chooseOtherShell();
		host.tap(400, 400);
	}

	@Test
	public void menuDrawsIconsButtonsAndHighscoreList() {
		launch();
		Bitmap frame = host.nextFrames();
		assertEquals(BACKGROUND, frame.getPixel(10, 470));
		assertEquals(INFO, frame.getPixel(53, 30));
		assertEquals(WARNING, frame.getPixel(720, 62));
		assertEquals(EASY, frame.getPixel(80, 170));
		assertEquals(MEDIUM, frame.getPixel(80, 250));
		assertEquals(HARD, frame.getPixel(80, 320));
		// Counts text-coloured pixels right of the buttons; more than 500 shows the list was
		// drawn.
		int text = 0;
		for (int x = 400; x < 800; x++)
			for (int y = 80; y < 400; y++)
				if (frame.getPixel(x, y) == TEXT)
					text++;
		assertTrue("high-score list drawn", text > 500);
	}

	@Test
	public void speakerFlipsSoundAndSoundsPlay() {
		launch();
		host.tap(747, 45);
		// The default false means this passes only if the game wrote true; the default true below
		// checks that it wrote false.
		assertTrue(highscore().getBoolean("Sound", false));
		assertEquals(SPEAKER, host.nextFrames().getPixel(720, 62));
		playToChoice();
		assertTrue(playing("mpSwitch1"));
		chooseOtherShell();
		assertTrue(playing("mpLost"));
		assertFalse(playing("mpWon"));
		host.tap(747, 45);
		assertFalse(highscore().getBoolean("Sound", true));
	}

	@Test
	public void infoOpensInstructionsAndItsButtonClosesThem() {
		launch();
		host.tap(53, 53);
		Dialog about = host.openDialog();
		assertEquals("Instructions", Host.title(about).toString());
		about.findViewById(R.id.go_button).performClick();
		assertNull(host.openDialog());
		assertEquals(0, host.gamestate());
	}

	@Test
	public void difficultyStartsLevelOneWithPearlUnderRaisedShell() {
		launch();
		host.tap(200, 320);
		// The ad view is hidden once a game starts.
		assertEquals(View.INVISIBLE, host.activity.findViewById(R.id.ad).getVisibility());
		assertEquals(5, host.gamestate());
		assertEquals(1, (int) host.<Integer>field("mLevel"));
		assertEquals(4, (int) host.<Integer>field("numbershells"));
		int[] shelly = host.field("shelly");
		for (int i = 0; i < 4; i++)
			assertEquals(i == pearl() ? Host.HEIGHT / 3 : MID, shelly[i]);
		// 16 pixels below the row's middle under the raised shell shows the pearl's colour.
		assertEquals(PEARL, host.nextFrames().getPixel(shellX(pearl()), MID + 16));
	}

	@Test
	public void tapShufflesLevelPlusTwoTimesThenAShellLifts() {
		launch();
		playToChoice();
		// counter counts the swaps, and once more when they end
		assertEquals(1 + 2, host.<Integer>field("counter") - 1);
		// The same array the thread writes, so it shows the later lift after the tap.
		int[] shelly = host.field("shelly");
		for (int i = 0; i < 3; i++)
			assertEquals("shells back in their row", MID, shelly[i], 1);
		host.tap(shellX(2), MID);
		// Smaller y is higher, so the tapped shell has lifted.
		assertTrue(shelly[2] < MID);
	}

	@Test
	public void pearlsShellWinsAndTapStartsNextLevel() {
		launch();
		// Sound is switched on first, since without it mpLost does not play in the losing test
		// below.
		host.tap(747, 45);
		playToChoice();
		host.tap(shellX(pearl()), MID);
		// By the time state 4 is reached, mLevel already reads 2.
		host.waitForState(4);
		assertEquals(2, (int) host.<Integer>field("mLevel"));
		assertTrue(playing("mpWon"));
		host.tap(400, 400);
		assertEquals(5, host.gamestate());
		assertEquals(2, (int) host.<Integer>field("mLevel"));
	}

	@Test
	public void otherShellLosesAndTapReturnsToMenuWithHighscoreDialog() {
		launch();
		playToChoice();
		int pearl = chooseOtherShell();
		int[] shelly = host.field("shelly");
		// The pearl's shell rises after the loss, but with sound off mpLost does not play.
		host.waitFor("the pearl's shell to rise", () -> shelly[pearl] == Host.HEIGHT / 3);
		assertFalse(playing("mpLost"));
		host.tap(400, 400);
		assertEquals(0, host.gamestate());
		assertEquals(View.VISIBLE, host.activity.findViewById(R.id.ad).getVisibility());
		// With no saved scores, level 1 earns a place, so the name dialog opens.
		assertEquals("New entry in hiscorelist!", Host.title(host.openDialog()).toString());
	}

	@Test
	public void newGameAfterTapWhileLostShellRisesWaitsForTheChoice() {
		launch();
		loseFirstLevel();
		host.enterName("Ann");
		// its first nextInt(4) is 3: the pearl goes under the last of four shells
		ReflectionHelpers.setField(host.view.getThread(), "generator", new Random(2222));
		host.tap(200, 320);
		host.tap(400, 400);
		// Waiting for either state makes a lost round fail at the assert rather than by timing
		// out.
		host.waitFor("the choice or the end", () -> host.gamestate() == 3 || host.gamestate() == 6);
		assertEquals(3, host.gamestate());
	}

	@Test
	public void nameEnteredIsSavedAndReadAtNextLaunch() {
		launch();
		loseFirstLevel();
		host.enterName("Ann");
		assertNull(host.openDialog());
		// The score saved is the level lost on, 1.
		assertEquals("Ann", highscore().getString("namemedium0", null));
		assertEquals(1, highscore().getLong("scoremedium0", 0));
		launch();
		// A new launch reads the saved list back into the thread's arrays.
		assertEquals("Ann", host.<String[]>field("hiscorelistmedium_name")[0]);
		assertEquals(1, host.<int[]>field("hiscorelistmedium_score")[0]);
	}

	@Test
	public void newScoreTakesItsPlaceAndTenthDropsOff() {
		SharedPreferences.Editor editor = highscore().edit();
		int[] scores = { 3, 2, 1, 1, 1, 0, 0, 0, 0, 0 };
		for (int i = 0; i < 10; i++) {
			editor.putString("namemedium" + i, "n" + i);
			editor.putLong("scoremedium" + i, scores[i]);
		}
		// Ten names with scores 3, 2, 1, 1, 1 and then zeros.
		editor.commit();
		launch();
		loseFirstLevel();
		host.enterName("New");
		String[] names = new String[10];
		int[] saved = new int[10];
		for (int i = 0; i < 10; i++) {
			names[i] = highscore().getString("namemedium" + i, null);
			saved[i] = (int) highscore().getLong("scoremedium" + i, -1);
		}
		// Score 1 goes after the three older 1s, at index 5, and n9 drops off the end.
		assertArrayEquals(new String[] { "n0", "n1", "n2", "n3", "n4", "New", "n5", "n6", "n7", "n8" }, names);
		assertArrayEquals(new int[] { 3, 2, 1, 1, 1, 1, 0, 0, 0, 0 }, saved);
	}

	@Test
	public void noDialogWhenLevelDoesNotBeatTenthScore() {
		// A tenth score of 1 ties level 1, and a tie earns no place.
		highscore().edit().putLong("scoremedium9", 1).commit();
		launch();
		loseFirstLevel();
		assertEquals(0, host.gamestate());
		assertNull(host.openDialog());
	}

	@Test
	public void shellCountsFollowEachDifficultysTablePastItsEnd() {
		// Easy, medium and hard buttons lie at heights 170, 250 and 320.
		int[][] buttons = { { 200, 170 }, { 200, 250 }, { 200, 320 } };
		// level, then shells, for easy, medium and hard
		int[][][] expected = {
				{ { 1, 3 }, { 7, 3 }, { 8, 4 }, { 20, 4 } },
				{ { 1, 3 }, { 3, 4 }, { 8, 5 }, { 20, 5 } },
				{ { 1, 4 }, { 5, 5 }, { 10, 6 }, { 20, 6 } } };
		for (int d = 0; d < 3; d++) {
			launch();
			host.tap(buttons[d][0], buttons[d][1]);
			for (int[] levelShells : expected[d]) {
				// Level 1 comes from the button tap; later levels are set by calling newLevel
				// directly, and level 20 checks the counts beyond the last change.
				if (levelShells[0] > 1)
					host.view.getThread().newLevel(levelShells[0]);
				assertEquals("difficulty " + (d + 1) + " level " + levelShells[0], levelShells[1],
						(int) host.<Integer>field("numbershells"));
			}
		}
	}

	@Test
	public void tapsBesideButtonsOrShellsChangeNothing() {
		launch();
		// The screen's centre and the points above and below the buttons, which hit no button.
		host.tap(400, 240);
		host.tap(200, 100);
		host.tap(200, 400);
		assertEquals(0, host.gamestate());
		assertNull(host.openDialog());
		// Sound is absent because no tap reached the speaker.
		assertFalse(highscore().contains("Sound"));
		playToChoice();
		// Left of the first shell and above the row, so the choice stays open.
		host.tap(50, MID);
		host.tap(400, 60);
		assertEquals(3, host.gamestate());
	}

	@Test
	public void leavingFinishesActivityAndStopsThread() {
		launch();
		// Saves state as Android does before leaving; the thread still runs until end.
		host.controller.saveInstanceState(new Bundle());
		assertTrue(host.view.getThread().isAlive());
		host.end();
		assertTrue(host.activity.isFinishing());
		assertFalse(host.view.getThread().isAlive());
	}
}
