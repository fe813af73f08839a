package bravimex.hub.utils;

import bravimex.hub.MainApplication;

import android.app.Activity;

/**
 * Base of the application's activities: the one in front is what
 * {@link MainApplication#getCurrentActivity()} hands out.
 */
public class DpsActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		MainApplication.setCurrentActivity(this);
	}
}
