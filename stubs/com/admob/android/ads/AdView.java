/*
 * Stand-in for the old AdMob SDK's banner view, which no package registry serves.
 * It is not the AdMob SDK: it loads and shows no ad. The layout inflates it, and
 * the game sets its visibility (shown in the menu, hidden during a game).
 */
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
