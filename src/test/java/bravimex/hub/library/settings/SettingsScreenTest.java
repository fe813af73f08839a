/*
 * Drives the real settings activity under Robolectric with the memory-card shadow installed, so
 * two storage locations exist. It clicks rows of the preference list and reads the results back
 * through PreferencesService, the fragment's storage utilities and the preference summaries. For
 * storage, the second row opens a selector dialog. The test waits for the dialog's adapter to
 * fill, picks the card, and checks that the dialog is gone and the summary has changed.
 */
package bravimex.hub.library.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.RadioButton;

import bravimex.hub.AppTestBase;
import bravimex.hub.R;
import bravimex.hub.utils.PreferencesService;
import bravimex.hub.utils.ShadowMemoryCard;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@Config(shadows = ShadowMemoryCard.class)
public class SettingsScreenTest extends AppTestBase {

    /**
     * The settings screen offers the usage-data opt-in, which opening it does not answer,
     * and the storage location, whose selector lists internal storage and the card and saves a pick.
     */
    @Test
    public void settingsOfferUsageDataAndStorageLocation() throws Exception {
        useStorage();
        // The card goes in before the activity is built, so getExternalFilesDirs already returns
        // it when the screen first asks for locations.
        ShadowMemoryCard.insert();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment settings = (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        ListView items = (ListView) settings.getView().findViewById(android.R.id.list);
        PreferencesService preferences = get(PreferencesService.class);

        CheckBoxPreference usage = (CheckBoxPreference) settings.findPreference(activity.getString(R.string.pref_analytics_enabled_key));
        assertFalse(usage.isChecked());
        // Null, not false: opening the screen leaves the stored answer unset even though the box
        // shows unchecked.
        assertNull(preferences.getBoolean(R.string.prefs_key_enable_usage_tracking));
        // Position 0 is the usage-data row; clicking it checks the box, and the stored value
        // becomes TRUE.
        items.performItemClick(null, 0, 0);
        assertEquals(Boolean.TRUE, preferences.getBoolean(R.string.prefs_key_enable_usage_tracking));

        Preference storage = settings.findPreference(activity.getString(R.string.pref_device_storage_location_key));
        assertEquals("Internal storage", storage.getSummary().toString());
        items.performItemClick(null, 1, 1);
        StorageSelectorFragment selector = (StorageSelectorFragment) activity.getFragmentManager().findFragmentByTag("storageSelectorFragmentTag");
        final ListView locations = (ListView) Shadows.shadowOf((AlertDialog) selector.getDialog()).getView();
        // The selector's adapter fills on its own schedule, so this polls for up to 5000 ms until
        // both internal storage and the card are listed.
        assertTrue(waitFor(() -> locations.getAdapter().getCount() == 2, 5000));
        assertTrue(checked(locations, 0));
        assertFalse(checked(locations, 1));

        locations.performItemClick(null, 1, 1);
        settle(0);
        assertFalse(selector.isAdded());
        // Index 1 of getLocations is the card, so after the pick the selected volume id must equal
        // the card's.
        assertEquals(settings._storageUtils.getLocations().get(1).getVolumeId(), settings._storageUtils.getSelectedLocationVolumeId());
        assertTrue(storage.getSummary().toString().startsWith("External storage ("));
    }

    /**
     * Asks the adapter for a fresh row view at the position and reads its radio button, so the
     * check follows the adapter's state rather than a laid-out child.
     */
    private static boolean checked(ListView list, int position) {
        return ((RadioButton) list.getAdapter().getView(position, null, list).findViewById(R.id.storageRadioButton)).isChecked();
    }
}
