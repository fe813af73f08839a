package bravimex.hub.utils;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.Dimension;
import bravimex.hub.foliomodel.SupportedOrientations;
import bravimex.hub.model.Orientation;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Facts about this device and this installation: ids, versions, screen and orientation.
 */
@Singleton
public class DeviceUtils {
	private static final String DEVICE_PREFS = "DevicePrefs";
	private static final String DEVICE_ID_KEY = "deviceId";

	private final Context _context;
	private final SharedPreferencesFactory _sharedPreferencesFactory;
	private String _deviceId = null;

	@Inject
	public DeviceUtils(Context context, SharedPreferencesFactory sharedPreferencesFactory) {
		_context = context;
		_sharedPreferencesFactory = sharedPreferencesFactory;
	}

	/**
	 * The application's package name.
	 */
	public String getApplicationId() {
		return _context.getPackageName();
	}

	/**
	 * The version name that the store shows, or null when the package has none.
	 */
	public String getMarketingVersion() {
		PackageInfo info = getPackageInfo();
		return info == null ? null : info.versionName;
	}

	/**
	 * The build's version code as text, or "" when there is none.
	 */
	public String getClientVersion() {
		PackageInfo info = getPackageInfo();
		return (info == null || info.versionCode <= 0) ? "" : Integer.toString(info.versionCode);
	}

	/**
	 * An id made once for this installation and kept in preferences.
	 */
	public synchronized String getDeviceId() {
		if (_deviceId == null) {
			SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE);
			_deviceId = prefs.getString(DEVICE_ID_KEY, null);
			if (_deviceId == null) {
				_deviceId = UUID.randomUUID().toString();
				prefs.edit().putString(DEVICE_ID_KEY, _deviceId).apply();
			}
		}
		return _deviceId;
	}

	/**
	 * The device's model name, such as "Nexus 7".
	 */
	public String getDeviceName() {
		return Build.MODEL;
	}

	/**
	 * How the device is held now.
	 */
	public Orientation getCurrentOrientation() {
		return _context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? Orientation.LANDSCAPE : Orientation.PORTRAIT;
	}

	/**
	 * The device's natural orientation, the one at rotation 0: landscape for most large tablets.
	 */
	public Orientation getDefaultOrientation() {
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		boolean rotatedQuarter = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
		boolean landscapeNow = getCurrentOrientation() == Orientation.LANDSCAPE;
		return (landscapeNow != rotatedQuarter) ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
	}

	/**
	 * The display held in portrait: the short edge wide and the long edge high.
	 */
	public Dimension getPortraitDisplaySpace() {
		DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
		return new Dimension(Math.min(metrics.widthPixels, metrics.heightPixels), Math.max(metrics.widthPixels, metrics.heightPixels));
	}

	/**
	 * The display held in landscape: the long edge wide and the short edge high.
	 */
	public Dimension getLandscapeDisplaySpace() {
		Dimension portrait = getPortraitDisplaySpace();
		return new Dimension(portrait.height, portrait.width);
	}

	/**
	 * The part of the display that the application can use, as the device is held now.
	 */
	public Dimension getUsableScreenDimensions() {
		DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
		return new Dimension(metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * The heap that this application may use, in megabytes.
	 */
	public int getMaxMemory() {
		return ((ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}

	/**
	 * Whether the platform has the immersive full-screen mode (Android 4.4 and later).
	 */
	public boolean isImmersiveModeEnabled() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/**
	 * Applies the orientation that the manifest locks this activity to, letting the sensor turn
	 * it upside down within that orientation. An activity without a lock is left as it is.
	 */
	public void setOrientationFromManifestLock(Activity activity) {
		try {
			int screenOrientation = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).screenOrientation;
			if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY, true);
			} else if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY, true);
			}
		} catch (final PackageManager.NameNotFoundException e) {
			DpsLog.e(DpsLogCategory.UTILS, e);
		}
	}

	/**
	 * Locks the activity to the supported orientations. With useSensor, a locked activity may
	 * still turn upside down and an unlocked one follows the sensor.
	 */
	public void setRequestedOrientation(Activity activity, SupportedOrientations orientations, boolean useSensor) {
		int requested;
		if (orientations == SupportedOrientations.PORTRAIT_ONLY) {
			requested = useSensor ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else if (orientations == SupportedOrientations.LANDSCAPE_ONLY) {
			requested = useSensor ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		} else {
			requested = useSensor ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		}
		activity.setRequestedOrientation(requested);
	}

	private PackageInfo getPackageInfo() {
		try {
			return _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
			DpsLog.e(DpsLogCategory.UTILS, e);
			return null;
		}
	}

	private WindowManager getWindowManager() {
		return (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
	}
}
