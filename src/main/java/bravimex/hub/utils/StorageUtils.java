package bravimex.hub.utils;

import bravimex.hub.signal.Signal;
import bravimex.hub.signal.SignalFactory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The storage locations that folios can be downloaded to, and the one the user selected.
 * Internal storage is the application's directory on the primary storage, with the volume id
 * "internal"; a null volume id means the same location. The selection is kept in preferences.
 */
@Singleton
public class StorageUtils {
	private static final String STORAGE_PREFS = "StoragePrefs";
	private static final String SELECTED_VOLUME_ID_KEY = "selectedVolumeId";
	private static final String SELECTED_CAPACITY_KEY = "selectedCapacity";
	private static final String INTERNAL_VOLUME_ID = "internal";

	private final Context _context;
	private final StorageLocationFactory _storageLocationFactory;
	private final SharedPreferencesFactory _sharedPreferencesFactory;
	private final SignalFactory.SignalImpl<Void> _storageChangedSignal;

	/**
	 * Fires the storage-changed signal when a volume is mounted, unmounted or ejected.
	 */
	private final BroadcastReceiver _mediaReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			_storageChangedSignal.dispatch(null);
		}
	};

	@Inject
	public StorageUtils(Context context, StorageLocationFactory storageLocationFactory,
			SharedPreferencesFactory sharedPreferencesFactory, SignalFactory signalFactory) {
		_context = context;
		_storageLocationFactory = storageLocationFactory;
		_sharedPreferencesFactory = sharedPreferencesFactory;
		_storageChangedSignal = signalFactory.createSignal();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addDataScheme("file");
		_context.registerReceiver(_mediaReceiver, filter);
	}

	/**
	 * Fires when a volume comes or goes, and when the selection changes.
	 */
	public Signal<Void> getStorageChangedSignal() {
		return _storageChangedSignal;
	}

	/**
	 * The application's directories on the secondary volumes, one for each; an entry is null
	 * while its volume is unavailable. The list is a new one that the caller may change.
	 */
	public List<File> getExternalStorageDirs() {
		File[] dirs = ContextCompat.getExternalFilesDirs(_context, null);
		List<File> externalDirs = new ArrayList<File>();
		if (dirs.length > 1) {
			externalDirs.addAll(Arrays.asList(dirs).subList(1, dirs.length));
		}
		return externalDirs;
	}

	/**
	 * The internal location followed by every available external one.
	 */
	public List<StorageLocation> getLocations() {
		List<StorageLocation> locations = new ArrayList<StorageLocation>();
		StorageLocation internal = getInternalLocation();
		if (internal != null) {
			locations.add(internal);
		}
		locations.addAll(getExternalLocations());
		return locations;
	}

	/**
	 * The location with this volume id. An unavailable volume is still known while it is the
	 * selected one, by the capacity stored with the selection, but it can't be written. Any other
	 * unknown id gives null.
	 */
	public StorageLocation getLocation(String volumeId) {
		if (volumeId == null || INTERNAL_VOLUME_ID.equals(volumeId)) {
			return getInternalLocation();
		}

		for (StorageLocation location : getExternalLocations()) {
			if (volumeId.equals(location.getVolumeId())) {
				return location;
			}
		}

		SharedPreferences prefs = getPreferences();
		if (volumeId.equals(prefs.getString(SELECTED_VOLUME_ID_KEY, null))) {
			return _storageLocationFactory.createStorageLocation(volumeId, prefs.getLong(SELECTED_CAPACITY_KEY, 0L));
		}

		return null;
	}

	/**
	 * The selected location's volume id, "internal" when none was selected.
	 */
	public String getSelectedLocationVolumeId() {
		return getPreferences().getString(SELECTED_VOLUME_ID_KEY, INTERNAL_VOLUME_ID);
	}

	/**
	 * Selects a location; null selects the internal one.
	 */
	public void setSelectedLocationVolumeId(String volumeId) {
		SharedPreferences.Editor editor = getPreferences().edit();
		if (volumeId == null) {
			editor.remove(SELECTED_VOLUME_ID_KEY);
		} else {
			editor.putString(SELECTED_VOLUME_ID_KEY, volumeId);
		}
		editor.apply();
		_storageChangedSignal.dispatch(null);
	}

	/**
	 * Stores the selected location's size, so it can be shown while its volume is away; null
	 * forgets it.
	 */
	public void setSelectedLocationCapacity(Long capacity) {
		SharedPreferences.Editor editor = getPreferences().edit();
		if (capacity == null) {
			editor.remove(SELECTED_CAPACITY_KEY);
		} else {
			editor.putLong(SELECTED_CAPACITY_KEY, capacity);
		}
		editor.apply();
	}

	private StorageLocation getInternalLocation() {
		File dir = _context.getExternalFilesDir(null);
		return dir == null ? null : _storageLocationFactory.createStorageLocation(dir);
	}

	private List<StorageLocation> getExternalLocations() {
		List<StorageLocation> locations = new ArrayList<StorageLocation>();
		for (File dir : getExternalStorageDirs()) {
			if (dir != null) {
				StorageLocation location = _storageLocationFactory.createStorageLocation(dir);
				if (location != null) {
					locations.add(location);
				}
			}
		}
		return locations;
	}

	private SharedPreferences getPreferences() {
		return _sharedPreferencesFactory.getSharedPreferences(STORAGE_PREFS, Context.MODE_PRIVATE);
	}
}
