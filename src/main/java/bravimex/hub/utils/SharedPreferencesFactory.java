package bravimex.hub.utils;

import bravimex.hub.MainApplication;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SharedPreferencesFactory
{

	@Inject
	public SharedPreferencesFactory()
	{
	}

	/**
	 * Return a {@link android.content.SharedPreferences} instance that can be used to retrieve and modify values.
	 */
	public SharedPreferences getSharedPreferences(String name, int mode)
	{
		// Looks up the application context on every call instead of keeping one, so this factory
		// holds no context itself.
		return MainApplication.getAppContext().getSharedPreferences(name, mode);
	}

	/**
	 * Gets a {@link android.content.SharedPreferences} instance that points to the default file that is used by the preference framework in the
	 * given context.
	 */
	public SharedPreferences getDefaultSharedPreferencesFromPreferenceManager()
	{
		return PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
	}

}
