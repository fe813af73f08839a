/*
 * Shows the settings preference screen. The analytics toggle is removed unless the settings flag
 * is explicitly true, and the storage location entry is removed when no external storage directory
 * exists. refreshUi recomputes the storage entry's summary and enabled state once the activity
 * exists and again on every storage-change signal. The handler is added in onCreate and removed in
 * onDestroy. Clicking the storage entry opens a StorageSelectorFragment dialog, and its tag keeps
 * at most one open at a time.
 */
package bravimex.hub.library.settings;

import bravimex.hub.MainApplication;
import bravimex.hub.R;
import bravimex.hub.configuration.SettingsService;
import bravimex.hub.signal.Signal;
import bravimex.hub.utils.FileUtils;
import bravimex.hub.utils.StorageLocation;
import bravimex.hub.utils.StorageUtils;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/** Displays the Settings dialog. The user can choose to enable/disable analytics tracking and to use external storage. */
public class SettingsFragment extends PreferenceFragment
{
    private Preference _analyticsEnabledPreference = null;
    private Preference _storageLocationPreference = null;

    @Inject
    SettingsService _settingsService;

    @Inject
    StorageUtils _storageUtils;

    @Inject
    FileUtils _fileUtils;

    /**
     * Dependencies are injected here, so they are set before onCreate reads _settingsService and
     * _storageUtils.
     */
    public SettingsFragment()
    {
        // Inject dependencies
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.folio_analytics_preferences);

        // Both fields still hold their Preference objects even after being removed from the
        // screen, and refreshUi goes on updating the storage entry.
        _analyticsEnabledPreference = findPreference(getResources().getString(R.string.pref_analytics_enabled_key));
        _storageLocationPreference = findPreference(getResources().getString(R.string.pref_device_storage_location_key));

        // A missing value comes back as null and is treated like false, so the toggle stays only
        // when the setting is explicitly true.
        Boolean showAnalyticsOptIn = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        if (showAnalyticsOptIn == null || !showAnalyticsOptIn)
        {
            getPreferenceScreen().removePreference(_analyticsEnabledPreference);
        }

        // If there is no external storage, hide the storage location option.
        if (_storageUtils.getExternalStorageDirs().isEmpty())
        {
            getPreferenceScreen().removePreference(_storageLocationPreference);
        }

        // Added here and removed in onDestroy, so that the signal does not go on calling back into
        // a destroyed fragment.
        _storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        refreshUi();
    }

    @Override
    public void onDestroy()
    {
        _storageUtils.getStorageChangedSignal().remove(_storageChangedHandler);
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
    {
        if (preference == _storageLocationPreference)
        {
            // The tag lookup keeps repeated clicks from stacking dialogs.
            // executePendingTransactions commits the show right away, so a quick second click
            // already finds the tag.
            if (getFragmentManager().findFragmentByTag("storageSelectorFragmentTag") == null)
            {
                StorageSelectorFragment selectorFragment = new StorageSelectorFragment();
                selectorFragment.show(getFragmentManager(), "storageSelectorFragmentTag");
                getFragmentManager().executePendingTransactions();
            }
        }

        // Returning false lets the default preference click handling run as well.
        return false;
    }

    private void refreshUi()
    {
        // Storage signals can arrive while the fragment is detached, and getResources needs an
        // attached fragment.
        if (isAdded())
        {
            StorageLocation selectedLocation =_storageUtils.getLocation(_storageUtils.getSelectedLocationVolumeId());
            // If an external storage device is not plugged in, the storage location could be null.
            if (selectedLocation != null)
            {
                if (selectedLocation.isInternal())
                {
                    _storageLocationPreference.setSummary(R.string.pref_device_storage_location_summary_internal);
                }
                else
                {
                    if (selectedLocation.canWrite())
                    {
                        // The pair from getReadableFileSize fills the format string's two
                        // arguments in order, first then second.
                        _storageLocationPreference.setSummary(String.format(
                                getResources().getString(R.string.pref_device_storage_location_summary),
                                _fileUtils.getReadableFileSize(selectedLocation.getTotalBytes()).first,
                                _fileUtils.getReadableFileSize(selectedLocation.getTotalBytes()).second));
                    }
                    else
                    {
                        _storageLocationPreference.setSummary(R.string.pref_device_storage_location_summary_not_writable);
                    }
                }

                // Storage location option is disabled when the internal location is selected and no external
                // storage directory is available.
                List<File> externalDirs = _storageUtils.getExternalStorageDirs();
                // Removing a singleton null drops every null entry, so only directories that are
                // present are counted.
                externalDirs.removeAll(Collections.singleton(null));
                // With internal storage selected and no non-null external directory, the entry is
                // disabled. With external storage selected, it stays enabled even if the list is
                // empty, so the user can still switch away.
                _storageLocationPreference.setEnabled(externalDirs.size() > 0 || !selectedLocation.isInternal());
            }
        }
    }

    /** Dispatches a refresh UI request in response to a storage change event. */
    private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>()
    {
        // The field initializer runs before the constructor body, so the handler is already
        // non-null when onCreate adds it.
        @Override
        public void onDispatch(Void ignored)
        {
            refreshUi();
        }
    };
}
