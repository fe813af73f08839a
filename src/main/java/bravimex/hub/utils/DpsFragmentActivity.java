package bravimex.hub.utils;

import bravimex.hub.MainApplication;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the application's support-library activities: the one in front is what
 * {@link MainApplication#getCurrentActivity()} hands out.
 */
public class DpsFragmentActivity extends FragmentActivity {

	@Override
	protected void onResume() {
		super.onResume();
		MainApplication.setCurrentActivity(this);
	}
}
