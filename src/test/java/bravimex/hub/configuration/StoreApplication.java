/*
 * Subclasses of the application, one per store, each of which appends a Dagger module that
 * replaces the LocalSettingsReader binding. The replacement reader adds the store's name as
 * "Marketplace" and a default subscription to the local settings map.
 */
package bravimex.hub.configuration;

import bravimex.hub.MainApplication;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Singleton;

/**
 * The app as a store's build has it: the settings file's Marketplace on one store, with a default
 * subscription. Robolectric starts it through @Config(application = ...).
 */
public abstract class StoreApplication extends MainApplication {

    /**
     * Tests compare against this value; both stores receive it under the Amazon key.
     */
    public static final String SUBSCRIPTION = "bravimex.sample.subscription";

    public static class GooglePlay extends StoreApplication {
        public GooglePlay() {
            super("GooglePlay");
        }
    }

    public static class Amazon extends StoreApplication {
        public Amazon() {
            super("Amazon");
        }
    }

    private final String _store;

    StoreApplication(String store) {
        _store = store;
    }

    @Override
    protected List<Object> getModules() {
        // The module list is copied so the parent's modules stay in place and the override module
        // comes after them.
        List<Object> modules = new ArrayList<Object>(super.getModules());
        modules.add(new StoreSettings(_store));
        return modules;
    }

    /**
     * overrides lets this provider replace the app's own LocalSettingsReader; complete=false
     * because Context is provided by another module.
     */
    @Module(overrides = true, library = true, complete = false)
    static class StoreSettings {
        private final String _store;

        StoreSettings(String store) {
            _store = store;
        }

        @Provides @Singleton LocalSettingsReader provideLocalSettingsReader(Context context) {
            return new LocalSettingsReader(context) {
                @Override
                public Map<String, Object> getSettings() {
                    // Writes into the map that super returns, so that map must be mutable.
                    Map<String, Object> settings = super.getSettings();
                    settings.put("Marketplace", _store);
                    settings.put("Marketplace/Amazon/DefaultSubscription", SUBSCRIPTION);
                    return settings;
                }
            };
        }
    }
}
