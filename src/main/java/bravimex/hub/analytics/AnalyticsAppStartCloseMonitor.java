package bravimex.hub.analytics;

import bravimex.hub.MainApplication;
import bravimex.hub.signal.Signal;
import bravimex.hub.utils.ActivityLifecycleService;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import javax.inject.Inject;

/**
 * Tracks the app's start when one of its activities resumes while the app is closed, and its
 * close when, after an activity pauses, none resumes within CLOSE_DELAY_MS (moving from one
 * activity to the next pauses the first before the second resumes).
 */
public class AnalyticsAppStartCloseMonitor {
    static final long CLOSE_DELAY_MS = 2000;

    @Inject ActivityLifecycleService _activityLifecycleService;

    private final TrackerService _trackerService;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private boolean _started = false;

    private final Runnable _closeCheck = new Runnable() {
        @Override
        public void run() {
            _started = false;
            _trackerService.trackAppClose();
        }
    };

    /**
     * Held here because signals keep their handlers weakly. Lifecycle signals come on the main
     * thread, as does _closeCheck.
     */
    private final Signal.Handler<Activity> _resumedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            _handler.removeCallbacks(_closeCheck);
            if (!_started) {
                _started = true;
                _trackerService.trackAppStart();
            }
        }
    };

    private final Signal.Handler<Activity> _pausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            _handler.removeCallbacks(_closeCheck);
            _handler.postDelayed(_closeCheck, CLOSE_DELAY_MS);
        }
    };

    public AnalyticsAppStartCloseMonitor(TrackerService trackerService) {
        _trackerService = trackerService;
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _activityLifecycleService.getActivityResumedSignal().add(_resumedHandler);
        _activityLifecycleService.getActivityPausedSignal().add(_pausedHandler);
    }
}
