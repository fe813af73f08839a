package bravimex.hub.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bravimex.hub.MainApplication;

import org.junit.Test;

public class VersionTest {

    /**
     * Versions read from text compare part by part as numbers, and a missing part counts
     * as 0; the upgrade (below 31.3, 31.4) and compatibility (a folio's target viewer version
     * against the viewer's) checks rest on this order.
     */
    @Test
    public void versionsParseAndOrderByNumber() throws Exception {
        Version viewer = Version.fromString("32.5.6");
        assertEquals(MainApplication.VIEWER_VERSION, viewer);

        assertEquals(Version.fromString("1.1"), Version.fromString("1.1.0"));
        assertTrue(Version.fromString("1.1").compareTo(Version.fromString("1.1.1")) < 0);
        assertTrue(Version.fromString("1.9").compareTo(Version.fromString("1.10")) < 0);
        assertTrue(new Version(31, 3).compareTo(new Version(31, 4)) < 0);
        assertTrue(new Version(31, 4).compareTo(viewer) < 0);
        assertTrue(Version.fromString("20.0").compareTo(viewer) < 0);
        assertTrue(Version.fromString("33").compareTo(viewer) > 0);

        for (String bad : new String[] { "", "1.x", "1.2.3.4", "-1.0" }) {
            try {
                Version.fromString(bad);
                fail(bad);
            } catch (NumberFormatException expected) {
            }
        }
    }
}
