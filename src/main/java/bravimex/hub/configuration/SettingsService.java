package bravimex.hub.configuration;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.library.model.Marketplace;
import bravimex.hub.utils.SharedPreferencesFactory;
import bravimex.hub.utils.concurrent.BackgroundExecutor;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Serves the application settings: those of the local settings file (res/raw/app_settings_raw),
 * with the endpoints from the configuration service laid over them. The service's endpoints are
 * fetched in the background on start and kept in preferences, with their Last-Modified date, so
 * an unchanged answer keeps them.
 */
@Singleton
public class SettingsService {
	/** The local setting that holds the configuration service's URL. */
	static final String CONFIG_SERVICE_KEY = "Endpoints/ConfigService";
	/** The local setting that marks the content viewer build. */
	static final String CONTENT_VIEWER_KEY = "ContentViewer";

	private static final String CONFIG_PREFS = "ConfigPrefs";
	private static final String LAST_MODIFIED_KEY = "lastModified";

	private final Map<String, Object> _localSettings;
	private final ConfigService _configService;
	private final SharedPreferencesFactory _sharedPreferencesFactory;
	private volatile Map<String, Object> _settings;

	@Inject
	public SettingsService(LocalSettingsReader localSettingsReader, ConfigService configService,
			SharedPreferencesFactory sharedPreferencesFactory, BackgroundExecutor backgroundExecutor) {
		_configService = configService;
		_sharedPreferencesFactory = sharedPreferencesFactory;
		_localSettings = localSettingsReader.getSettings();

		Map<String, String> cachedEndpoints = new HashMap<String, String>();
		for (Map.Entry<String, ?> entry : getConfigPreferences().getAll().entrySet()) {
			if (!LAST_MODIFIED_KEY.equals(entry.getKey()) && entry.getValue() instanceof String) {
				cachedEndpoints.put(entry.getKey(), (String) entry.getValue());
			}
		}
		applyEndpoints(cachedEndpoints);

		final String configUrl = getString(CONFIG_SERVICE_KEY);
		if (!Strings.isNullOrEmpty(configUrl)) {
			backgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					fetchEndpoints(configUrl);
				}
			});
		}
	}

	/**
	 * The text of a setting, or null when it is absent or not text.
	 */
	public String getString(String key) {
		Object value = _settings.get(key);
		return value instanceof String ? (String) value : null;
	}

	/**
	 * A setting read as true or false, or null when it is absent.
	 */
	public Boolean getBoolean(String key) {
		String value = getString(key);
		return value == null ? null : Boolean.valueOf(value.trim());
	}

	/**
	 * A setting read as a whole number; 0 when it is absent or not a number.
	 */
	public int getInteger(String key) {
		String value = getString(key);
		Integer integer = value == null ? null : Ints.tryParse(value.trim());
		return integer == null ? 0 : integer;
	}

	/**
	 * A setting read as a number, or null when it is absent or not a number.
	 */
	public Float getFloat(String key) {
		String value = getString(key);
		return value == null ? null : Floats.tryParse(value.trim());
	}

	/**
	 * The store that the settings name, NONE when they name none.
	 */
	public Marketplace getMarketplace() {
		String marketplace = getString("Marketplace");
		if ("GooglePlay".equals(marketplace)) {
			return Marketplace.GOOGLE;
		} else if ("Amazon".equals(marketplace)) {
			return Marketplace.AMAZON;
		} else if ("Samsung".equals(marketplace)) {
			return Marketplace.SAMSUNG;
		}
		return Marketplace.NONE;
	}

	/**
	 * Whether this is the content viewer build, which signs in to the distribution service;
	 * false unless the settings say so.
	 */
	public boolean isAdobeContentViewer() {
		Boolean contentViewer = getBoolean(CONTENT_VIEWER_KEY);
		return contentViewer != null && contentViewer;
	}

	/**
	 * The supported renditions as the distribution service takes them, such as
	 * "1024x768,2048x1536"; "" when none are set.
	 */
	public String getSupportedRenditionsAsServerString() {
		Object renditions = _settings.get("SupportedRenditions");
		return renditions instanceof Collection ? Joiner.on(",").join((Collection<?>) renditions) : "";
	}

	/**
	 * Asks the configuration service for the viewer's endpoints and, when it answers with new
	 * ones, keeps and serves them instead of those kept before.
	 */
	private void fetchEndpoints(String configUrl) {
		SharedPreferences prefs = getConfigPreferences();
		ConfigService.ViewerRoleResponse response = _configService.getViewerRoleEndpoints(configUrl,
				getString("AccountId"), getString("IntegratorId"), prefs.getString(LAST_MODIFIED_KEY, null));

		if (!_configService.hasRetrievedEndpoints()) {
			return;
		}

		Map<String, String> endpoints = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : response.endpoints.entrySet()) {
			endpoints.put(toSettingsKey(entry.getKey()), entry.getValue());
		}

		SharedPreferences.Editor editor = prefs.edit().clear();
		for (Map.Entry<String, String> entry : endpoints.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue());
		}
		if (response.lastModifiedDate != null) {
			editor.putString(LAST_MODIFIED_KEY, response.lastModifiedDate);
		}
		editor.apply();

		applyEndpoints(endpoints);
		DpsLog.i(DpsLogCategory.CONFIG, "Received %d endpoints from the configuration service.", endpoints.size());
	}

	/**
	 * The settings key for a configuration service entry: its sign-in API is the direct
	 * entitlement endpoint, and every other entry is an endpoint of its own name.
	 */
	private static String toSettingsKey(String name) {
		if ("external_signin".equals(name)) {
			return "Endpoints/DirectEntitlement";
		} else if ("external_signin_version".equals(name)) {
			return "Endpoints/DirectEntitlementVersion";
		}
		return "Endpoints/" + name;
	}

	private void applyEndpoints(Map<String, String> endpoints) {
		Map<String, Object> settings = new HashMap<String, Object>(_localSettings);
		settings.putAll(endpoints);
		_settings = settings;
	}

	private SharedPreferences getConfigPreferences() {
		return _sharedPreferencesFactory.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE);
	}
}
