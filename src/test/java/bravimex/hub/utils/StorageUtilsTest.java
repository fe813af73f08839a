package bravimex.hub.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bravimex.hub.AppTestBase;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

@Config(shadows = ShadowMemoryCard.class)
public class StorageUtilsTest extends AppTestBase {

    /**
     * The selected location is kept; internal storage is one volume whether named null
     * or "internal"; a selected card that is taken out stays known by its size but can't be
     * written.
     */
    @Test
    public void selectedLocationIsKept() throws Exception {
        useStorage();
        File cardDir = ShadowMemoryCard.insert();
        // StorageUtils reaches the app's classes by injection, as here.
        StorageUtils storage = get(StorageLocationFactory.class).createStorageLocation("probe", 0)._storageUtils;

        assertEquals("internal", storage.getSelectedLocationVolumeId());
        StorageLocation internal = storage.getLocation(null);
        assertTrue(internal.isInternal());
        assertEquals(internal, storage.getLocation("internal"));

        List<StorageLocation> locations = storage.getLocations();
        assertEquals(2, locations.size());
        assertEquals(internal, locations.get(0));
        StorageLocation card = locations.get(1);
        assertEquals(cardDir, card.getFile());
        assertTrue(card.canWrite());

        storage.setSelectedLocationVolumeId(card.getVolumeId());
        storage.setSelectedLocationCapacity(card.getTotalBytes());

        ShadowMemoryCard.remove();
        StorageLocation away = storage.getLocation(card.getVolumeId());
        assertEquals(card.getTotalBytes(), away.getTotalBytes());
        assertFalse(away.canWrite());
        assertNull(storage.getLocation("another-card"));
    }
}
