/*
 * Checks that SettingsService merges the app's local settings with the endpoints from the config
 * service, which is served by LocalServer out of a temporary data directory. The app is restarted
 * so that it reads the new server, and then restarted again with the server stopped to show that
 * the merged values persist.
 */
package bravimex.hub.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bravimex.hub.AppTestBase;
import bravimex.stub.server.LocalServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SettingsServiceTest extends AppTestBase {

    /**
     * The settings of res/raw/app_settings_raw.xml, with the config service's
     * endpoints laid over them once it answers (its sign-in API, the highest version up to 2, as
     * Endpoints/DirectEntitlement and its version); they are kept for a start without the service.
     */
    @Test
    public void localSettingsWithTheConfigServicesEndpoints() throws Exception {
        File data = RuntimeEnvironment.getTempDirectory().create("data").toFile();
        new File(data, "config").mkdirs();
        // The version 3 api falls above the highest version taken, 2, so it is skipped. The
        // expected URLs show {server} filled in with the server's address and serviceHost joined
        // to servicePath with a slash.
        Files.write(new File(data, "config/sample.xml").toPath(), ("<result><apis>"
            + "<api version=\"1\"><serviceHost>{server}</serviceHost><servicePath>signin-v1</servicePath></api>"
            + "<api version=\"3\"><serviceAuthURL>{server}/signin-v3</serviceAuthURL></api>"
            + "</apis><endpoints><LoggingService>{server}/logs</LoggingService></endpoints></result>")
            .getBytes(StandardCharsets.UTF_8));
        LocalServer.start(SERVER_PORT, data);
        restartApp();
        final SettingsService settings = get(SettingsService.class);

        // The config service answers asynchronously after the start, so the test polls.
        assertTrue(waitFor(() -> "http://127.0.0.1:8089/signin-v1".equals(settings.getString("Endpoints/DirectEntitlement")), 5000));
        assertEquals(1, settings.getInteger("Endpoints/DirectEntitlementVersion"));
        assertEquals("http://127.0.0.1:8089/logs", settings.getString("Endpoints/LoggingService"));
        // FulfillmentOrigin is not in the served file, so it must come from the local settings.
        assertEquals("http://127.0.0.1:8089/fulfillment", settings.getString("Endpoints/FulfillmentOrigin"));

        LocalServer.stop();
        // With no server this start can only have the endpoint from what the previous start kept.
        restartApp();
        assertEquals("http://127.0.0.1:8089/signin-v1", get(SettingsService.class).getString("Endpoints/DirectEntitlement"));
    }
}
