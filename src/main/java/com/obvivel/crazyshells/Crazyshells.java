package com.obvivel.crazyshells;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.admob.android.ads.AdView;

public class Crazyshells extends Activity {
	
	private static final int	MENU_START		= Menu.FIRST + 5;

	/** A handle to the thread that's actually running the animation. */
	private CrazyshellsView.CrazyshellsThread mShellsThread;

	/** A handle to the View in which the game is running. */
    private CrazyshellsView mShellsView;
	
    /* **********************************************************************************
    /* Menu methods
    /* **********************************************************************************/

	/**
	 * Invoked during init to give the Activity a chance to set up its Menu.
	 *
	 * @param menu the Menu to which entries may be added
	 * @return true
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
		
		return true;
	}
	
	/**
	 * Invoked when the user selects an item from the Menu.
	 *
	 * @param item the Menu entry which was selected
	 * @return false, no item is consumed
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();

	    return false;
	}
	
    /* **********************************************************************************
	/* Lifecycle methods
    /* **********************************************************************************/

	/** Called when Activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView; requesting them afterwards
		// makes the platform throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
				);

		setContentView(R.layout.main);

	    mShellsView = (CrazyshellsView) findViewById(R.id.Crazyshells);
		// The layout must contain a CrazyshellsView with this id, or the view is null and this
		// call throws.
		mShellsThread = mShellsView.getThread();

		TextView textView = (TextView) findViewById(R.id.text);
		AdView adView = (AdView) findViewById(R.id.ad);
		
		// The game view updates these status and ad views itself.
		mShellsView.setTextView(textView, adView);
	}
	
	/**
	 * Finishes the activity and pauses the game thread.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// The activity ends whenever it loses the foreground, so a game is never resumed and
		// always restarts from onCreate.
		finish();
		mShellsView.getThread().pause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Relies on the thread cached in onCreate; the game state goes into the same bundle as the
		// framework's.
		mShellsThread.saveState(outState);
	}

}
