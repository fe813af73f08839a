package bravimex.hub.library.settings;

import bravimex.hub.utils.DpsActivity;

import android.os.Bundle;

/**
 * The settings screen: hosts SettingsFragment (usage tracking, storage location).
 */
public class SettingsActivity extends DpsActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // After a configuration change the fragment manager restores the fragment itself.
        if (savedInstanceState == null)
        {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
