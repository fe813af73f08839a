/*
 * Shows and hides the reading HUD, meaning the action bar and the system bars, for one activity
 * that is held only weakly. showHud reveals the bars and arms a three-second timer posted on the
 * content view, and the timer's task calls hideHud. hideHud hides the bars using fullscreen or
 * immersive flags chosen by API level, then cancels the timer. Most methods skip their work once
 * the activity has been collected.
 */
package bravimex.hub.folioview.controller;

import bravimex.hub.configuration.SettingsService;
import bravimex.hub.library.model.Marketplace;
import bravimex.hub.model.Folio;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

public class HudViewController {
    private final SettingsService _settingsService;
    private final WeakReference<Activity> _activity;

    /**
     * Keeps a strong reference to the controller until it runs or is removed from the view's
     * queue.
     */
    static final class HudTimerTask implements Runnable {
        private final HudViewController _controller;

        HudTimerTask(HudViewController controller) {
            _controller = controller;
        }

        @Override
        public void run() {
            _controller.hideHud();
        }
    }

    /**
     * The single pending hide task, guarded by this object's monitor through the synchronized
     * start and stop methods.
     */
    private Runnable _hudTimerTask = null;

    HudViewController(Activity activity, SettingsService settingsService) {
        if (activity == null)
            throw new NullPointerException("Expected a non-null activity!");
        _activity = new WeakReference<Activity>(activity);
        _settingsService = settingsService;
    }

    public void initWithFolio(Folio folio) {
        Activity activity = _activity.get();
        if (activity != null) {
            // Android requires requestWindowFeature to be called before the activity sets its
            // content, so this must run early in activity creation.
            activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
            ActionBar actionBar = activity.getActionBar();
            // The up affordance is skipped for one marketplace value.
            if (_settingsService.getMarketplace() != Marketplace.SAMSUNG) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            actionBar.setTitle(folio.getMagazineTitle());
            actionBar.setSubtitle(folio.getFolioNumber());
        }
    }

    public synchronized void startHudTimer() {
        // Cancels any pending task first, so only one hide is queued and the 3000 ms delay
        // restarts from now.
        stopHudTimer();
        _hudTimerTask = new HudTimerTask(this);
        getContentView().postDelayed(_hudTimerTask, 3000);
    }

    public synchronized void stopHudTimer() {
        if (_hudTimerTask != null) {
            getContentView().removeCallbacks(_hudTimerTask);
            _hudTimerTask = null;
        }
    }

    @SuppressLint("InlinedApi")
    public void hideHud() {

        Activity activity = _activity.get();
        if (activity != null) {
            activity.getActionBar().hide();
        }

        // We need to check if we have access to the content view yet.
        View contentView = getContentView();
        // A non-null content view implies the activity is still alive, so the activity calls below
        // are reached only while it exists.
        if (contentView != null) {
            // KitKat and later also hide the navigation bar in immersive mode; API 16 to 18 hide
            // only the status bar; older versions change nothing here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_IMMERSIVE);
                // The window fullscreen flag is added only while the window has focus.
                if (activity.hasWindowFocus()) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);

                if (activity.hasWindowFocus()) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }

            // Once the HUD is hidden, any pending hide timer has nothing left to do.
            stopHudTimer();
        }
    }

    @SuppressLint("InlinedApi")
    public void showHud() {
        Activity activity = _activity.get();
        if (activity != null) {
            activity.getActionBar().show();

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                // Clears the fullscreen flag that hideHud may have added.
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

        View contentView = getContentView();
        if (contentView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Keeps the stable fullscreen layout flags while the bars show, so content stays
                // laid out behind them instead of resizing.
                contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }

            // Re-arms the auto-hide timer each time the HUD is shown.
            startHudTimer();
        }
    }

    public boolean hudIsVisible() {
        Activity activity = _activity.get();
        // Reports false once the activity has been collected.
        return activity != null ? activity.getActionBar().isShowing() : false;
    }

    private View getContentView() {
        Activity activity = _activity.get();
        return activity == null ? null : activity.findViewById(android.R.id.content);
    }
}
