/*
 * Library screen fragment that inflates the html_library layout and, on each resume, may prompt
 * the user to enable usage tracking. Its three services are injected from the application object
 * graph in the constructor, so that graph must already exist when the fragment is created.
 */
package bravimex.hub;

import bravimex.hub.analytics.TrackerServiceUtils;
import bravimex.hub.configuration.SettingsService;
import bravimex.hub.utils.PreferencesService;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;

public class HtmlLibraryFragment extends Fragment
{
    @Inject PreferencesService _preferencesService;
    @Inject SettingsService _settingsService;
    @Inject TrackerServiceUtils _trackerServiceUtils;

    public HtmlLibraryFragment()
    {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // The instance is kept across activity recreation, so the injected services are not looked
        // up again.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A missing setting comes back as null and is treated as disabled, and the null check
        // avoids unboxing null. A stored tracking preference, true or false, counts as a choice
        // already made.
        Boolean showOptInDialog = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        // Prompt only when the opt-in dialog is enabled and the user has not yet chosen
        if (showOptInDialog != null && showOptInDialog && _preferencesService.getBoolean(R.string.prefs_key_enable_usage_tracking) == null)
        {
            _trackerServiceUtils.showEnableUsageTrackerPrompt(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.html_library, container, false);
    }
}
