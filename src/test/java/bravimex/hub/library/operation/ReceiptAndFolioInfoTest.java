/*
 * Tests that drive RegisterReceipt and GetFolioInfo through the OperationFactory against the local
 * server and check what each leaves on the LibraryModel's folios. Both helpers start an operation
 * on the background executor and return it unfinished, so every test waits with finish or
 * assertCompletes before checking state.
 */
package bravimex.hub.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bravimex.hub.AccountTestBase;
import bravimex.hub.ViewerException;
import bravimex.hub.ViewerExceptionCode;
import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.model.Folio;
import bravimex.hub.purchasing.Receipt;
import bravimex.hub.utils.concurrent.BackgroundExecutor;
import bravimex.stub.server.LocalServer;

import org.junit.Test;

/** Registering a store receipt for a folio (RegisterReceipt) and fetching one folio by product id (GetFolioInfo). */
public class ReceiptAndFolioInfoTest extends AccountTestBase {

    /** The entitlement server refuses a receipt for another product; the folio's own receipt entitles it. */
    @Test
    public void registeredReceiptEntitlesTheFolio() throws Exception {
        LibraryModel model = model();
        // The library must be refreshed first so that the paid folio exists to register receipts
        // against.
        assertCompletes(model.update());
        Folio paid = model.getFolios().get("sample-paid");

        // The receipt names the free product while being registered for the paid folio.
        RegisterReceipt refused = register(paid, googleReceipt("bravimex.sample.free"));
        assertEquals(OperationState.FAILED, finish(refused));
        assertEquals(ViewerExceptionCode.INVALID_PURCHASE, ((ViewerException) refused.getThrowable()).getErrorCode());
        // nullToEmpty lets a null and an empty entitlement type both pass as unentitled.
        assertEquals("", nullToEmpty(paid.getEntitlementType()));

        assertCompletes(register(paid, googleReceipt("bravimex.sample.paid")));
        assertEquals("receipt", paid.getEntitlementType());
        // One recorded receipt after both attempts shows the refused one was not recorded.
        assertEquals(1, LocalServer.recorded("receipt").size());
    }

    /** A folio the library does not hold yet joins it with the server's fields and the signed-in user's entitlement. */
    @Test
    public void folioInfoAddsTheFolioWithItsEntitlement() throws Exception {
        LocalServer.start(SERVER_PORT, entitle(copyOfData()));
        LibraryModel model = model();
        assertCompletes(model.signIn("reader@example.com", "secret"));
        // Signing in does not refresh the library, so the folio is absent until GetFolioInfo adds
        // it.
        assertNull(model.getFolios().get("sample-paid"));

        GetFolioInfo info = get(OperationFactory.class).createGetFolioInfo(null, "bravimex.sample.paid", model);
        info.start(get(BackgroundExecutor.class));
        assertCompletes(info);

        Folio paid = model.getFolios().get("sample-paid");
        // Identity, not equality: the operation hands back the very folio object the model now
        // holds.
        assertTrue(paid == info.getFolio());
        assertEquals("A paid sample issue.", paid.getDescription());
        assertEquals("integrator", paid.getEntitlementType());
        // Only the looked-up folio was added; nothing else came with it.
        assertEquals(1, model.getFolios().size());
    }

    /**
     * Returns at once after starting; the caller waits for the outcome.
     */
    private static RegisterReceipt register(Folio folio, Receipt receipt) throws Exception {
        RegisterReceipt operation = get(OperationFactory.class).createRegisterReceipt(folio, receipt);
        operation.start(get(BackgroundExecutor.class));
        return operation;
    }

    private static Receipt googleReceipt(String productId) throws Exception {
        // The productId in this JSON is what decides whether the server accepts the receipt for a
        // folio.
        return new Receipt("{\"orderId\":\"1\",\"productId\":\"" + productId + "\",\"purchaseState\":0}", "signature");
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
