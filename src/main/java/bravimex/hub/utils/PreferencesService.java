package bravimex.hub.utils;

import bravimex.hub.MainApplication;

import android.content.SharedPreferences;

import javax.inject.Inject;
import javax.inject.Singleton;

/*
* This class  is responsible for setting and retrieving preferences.
*/
@Singleton
public class PreferencesService {
	/**
	 * Held so the preferences can be fetched lazily on first use.
	 */
	private SharedPreferencesFactory _sharedPreferencesFactory;
	private SharedPreferences _sharedPreferences = null;
	
	@Inject
	public PreferencesService(SharedPreferencesFactory sharedPreferencesFactory) {
		this._sharedPreferencesFactory = sharedPreferencesFactory;
	}
	
	public SharedPreferences getSharedPreferences() {
		// Created on first access and reused afterwards.
		if(_sharedPreferences == null) {
			_sharedPreferences = this._sharedPreferencesFactory.getDefaultSharedPreferencesFromPreferenceManager();
		}
		return this._sharedPreferences;
	}
	
	public void setBoolean(int key, boolean value) {
		// Keys are string resource ids resolved to their text, so one resource always maps to one
		// preference key.
		final String indexKey = MainApplication.getAppContext().getString(key);
		// apply makes the value visible in memory at once and writes to disk in the background.
		getSharedPreferences().edit().putBoolean(indexKey, value).apply();
	}
	
	/**
	 * Get a value for a key, returns null if the key does not exist in the SharedPreferences
	 * @param key string resource id of the preference key
	 * @return the stored value, or null
	 */
	public Boolean getBoolean(int key) {
		final String indexKey = MainApplication.getAppContext().getString(key);
		// The contains check makes an absent key return null. The false default is never returned
		// for a missing key.
		return getSharedPreferences().contains(indexKey) ? getSharedPreferences().getBoolean(indexKey, false) : null ;
	}
	
	public boolean getBoolean(int key, boolean defaultValue) {
		return getSharedPreferences().getBoolean(MainApplication.getAppContext().getString(key), defaultValue);
	}
	
	public void registerOnChangedListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		// SharedPreferences keeps listeners weakly, so the caller must hold its own reference.
		this.getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
	}
}
