package com.obvivel.crazyshells;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.admob.android.ads.AdView;

import java.util.Random;

public class CrazyshellsView extends SurfaceView implements SurfaceHolder.Callback {

	/** Handle to the application context, used for e.g. fetching Resources. */
	private Context mContext;

	/** Status text view */
	private TextView mStatusText;

	/** The thread that actually draws the animation */
	private CrazyshellsThread thread;
	private AdView mAd;

	public CrazyshellsView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// get handle to surface
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);

		// create thread object
		thread = new CrazyshellsThread(holder, context, new Handler() {
			@Override
			public void handleMessage(Message m) {
				// visibility change on the view
				int vis = m.getData().getInt("viz");
				mAd.setVisibility(vis);
			}
		});

		setFocusable(true); // make sure we get key events
	}

	public CrazyshellsThread getThread() {
		return thread;
	}

	/**
	 * Standard view overrides to notify our thread of events:
	 */

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return thread.doTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		return thread.doKeyDown(keyCode, msg);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		return thread.doKeyUp(keyCode, msg);
	}

	/**
	 * Standard window-focus override. Notice focus lost so we can pause on
	 * focus lost. e.g. user switches to take a call.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if (!hasWindowFocus)
			thread.pause();
	}

	public void setTextView(TextView textView) {
		mStatusText = textView;
	}

	/* Callback invoked when the surface dimensions change. */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		thread.setSurfaceSize(width, height);
	}

	/*
	 * Callback invoked when the Surface has been created and is ready to be
	 * used.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		thread.setRunning(true);
		// Thread.start may be called only once for a given thread object.
		thread.start();
	}

	/*
	 * Callback invoked when the Surface has been destroyed and must no longer
	 * be touched. WARNING: after this method returns, the Surface/Canvas must
	 * never be touched again!
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// we have to tell thread to shut down & wait for it to finish, or else
		// it might touch the Surface after we return and explode
		boolean retry = true;
		// Clearing mRun ends the run loop after its current frame. join is retried after an
		// interrupt so this method never returns while the thread can still lock the canvas.
		thread.setRunning(false);
		while (retry) {
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
	}

	public void setTextView(TextView textView, AdView adView) {
		mStatusText = textView;
		mAd = adView;
	}

	/**
	 * Thread to handle all the animation
	 */
	class CrazyshellsThread extends Thread {
		/*
		 * Difficulty setting: 1: easy 2: medium 3: hard
		 */
		private int difficulty;
		/*
		 * Gamestates: 0: menu
		 * 
		 * 1: shells are switching
		 * 
		 * 2: shells are coming up
		 * 
		 * 3: player can select shell
		 * 
		 * 4: win; level finished
		 * 
		 * 5: new level, waiting for the player to tap
		 * 
		 * 6: lost
		 */
		private int gamestate;
		private Bitmap mBackgroundImage;
		private Bitmap mShellImage;
		private Bitmap mPearlImage;
		private Bitmap mEasyImage;
		private Bitmap mMediumImage;
		private Bitmap mHardImage;
		private Bitmap mNewGameImage;
		private Bitmap mSoundImage;
		private Bitmap mWarningImage;
		private Bitmap mInfoImage;

		private boolean[] shellpearl;
		private int[] shellx, shelly;
		private int mCanvasHeight = 1;
		private int mCanvasWidth = 1;
		private int infox, infoy;
		private int soundx, soundy;
		private int easyx, easyy;
		private int mediumx, mediumy;
		private int hardx, hardy;
		private int mousex, mousey;
		int counter;

		/** Message handler used by thread to set the ad's visibility */
		Handler mHandler;

		/** Indicate whether the surface has been created & is ready to draw */
		private boolean mRun = false;
		/** Handle to the surface manager object we interact with */
		private SurfaceHolder mSurfaceHolder;
		/** Media player for sounds, won sound */
		private MediaPlayer mpWon;
		/** Media player for sounds, lost sound */
		private MediaPlayer mpLost;
		/** Media player for sounds shell switching sound */
		private MediaPlayer mpSwitch1;
		/** Media player for sounds shell switching sound */
		private MediaPlayer mpSwitch2;
		private MediaPlayer mpSwitch3;
		private Random generator;

		private int[] shellcenter;
		private int[] shellradius;
		private int[] shelldir;

		/** Timestamp of last update, used to track update intervals. */
		private long mLastTime;
		/** Level */
		private int mLevel;
		/** Number of shells */
		private int numbershells;
		/** Difference of shells when moving */
		private int[] shelldelta, shellcounter;
		/* Long for timing */
		long zaehler;

		/* SharedPreferences for the Hiscore */
		private SharedPreferences preferences;
		/* Hiscore Dialog and Arrays */
		private String[] hiscorelisteasy_name;
		private int[] hiscorelisteasy_score;
		private String[] hiscorelistmedium_name;
		private int[] hiscorelistmedium_score;
		private String[] hiscorelisthard_name;
		private int[] hiscorelisthard_score;

		Dialog hiscore;
		Dialog about;
		private View.OnClickListener mHiscoreListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hiscore.hide();
			}
		};
		/** Enable sound */
		private boolean mSound;
		/** Text paint for the scores */
		Paint mTextPaint1;
		long explosioncountdown;

		final private int[] level_numbershellseasy ={3,3,3,3,3,3,3,4};
		final private int[] level_numbershellsmedium ={3,3,4,4,4,4,4,5};
		final private int[] level_numbershellshard = {4,4,4,4,5,5,5,5,5,6};
		
		public CrazyshellsThread(SurfaceHolder surfaceHolder, Context context,
				Handler handler) {
			// get handles to some important objects
			mSurfaceHolder = surfaceHolder;
			mHandler = handler;
			mContext = context;

			// InitializeVars must run before the preference loop because it allocates the hiscore
			// arrays. It also sends a message, so mHandler must already be assigned.
			InitializeGfx(context);
			InitializeDialogs(context);
			InitializeVars();
			InitializeSounds(context);
			preferences = context.getSharedPreferences("Highscore", Context.MODE_PRIVATE);
			for (int x = 0; x < 10; x++) {
				hiscorelisteasy_name[x] = preferences.getString("nameeasy" + x,
						" ");
				hiscorelisteasy_score[x] = (int) preferences
						.getLong("scoreeasy" + x, 0);
				hiscorelistmedium_name[x] = preferences.getString(
						"namemedium" + x, " ");
				hiscorelistmedium_score[x] = (int) preferences.getLong(
						"scoremedium" + x, 0);
				hiscorelisthard_name[x] = preferences.getString("namehard" + x,
						" ");
				hiscorelisthard_score[x] = (int) preferences.getLong(
						"scorehard" + x, 0);
			}
			mSound = preferences.getBoolean("Sound", false);
		}

		private void InitializeVars() {
			generator = new Random();
			hiscorelisteasy_name = new String[10];
			hiscorelistmedium_name = new String[10];
			hiscorelisthard_name = new String[10];
			hiscorelisteasy_score = new int[10];
			hiscorelistmedium_score = new int[10];
			hiscorelisthard_score = new int[10];
			shellx = new int[10];
			shelly = new int[10];
			shelldelta = new int[10];
			shellcounter = new int[10];
			shellcenter = new int[10];
			shellradius = new int[10];
			shelldir = new int[10];
			shellpearl = new boolean[10];
			numbershells = 4;
			gamestate = 0;
			zaehler = System.currentTimeMillis();
			/*
			 * Show the ad in the menu
			 */
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("viz", View.VISIBLE);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}

		private void InitializeGfx(Context context) {
			Resources res = context.getResources();
			mBackgroundImage = BitmapFactory.decodeResource(res,
					R.drawable.background);
			mShellImage = BitmapFactory.decodeResource(res, R.drawable.shell);
			mPearlImage = BitmapFactory.decodeResource(res, R.drawable.pearl);
			mEasyImage = BitmapFactory.decodeResource(res, R.drawable.easy);
			mMediumImage = BitmapFactory.decodeResource(res, R.drawable.medium);
			mHardImage = BitmapFactory.decodeResource(res, R.drawable.hard);
			mSoundImage = BitmapFactory.decodeResource(res, R.drawable.speaker);
			mWarningImage = BitmapFactory.decodeResource(res,
					R.drawable.warning);
			mInfoImage = BitmapFactory.decodeResource(res, R.drawable.info);
		}

		private void InitializeDialogs(Context context) {
			/* HISCORE DIALOG */
			hiscore = new Dialog(context);
			hiscore.setContentView(R.layout.hiscore);
			hiscore.setTitle("New entry in hiscorelist!");
			Button button = (Button) hiscore.findViewById(R.id.go_button);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText nameEditText = (EditText) hiscore
							.findViewById(R.id.Name);
					setHiscore(mLevel, nameEditText.getText().toString());
					gamestate = 0;
					hiscore.hide();
				}
			});

			/* ABOUT DIALOG */
			about = new Dialog(context);
			about.setContentView(R.layout.about);
			about.setTitle("Instructions");
			Button button2 = (Button) about.findViewById(R.id.go_button);
			button2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					about.hide();
				}
			});
		}

		private void InitializeSounds(Context context) {
			mpLost = MediaPlayer.create(context, R.raw.lost);
			mpWon = MediaPlayer.create(context, R.raw.won);
			mpSwitch1 = MediaPlayer.create(context, R.raw.shuffle);
			mpSwitch2 = MediaPlayer.create(context, R.raw.shuffle);
			mpSwitch3 = MediaPlayer.create(context, R.raw.shuffle);
		}

		/** Plays the switching sound on the first player that is not busy. */
		private void playSwitch() {
			// Three players for the same sound let overlapping switches each be heard. If all
			// three are busy, the sound is skipped.
			if (mSound && mpSwitch1 != null && !mpSwitch1.isPlaying()) {
				mpSwitch1.start();
			} else if (mSound && mpSwitch2 != null && !mpSwitch2.isPlaying()) {
				mpSwitch2.start();
			} else if (mSound && mpSwitch3 != null && !mpSwitch3.isPlaying()) {
				mpSwitch3.start();
			}
		}

		/**
		 * The shells end where they started: each moves half a circle around the midpoint of the
		 * pair and stops at angle shelldir + 180, so only the pearl flags actually change places.
		 * Calls made while either shell is still moving are ignored.
		 */
		private void switchshells(int shell1, int shell2, int speed) {
			int tempshell;
			boolean temppearl;

			if (shell2 < shell1) {
				tempshell = shell1;
				shell1 = shell2;
				shell2 = tempshell;
			}
			if (shellcounter[shell1] == 0 && shellcounter[shell2] == 0) {
				shelldelta[shell1] = speed;
				shellcounter[shell1] = 1;
				// Midpoint of the pair. Example: width 480 and 4 shells give a spacing of 96, so
				// 96 / 2 = 48; for shells 0 and 2 the radius is 48 * 2 = 96 and the center is 96 +
				// 96 = 192, halfway between x = 96 and x = 288.
				shellcenter[shell1] = shellx[shell1] + mCanvasWidth
						/ (numbershells + 1) / 2 * (shell2 - shell1);
				shelldelta[shell2] = speed;
				shellcounter[shell2] = 1;
				shellcenter[shell2] = shellcenter[shell1];
				shellradius[shell1] = mCanvasWidth / (numbershells + 1) / 2
						* (shell2 - shell1);
				shellradius[shell2] = shellradius[shell1];
				/* Now switch the pearl */
				temppearl = shellpearl[shell1];
				shellpearl[shell1] = shellpearl[shell2];
				shellpearl[shell2] = temppearl;
				shelldir[shell1] = 0;
				// Directions 0 and 180 put the two shells on opposite sides of the circle.
				// update() ends shell1 at angle 180 (center - radius, its old x) and shell2 at
				// angle 360 (center + radius).
				shelldir[shell2] = 180;
			}
		}

		/**
		 * Starts the game, setting parameters for the current difficulty.
		 */
		public void doStart() {
			synchronized (mSurfaceHolder) {
				/* Hide the ad during the game */
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("viz", View.INVISIBLE);
				msg.setData(b);
				mHandler.sendMessage(msg);
				for (int i = 0; i < numbershells; i++) {
					shellx[i] = mCanvasWidth / (numbershells + 1) * (i + 1);
					shelly[i] = mCanvasHeight / 2;
				}
			}
		}

		public void newLevel(int level) {
			// First set the number of Shells
			synchronized (mSurfaceHolder) {
				switch (difficulty) {
				case 1:
					// level must be at least 1. Levels past the end of the table use its last
					// entry, so easy stays at 4 shells from level 8 on.
					if (level_numbershellseasy.length > level)
						numbershells = level_numbershellseasy[level - 1];
					else
						numbershells = level_numbershellseasy[level_numbershellseasy.length - 1];
					break;
				case 2:
					if (level_numbershellsmedium.length > level)
						numbershells = level_numbershellsmedium[level - 1];
					else
						numbershells = level_numbershellsmedium[level_numbershellsmedium.length - 1];
					break;
				default:
					if (level_numbershellshard.length > level)
						numbershells = level_numbershellshard[level - 1];
					else
						numbershells = level_numbershellshard[level_numbershellshard.length - 1];
				}
				resizeShells();
				for (int i = 0; i < numbershells; i++) {
					shellx[i] = mCanvasWidth / (numbershells + 1) * (i + 1);
					shelly[i] = mCanvasHeight / 2;
					shelldelta[i] = 0;
					shellpearl[i] = false;
				}
				int pearl = generator.nextInt(numbershells);
				shellpearl[pearl] = true;
				// The pearl shell starts raised with a positive delta. After the tap in state 5,
				// state 2 lowers it to the center line, and that arrival starts the switching in
				// state 1.
				shelly[pearl] = mCanvasHeight / 3;
				shelldelta[pearl] = 3;
				gamestate = 5;
				counter = 0; // Start without any switching
			}
		}

		public void pause() {
			synchronized (mSurfaceHolder) {

			}
		}

		public synchronized void restoreState(Bundle savedState) {
			synchronized (mSurfaceHolder) {
			}
		}

		@Override
		public void run() {
			while (mRun) {
				Canvas c = null;
				try {
					c = mSurfaceHolder.lockCanvas();
					// Drawing and updating share the holder lock with the touch-driven state
					// changes in doStart and newLevel. Nothing moves in the menu (state 0).
					synchronized (mSurfaceHolder) {
						doDraw(c);
						if (gamestate > 0)
							update();
					}
				} finally {
					// do this in a finally so that if an exception is thrown
					// during the above, we don't leave the Surface in an
					// inconsistent state
					if (c != null) {
						mSurfaceHolder.unlockCanvasAndPost(c);
					}
				}
			}
		}

		public Bundle saveState(Bundle map) {
			synchronized (mSurfaceHolder) {
			}
			return map;
		}

		/**
		 * Used to signal the thread whether it should be running or not.
		 * Passing true allows the thread to run; passing false will shut it
		 * down if it's already running. Calling start() after this was most
		 * recently called with false will result in an immediate shutdown.
		 * 
		 * @param b
		 *            true to run, false to shut down
		 */
		public void setRunning(boolean b) {
			mRun = b;
		}

		private void resizeShells() {
			Resources res = mContext.getResources();
			// Decodes fresh from resources before scaling, so the result depends only on the
			// current width and shell count. setSurfaceSize instead scales the bitmaps already
			// held.
			mShellImage = BitmapFactory.decodeResource(res, R.drawable.shell);
			mPearlImage = BitmapFactory.decodeResource(res, R.drawable.pearl);
			// Shells are square and one slot wide. The pearl is a fifth of that, for example 96 /
			// 5 = 19 pixels.
			mShellImage = Bitmap.createScaledBitmap(mShellImage, mCanvasWidth
					/ (numbershells + 1), mCanvasWidth / (numbershells + 1),
					true);
			mPearlImage = Bitmap.createScaledBitmap(mPearlImage,
					mShellImage.getWidth() / 5, mShellImage.getHeight() / 5,
					true);
		}

		/* Callback invoked when the surface dimensions change. */
		public void setSurfaceSize(int width, int height) {
			// synchronized to make sure these all change atomically
			synchronized (mSurfaceHolder) {
				mCanvasWidth = width;
				mCanvasHeight = height;
				// don't forget to resize the background image
				mBackgroundImage = Bitmap.createScaledBitmap(mBackgroundImage,
						width, height, true);
				// Difficulty buttons are a third of the width wide and a tenth of the width high.
				// Icons are a twelfth of the width square.
				mEasyImage = Bitmap.createScaledBitmap(mEasyImage, width / 3,
						width / 10, true);
				mMediumImage = Bitmap.createScaledBitmap(mMediumImage,
						width / 3, width / 10, true);
				mHardImage = Bitmap.createScaledBitmap(mHardImage, width / 3,
						width / 10, true);
				mShellImage = Bitmap.createScaledBitmap(mShellImage, mCanvasWidth
						/ (numbershells + 1), mCanvasWidth / (numbershells + 1),
						true);
				mPearlImage = Bitmap.createScaledBitmap(mPearlImage,
						mShellImage.getWidth() / 5, mShellImage.getHeight() / 5,
						true);
				mSoundImage = Bitmap.createScaledBitmap(mSoundImage, width / 12,
						width / 12, true);
				mWarningImage = Bitmap.createScaledBitmap(mWarningImage, width / 12,
						width / 12, true);
				mInfoImage = Bitmap.createScaledBitmap(mInfoImage, width / 12,
						width / 12, true);
			}
		}

		/**
		 * Resumes from a pause.
		 */
		public void unpause() {
			// Move the real time clock up to now
			synchronized (mSurfaceHolder) {
				// update() returns early until this moment, which delays the game by 100 ms.
				mLastTime = System.currentTimeMillis() + 100;
			}
		}

		public boolean doTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mousex = (int) event.getX();
				mousey = (int) event.getY();
				/* if mute touched */
				if (mousex > soundx
						&& mousex < soundx + mSoundImage.getWidth()
						&& mousey > soundy
						&& mousey < soundy + mSoundImage.getHeight()) {
					SharedPreferences.Editor editor;
					editor = preferences.edit();
					// The mute toggle is saved immediately so the choice survives restarts.
					mSound = !mSound;
					editor.putBoolean("Sound", mSound);
					editor.commit();
				}
				if (mousex > infox
						&& mousex < infox + mInfoImage.getWidth()
						&& mousey > infoy
						&& mousey < infoy + mInfoImage.getHeight()) {
					about.show();
				}

				if (gamestate == 0) {
					// Now under buttons for selecting difficulty
					if (mousex > easyx 
							&& mousex < easyx + mEasyImage.getWidth()
							&& mousey > easyy
							&& mousey < easyy + mEasyImage.getHeight()) {
						difficulty = 1;
						doStart();
						mLevel = 1;
						newLevel(mLevel);
					} else if (mousex > mediumx
							&& mousex < mediumx + mMediumImage.getWidth()
							&& mousey > mediumy
							&& mousey < mediumy + mMediumImage.getHeight()) {
						difficulty = 2;
						doStart();
						mLevel = 1;
						newLevel(mLevel);
					} else if (mousex > hardx
							&& mousex < hardx + mHardImage.getWidth()
							&& mousey > hardy
							&& mousey < hardy + mHardImage.getHeight()) {
						difficulty = 3;
						doStart();
						mLevel = 1;
						newLevel(mLevel);
					}
				} else if (gamestate == 3) {
					if (mousey < mCanvasHeight / 2 + mShellImage.getHeight() / 2
							&& mousey > mCanvasHeight / 2 
							- mShellImage.getHeight() / 2) {
						// Now check if one shell is pressed
						int openshell = (mousex + mShellImage.getWidth() / 2)
								/ (mCanvasWidth / (numbershells + 1)) - 1;
						if (openshell >= 0 && openshell < numbershells) {
							// Starting 3 pixels up with a delta of -3 sends the shell upward in
							// state 2, where update() decides win or loss when it reaches
							// mCanvasHeight / 3.
							shelly[openshell] = mCanvasHeight / 2 - 3;
							shelldelta[openshell] = -3;
							gamestate = 2;
						}
					}
				} else if (gamestate == 4) {
					// mLevel was already incremented when the level was won.
					newLevel(mLevel);
				} else if (gamestate == 5) {
					gamestate = 2;
				} else if (gamestate == 6) {
					// mLevel has not been incremented on a loss, so the score is the level that
					// was failed. The hiscore button also returns to state 0.
					if (checkHiscore(mLevel)) {
						hiscore.show();
					}
					gamestate = 0;
					/*
					 * Show the ad again in the menu
					 */
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("viz", View.VISIBLE);
					msg.setData(b);
					mHandler.sendMessage(msg);
				}
			}
			return true;
		}

		/**
		 * Handles a key-down event.
		 * 
		 * @param keyCode
		 *            the key that was pressed
		 * @param msg
		 *            the original event object
		 * @return true if the key was handled and consumed, or else false
		 */
		boolean doKeyDown(int keyCode, KeyEvent msg) {
			synchronized (mSurfaceHolder) {
				return true;
			}
		}

		/**
		 * Handles a key-up event.
		 * 
		 * @param keyCode
		 *            the key that was pressed
		 * @param msg
		 *            the original event object
		 * @return true if the key was handled and consumed, or else false
		 */
		boolean doKeyUp(int keyCode, KeyEvent msg) {
			boolean handled = false;

			synchronized (mSurfaceHolder) {
			}
			return handled;
		}

		private boolean checkHiscore(int score) {
			boolean highscore;
			int[] hiscore_score = new int[10];
			if (difficulty == 1)
				hiscore_score = hiscorelisteasy_score;
			else if (difficulty == 2)
				hiscore_score = hiscorelistmedium_score;
			else if (difficulty == 3)
				hiscore_score = hiscorelisthard_score;
			// The score is the level reached. Lists are sorted in descending order, so beating
			// entry 9, the lowest, is enough to get on the list. A tie with it does not qualify.
			if (score > hiscore_score[9])
				highscore = true;
			else
				highscore = false;
			return highscore;
		}

		private void setHiscore(int score, String hiname) {
			/* Insert the new score into the list of the current difficulty */
			int[] hiscore_score = new int[10];
			String[] hiscore_name = new String[10];
			String dif = "";
			if (difficulty == 1) {
				hiscore_score = hiscorelisteasy_score;
				hiscore_name = hiscorelisteasy_name;
				dif = "easy";
			} else if (difficulty == 2) {
				hiscore_score = hiscorelistmedium_score;
				hiscore_name = hiscorelistmedium_name;
				dif = "medium";
			} else if (difficulty == 3) {
				hiscore_score = hiscorelisthard_score;
				hiscore_name = hiscorelisthard_name;
				dif = "hard";
			}
			/* Now add the new score on the right position in the list */
			for (int i = 0; i < 10; i++) {
				// Strictly greater, so a new score goes below existing equal scores. Shifting from
				// index 9 downward drops the lowest entry. Setting i to 10 stops after one
				// insertion.
				if (score > hiscore_score[i]) {
					/* move all below down one */
					for (int j = 9; j > i; j--) {
						hiscore_score[j] = hiscore_score[j - 1];
						hiscore_name[j] = hiscore_name[j - 1];
					}
					hiscore_score[i] = score;
					hiscore_name[i] = hiname;
					i = 10;
				}
			}
			SharedPreferences.Editor editor;
			editor = preferences.edit();
			for (int x = 0; x < 10; x++) {
				// The key format "name"/"score" + difficulty + index must match the keys read in
				// the constructor. Scores are stored as long and read back as int.
				editor.putString("name" + dif + x, hiscore_name[x]);
				editor.putLong("score" + dif + x, hiscore_score[x]);
			}
			editor.commit();
		}

		/**
		 * Draws the hiscore list, switching between the difficulties over time
		 * 
		 * @param canvas
		 */
		private void showHiscore(Canvas canvas) {
			int[] hiscore_score;
			String[] hiscore_name;
			/* Use the time to switch between highscores */
			long zeitjetzt = System.currentTimeMillis() / 1000;
			String dif;
			// Seconds 1 to 3 of every ten show easy and 4 to 6 show medium. The remaining four
			// seconds (0, 7, 8, 9) show hard.
			if (zeitjetzt % 10 > 0 && zeitjetzt % 10 < 4) {
				hiscore_score = hiscorelisteasy_score;
				hiscore_name = hiscorelisteasy_name;
				dif = "Highscore (easy)";
			} else if (zeitjetzt % 10 > 3 && zeitjetzt % 10 < 7) {
				hiscore_score = hiscorelistmedium_score;
				hiscore_name = hiscorelistmedium_name;
				dif = "Highscore (medium)";
			} else {
				hiscore_score = hiscorelisthard_score;
				hiscore_name = hiscorelisthard_name;
				dif = "Highscore (hard)";
			}
			mTextPaint1.setAntiAlias(true);
			mTextPaint1.setTextSize(mCanvasWidth / 24);
			mTextPaint1.setTextAlign(Paint.Align.LEFT);
			mTextPaint1.setColor(0xFF3264B4);
			mTextPaint1.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(dif, (int) (mCanvasWidth / 1.333), mCanvasHeight / 4,
					mTextPaint1);

			for (int i = 0; i < 10; i++) {
				int y = mCanvasWidth / 6 + (i + 1) * (mCanvasHeight / 18);
				mTextPaint1.setTextAlign(Paint.Align.LEFT);
				canvas.drawText((i + 1) + " - " + hiscore_name[i], mCanvasWidth / 2,
						y, mTextPaint1);
				mTextPaint1.setTextAlign(Paint.Align.RIGHT);
				canvas.drawText(" " + hiscore_score[i], mCanvasWidth - 10, y,
						mTextPaint1);
			}
		}

		/**
		 * Draws the Crazy Shell state to the provided Canvas.
		 */
		private void doDraw(Canvas canvas) {
			// Draw the background image. Operations on the Canvas accumulate
			// so this is like clearing the screen.
			canvas.drawBitmap(mBackgroundImage, 0, 0, null);
			// Button positions are recomputed on every frame and read by the touch hit tests.
			// Touches before the first draw compare against zero. Hit tests use strict
			// comparisons, so edge pixels miss.
			soundx = mCanvasWidth - mCanvasWidth / 40 - mSoundImage.getWidth();
			soundy = mCanvasHeight / 40;
			infox = mCanvasWidth / 40;
			infoy = mCanvasWidth / 40;

			// Draw the info button
			canvas.drawBitmap(mInfoImage, infox, infoy, null);
			canvas.drawBitmap(mSoundImage, soundx, soundy, null);
			if (mSound == false) {
				canvas.drawBitmap(mWarningImage, soundx, soundy, null);
			}
			mTextPaint1 = new Paint();

			mTextPaint1.setColor(0xFF3264B4);
			mTextPaint1.setAntiAlias(true);
			mTextPaint1.setTextSize(mCanvasWidth / 20);
			mTextPaint1.setTextAlign(Paint.Align.CENTER);
			if (gamestate == 0) {
				// Put the three difficulty-buttons
				easyx = mCanvasWidth / 4 - mEasyImage.getWidth() / 2;
				easyy = mCanvasHeight / 14 * 4;
				mediumx = mCanvasWidth / 4 - mMediumImage.getWidth() / 2;
				mediumy = mCanvasHeight / 14 * 6;
				hardx = mCanvasWidth / 4 - mHardImage.getWidth() / 2;
				hardy = mCanvasHeight / 14 * 8;
				canvas.drawBitmap(mEasyImage, easyx, easyy, null);
				canvas.drawBitmap(mMediumImage, mediumx, mediumy, null);
				canvas.drawBitmap(mHardImage, hardx, hardy, null);
				showHiscore(canvas);
			} else if (gamestate > 0) {
				canvas.drawText("Level: " + mLevel, mCanvasWidth / 2,
						(int) (mCanvasHeight / 1.1), mTextPaint1);
				for (int i = 0; i < numbershells; i++) {
					// The pearl is drawn under the shells and is hidden only while they switch
					// (state 1) and while the player chooses (state 3).
					if ((gamestate == 2 || gamestate == 5 || gamestate == 4 || gamestate == 6)
							&& shellpearl[i] == true) {
						canvas.drawBitmap(mPearlImage, shellx[i]
								- mPearlImage.getWidth() / 2, mCanvasHeight / 2,
								null);
					}
					canvas.drawBitmap(mShellImage, shellx[i]
							- mShellImage.getWidth() / 2, shelly[i]
							- mShellImage.getHeight() / 2, null);
				}
				if (gamestate == 3) {
					canvas.drawText("Which shell hides the pearl?", mCanvasWidth / 2,
							(int) (mCanvasHeight / 1.3), mTextPaint1);
				} else if (gamestate == 4) {
					canvas.drawText("Tap screen for next Level!", mCanvasWidth / 2,
							(int) (mCanvasHeight / 1.3), mTextPaint1);
				} else if (gamestate == 5) {
					canvas.drawText("Tap screen when ready!", mCanvasWidth / 2,
							(int) (mCanvasHeight / 1.3), mTextPaint1);
				} else if (gamestate == 6) {
					canvas.drawText("You lost!", mCanvasWidth / 2,
							(int) (mCanvasHeight / 1.3), mTextPaint1);
				}
			}
		}

		/**
		 * Moves the shells according to the current gamestate and detects
		 * whether the level was won or lost.
		 */
		private void update() {
			long now = System.currentTimeMillis();

			// Do nothing if mLastTime is in the future.
			// This allows the game-start to delay the start of the physics
			// by 100ms or whatever.
			if (mLastTime > now)
				return;
			// Update position of the shell

			if (gamestate == 1) {
				int shellsmoving;
				shellsmoving = 0;
				for (int i = 0; i < numbershells; i++) {
					if (shellcounter[i] > 0) {
						shellsmoving++;
						int radius = shellradius[i];
						int origy = mCanvasHeight / 2;
						shellx[i] = (int) (radius
								* Math.cos(Math.toRadians(shellcounter[i]
										* shelldelta[i] + shelldir[i])) + shellcenter[i]);
						shelly[i] = (int) (radius
								* Math.sin(Math.toRadians(shellcounter[i]
										* shelldelta[i] + shelldir[i])) + origy);
						shellcounter[i]++;
						// A move takes the first counter value whose angle passes 180 degrees. At
						// speed 3 that is 61 frames. The final position is then set exactly to
						// angle dir + 180.
						if (shellcounter[i] * shelldelta[i] > 180) {
							shellx[i] = (int) (radius * Math.cos(Math
									.toRadians(shelldir[i] + 180)) + shellcenter[i]);
							shelly[i] = (int) (radius * Math.sin(Math
									.toRadians(shelldir[i] + 180)) + origy);
							shellcounter[i] = 0;
							shelldelta[i] = 0;
						}
					}
				}
				if (shellsmoving == 0) {
					// All shells have stopped so new shelldelay
					counter += 1;
					int shell1 = generator.nextInt(numbershells);
					int shell2;
					do {
						shell2 = generator.nextInt(numbershells);
					} while (shell2 == shell1);
					// counter is incremented before this test, so a level makes mLevel + 2
					// switches before the player may choose. Level 1 switches at counter 1, 2 and
					// 3 and goes to state 3 at counter 4.
					if (counter > mLevel + 2) {
						gamestate = 3;
					} else {
						// Speed is degrees per frame. Easy: (int)(level * 0.33) + 3 gives 3 for
						// levels 1 to 3 and 4 for level 4. Medium gives 5 at level 1 and 6 at
						// level 2. Hard gives 8 at level 1.
						if (difficulty == 1)
							switchshells(shell1, shell2, (int) (mLevel * 0.33) + 3);
						else if (difficulty == 2)
							switchshells(shell1, shell2, (int) (mLevel * 0.66) + 5);
						else
							switchshells(shell1, shell2, mLevel + 7);
						playSwitch();
					}
				}
			}
			if (gamestate == 2 || gamestate == 6) {
				// All shells rising up to their above positions
				for (int i = 0; i < numbershells; i++) {
					if (shelldelta[i] != 0)
						shelly[i] += shelldelta[i];
					// A shell coming down reaches the center line. That only happens to the pearl
					// shell at level start, and it starts switching.
					if (shelldelta[i] > 0 && shelly[i] >= mCanvasHeight / 2) {
						shelly[i] = mCanvasHeight / 2;
						shelldelta[i] = 0;
						gamestate = 1;
					}
					// A shell going up reaches the top. If it is the chosen shell, the level is
					// won or lost here. In state 6 the pearl shell also reaches the top, but the
					// gamestate == 2 tests keep that from being scored again.
					if (shelldelta[i] < 0 && shelly[i] < mCanvasHeight / 3) {
						shelly[i] = mCanvasHeight / 3;
						shelldelta[i] = 0;
						if (shellpearl[i] == true && gamestate == 2) {
							// Win this Level
							if (mSound && mpWon != null)
								mpWon.start();
							mLevel = mLevel + 1;
							gamestate = 4;
						} else if (gamestate == 2) {
							for (int j = 0; j < numbershells; j++) {
								if (shellpearl[j] == true) {
									// The pearl shell is lifted from one pixel above center. A
									// delta of -3 moves it upward, and the downward branch above
									// never matches it.
									shelly[j] = mCanvasHeight / 2 - 1;
									shelldelta[j] = -3;
								}
							}
							if (mSound && mpLost != null)
								mpLost.start();
							gamestate = 6;
						}
					}
				}
			}
		}

	}
}
