/*
 * Builds alert dialogs against the current activity. Before a download, it asks the user to
 * confirm when the network is metered and cellular downloads have not been allowed in preferences.
 * The confirmation dialog is built on the UI thread through ThreadUtils, and each of its buttons
 * ends by running one of the caller's callbacks.
 */
package bravimex.hub.utils;

import bravimex.hub.MainApplication;
import bravimex.hub.R;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.utils.concurrent.ThreadUtils;

import android.app.AlertDialog;
import android.content.DialogInterface;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AlertUtils {
	@Inject PreferencesService _preferencesService;
	@Inject NetworkUtils _networkUtils;
	@Inject ThreadUtils _threadUtils;
	
	@Inject
	public AlertUtils() {}
	
	/**
	 * Logs and returns null when no activity is current, so callers must check the result.
	 */
	public AlertDialog.Builder createAlertBuilder() {
		if (MainApplication.getCurrentActivity() != null) {
			return new AlertDialog.Builder(MainApplication.getCurrentActivity());
		} else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot create dialog because the currentActivity is null");
            return null;
        }
	}
	
	public void warnUserIfMeteredConnectionBeforeDownload(final Runnable positiveRunnable, final Runnable negativeRunnable) {
		// The preference defaults to false, so a metered network shows the dialog until the user
		// picks allow always; otherwise, the positive callback runs at once on the calling thread.
		if (!_preferencesService.getBoolean(R.string.cellular_download_allowed_key, false) && _networkUtils.isNetworkMetered()) {
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = createAlertBuilder();
					// Without an activity, no dialog is shown and neither callback runs.
					if (builder == null) {
						return;
					}
					builder.setTitle(R.string.metered_connection);
					builder.setMessage(R.string.metered_connection_message);
					// Not cancelable, so the dialog closes only through a button; cancel tolerates
					// a null negative callback, but the positive one must be non-null.
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							positiveRunnable.run();
							dialog.dismiss();
						}
					});
					builder.setNeutralButton(R.string.allow_always, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							_preferencesService.setBoolean(R.string.cellular_download_allowed_key, true);
							positiveRunnable.run();
							dialog.dismiss();
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (negativeRunnable != null) {
								negativeRunnable.run();
							}
							dialog.dismiss();
						}
					});
					builder.show();
				}
			});
		} else {
			positiveRunnable.run();
		}
	}
}
