package bravimex.hub.distribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import bravimex.hub.AccountTestBase;
import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.model.Folio;
import bravimex.stub.server.LocalServer;

import org.junit.Test;

/** The download verification that DistributionService asks of the server for a folio of the library. */
public class DistributionServiceTest extends AccountTestBase {

    /** A paid folio's download verification is refused until the user is entitled to it. */
    @Test
    public void paidPartsNeedTheEntitlement() throws Exception {
        LocalServer.start(SERVER_PORT, entitle(copyOfData()));
        LibraryModel model = model();
        assertCompletes(model.update());
        DistributionService distribution = get(DistributionService.class);
        Folio paid = model.getFolios().get("sample-paid");

        assertNull(distribution.verifyEntitlement(paid));

        assertCompletes(model.signIn("reader@example.com", "secret"));
        EntitlementVerificationResponse verification = distribution.verifyEntitlement(paid);
        assertNotNull(verification.downloadCompleteNonce);
        assertEquals("sample-paid", verification.folioDescriptor.id);
    }
}
