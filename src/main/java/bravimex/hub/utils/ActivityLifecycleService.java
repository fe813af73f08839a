/*
 * Turns Android activity lifecycle callbacks into signals. The constructor registers an inner
 * listener with the application, and each callback dispatches either the activity, or the activity
 * paired with its Bundle, on a matching signal. Subscribers obtain signals through the getters,
 * which expose the resumed, post-resumed, paused and destroyed signals. Because the class is a
 * singleton, it registers a single listener with the application.
 */
package bravimex.hub.utils;

import bravimex.hub.MainApplication;
import bravimex.hub.signal.Signal;
import bravimex.hub.signal.SignalFactory;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ActivityLifecycleService {
	
	private final SignalFactory.SignalImpl<ActivityBundle> _activityCreatedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityStartedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityResumedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityPostResumedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityPausedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityStoppedSignal;
    private final SignalFactory.SignalImpl<ActivityBundle> _activitySaveInstanceStateSignal;
    private final SignalFactory.SignalImpl<Activity> _activityDestroyedSignal;
	
	@Inject
	public ActivityLifecycleService(MainApplication app, SignalFactory signalFactory){
		// The listener is a non-static inner class, so its callbacks dispatch on the signal fields
		// of this particular instance.
		ActivityLifecycleCallbackListener lifecycleListener = new ActivityLifecycleCallbackListener();
        app.registerActivityLifecycleCallbacks(lifecycleListener);
		_activityCreatedSignal = signalFactory.createSignal();
		_activityStartedSignal = signalFactory.createSignal();
		_activityResumedSignal = signalFactory.createSignal();
		_activityPostResumedSignal = signalFactory.createSignal();
		_activityPausedSignal = signalFactory.createSignal();
		_activityStoppedSignal = signalFactory.createSignal();
		_activitySaveInstanceStateSignal = signalFactory.createSignal();
		_activityDestroyedSignal = signalFactory.createSignal();
	}

	public Signal<Activity> getActivityResumedSignal() {
		return _activityResumedSignal;
	}
	
	/**
	 * This signal is dispatched immediately after the resumed signal for the same activity, so it
	 * gives subscribers a second, later phase of one resume event.
	 */
	public Signal<Activity> getActivityPostResumedSignal(){
		return _activityPostResumedSignal;
	}

	public Signal<Activity> getActivityPausedSignal(){
		return _activityPausedSignal;
	}
	
	public Signal<Activity> getActivityDestroyedSignal() {
		return _activityDestroyedSignal;
	}
	
	/**
	 * Pairs an activity with the Bundle from onCreate or onSaveInstanceState; for onCreate, the
	 * bundle is null when the activity starts without saved state.
	 */
	public static class ActivityBundle {
		public final Activity activity;
		public final Bundle bundle;
		
		public ActivityBundle(Activity activity, Bundle bundle){
			this.activity = activity;
			this.bundle = bundle;
		}
	}
	
    private class ActivityLifecycleCallbackListener implements Application.ActivityLifecycleCallbacks {

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			_activityCreatedSignal.dispatch(new ActivityBundle(activity, savedInstanceState));
		}

		@Override
		public void onActivityStarted(Activity activity) {
			_activityStartedSignal.dispatch(activity);
		}

		@Override
		public void onActivityResumed(Activity activity) {
			// The order matters: resumed is dispatched before post-resumed for the same activity.
			_activityResumedSignal.dispatch(activity);
			_activityPostResumedSignal.dispatch(activity);
		}

		@Override
		public void onActivityPaused(Activity activity) {
			_activityPausedSignal.dispatch(activity);
		}

		@Override
		public void onActivityStopped(Activity activity) {
			_activityStoppedSignal.dispatch(activity);
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle savedInstanceState) {
			// This bundle is the one the activity saves its state into, so subscribers can write
			// to it before it is stored.
			_activitySaveInstanceStateSignal.dispatch(new ActivityBundle(activity, savedInstanceState));
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			_activityDestroyedSignal.dispatch(activity);
		}
    }
}
