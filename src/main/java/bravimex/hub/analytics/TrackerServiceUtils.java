package bravimex.hub.analytics;

import bravimex.hub.R;
import bravimex.hub.utils.PreferencesService;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Asks the reader whether the app may track its usage.
 */
@Singleton
public class TrackerServiceUtils {
    private final PreferencesService _preferencesService;

    /**
     * The prompt on screen, null once answered.
     */
    private AlertDialog _prompt = null;

    @Inject
    public TrackerServiceUtils(PreferencesService preferencesService) {
        _preferencesService = preferencesService;
    }

    /**
     * Shows the opt-in prompt on the activity, unless it already shows one. The answer is stored
     * under prefs_key_enable_usage_tracking, which TrackerService follows.
     */
    public void showEnableUsageTrackerPrompt(Activity activity) {
        if (activity == null || (_prompt != null && _prompt.isShowing() && _prompt.getOwnerActivity() == activity)) {
            return;
        }
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                _preferencesService.setBoolean(R.string.prefs_key_enable_usage_tracking,
                    which == DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.usage_tracking_prompt_title);
        builder.setMessage(R.string.usage_tracking_prompt_message);
        // The reader must answer; the prompt comes back on each resume until then.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.usage_tracking_prompt_allow, answer);
        builder.setNegativeButton(R.string.usage_tracking_prompt_deny, answer);
        final AlertDialog prompt = builder.create();
        prompt.setOwnerActivity(activity);
        prompt.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (_prompt == prompt) {
                    _prompt = null;
                }
            }
        });
        _prompt = prompt;
        prompt.show();
    }
}
