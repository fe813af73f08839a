package bravimex.hub.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bravimex.hub.AccountTestBase;
import bravimex.hub.LibraryActivity;
import bravimex.hub.R;
import bravimex.hub.configuration.StoreApplication;
import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.library.operation.exceptions.PurchasingException;
import bravimex.hub.model.Folio;
import bravimex.hub.utils.concurrent.BackgroundExecutor;
import bravimex.stub.server.LocalServer;

import android.content.ComponentName;
import android.content.Intent;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.android.vending.billing.InAppBillingServiceStandIn;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Callable;

/**
 * Buying a folio (FolioPurchase) and subscribing (the library's subscribe menu, then
 * Subscribe) through each store's billing stand-in, which answers unpaid unless a test pays.
 */
public class PurchaseTest extends AccountTestBase {

    private static final String PAID = "bravimex.sample.paid";

    @After
    public void unpay() {
        PurchasingManager.setPurchases(null);
        InAppBillingServiceStandIn.setPurchases(Collections.<String>emptyList(), Collections.<String>emptyList());
    }

    @Test
    @Config(application = StoreApplication.GooglePlay.class)
    public void googlePlayUnpaidBuysNothing() throws Exception {
        buyAndSubscribeUnpaid(startLibraryWithGooglePlay());
    }

    @Test
    @Config(application = StoreApplication.Amazon.class)
    public void amazonUnpaidBuysNothing() throws Exception {
        buyAndSubscribeUnpaid(startLibrary());
    }

    /** The store takes no payment: the user is told, and nothing is registered or entitled. */
    private void buyAndSubscribeUnpaid(LibraryActivity activity) throws Exception {
        LibraryModel model = model();
        Folio paid = model.getFolios().get("sample-paid");
        assertTrue(paid.canPurchase());

        FolioPurchase purchase = buy(paid, activity);
        assertEquals(OperationState.FAILED, finish(purchase));
        assertTrue(purchase.getThrowable() instanceof PurchasingException);
        assertTrue(alerted(activity.getString(R.string.alert_iaB_buyFolioFailed_message)));
        assertEquals("", nullToEmpty(paid.getEntitlementType()));
        assertFalse(paid.canDownload());

        assertEquals(OperationState.FAILED, finish(subscribe(activity)));
        assertFalse(model.isCurrentlySubscribed());
        assertEquals(Collections.emptyList(), LocalServer.recorded("receipt"));
        assertEquals(Collections.emptyList(), LocalServer.recorded("subscriptionReceipt"));
    }

    /** The store already holds the user's purchase: its receipt is found, registered and entitles the folio, once. */
    @Test
    public void googlePlayPurchaseIsRegisteredAndEntitles() throws Exception {
        LibraryActivity activity = startLibraryWithGooglePlay();
        LibraryModel model = model();
        Folio paid = model.getFolios().get("sample-paid");
        payGooglePlay();

        assertCompletes(buy(paid, activity));
        assertEquals("receipt", paid.getEntitlementType());
        assertTrue(paid.canDownload());
        assertEquals(1, LocalServer.recorded("receipt").size());
        assertTrue(LocalServer.recorded("receipt").get(0).contains(PAID + " {\"signedData\""));

        // The next refresh finds the receipt in the store again but does not register it twice.
        assertCompletes(model.update());
        assertEquals("receipt", paid.getEntitlementType());
        assertEquals(1, LocalServer.recorded("receipt").size());
    }

    /**
     * The Amazon store completes the purchase and the subscription: both receipts reach the
     * entitlement server, and the refresh that follows keeps the subscription the store holds.
     */
    @Test
    @Config(application = StoreApplication.Amazon.class)
    public void amazonPurchaseAndSubscriptionAreRegistered() throws Exception {
        LibraryActivity activity = startLibrary();
        final LibraryModel model = model();
        Folio paid = model.getFolios().get("sample-paid");
        PurchasingManager.setPurchases("amazon-user",
            new Receipt(PAID, Item.ItemType.ENTITLED, "t1", null),
            new Receipt(StoreApplication.SUBSCRIPTION, Item.ItemType.SUBSCRIPTION, "t2", new SubscriptionPeriod(new Date(0), null)));

        assertCompletes(buy(paid, activity));
        assertEquals("receipt", paid.getEntitlementType());
        assertTrue(LocalServer.recorded("receipt").get(0).contains(PAID + " {\"purchaseToken\":\"t1\",\"userId\":\"amazon-user\"}"));

        final LibraryUpdate first = started(LibraryUpdate.class);
        assertCompletes(subscribe(activity));
        assertTrue(model.isCurrentlySubscribed());
        assertEquals(1, LocalServer.recorded("subscriptionReceipt").size());
        assertTrue(LocalServer.recorded("subscriptionReceipt").get(0).contains(StoreApplication.SUBSCRIPTION));

        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return started(LibraryUpdate.class) != first;
            }
        }, 5000));
        assertCompletes(started(LibraryUpdate.class));
        assertTrue(model.isCurrentlySubscribed());
        assertEquals(1, model.getSubscriptions().size());
        assertEquals(1, LocalServer.recorded("subscriptionReceipt").size());

        // A store that can't be asked for its receipts takes no subscription away.
        PurchasingManager.setPurchases(null);
        assertCompletes(model.update());
        assertEquals(1, model.getSubscriptions().size());
    }

    /**
     * A receipt the entitlement server refuses leaves the folio unentitled, and the user is told;
     * one it could not be asked about entitles the folio until it can (UNSYNCED).
     */
    @Test
    public void refusedReceiptDoesNotEntitle() throws Exception {
        File data = copyOfData();
        LocalServer.start(SERVER_PORT, data);
        LibraryActivity activity = startLibraryWithGooglePlay();
        Folio paid = model().getFolios().get("sample-paid");
        payGooglePlay();
        // The publisher has taken the folio off sale since the library was refreshed.
        Path properties = data.toPath().resolve("folios/sample-paid/folio.properties");
        Files.write(properties, new String(Files.readAllBytes(properties), "UTF-8").replace("isFree=false", "isFree=true").getBytes("UTF-8"));

        FolioPurchase purchase = buy(paid, activity);
        assertEquals(OperationState.FAILED, finish(purchase));
        assertTrue(alerted(activity.getString(R.string.publication_config_error_msg)));
        assertEquals("", nullToEmpty(paid.getEntitlementType()));
        assertFalse(paid.canDownload());

        LocalServer.stop();
        assertCompletes(buy(paid, activity));
        assertEquals("UNSYNCED", paid.getEntitlementType());
    }

    /** The library with the Google Play billing stand-in bound where the store's service would be. */
    private LibraryActivity startLibraryWithGooglePlay() throws Exception {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        Shadows.shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
            new ComponentName("com.android.vending", "InAppBillingService"), new InAppBillingServiceStandIn());
        return startLibrary();
    }

    /** The Google Play stand-in now holds the user's purchase of the paid folio. */
    private static void payGooglePlay() {
        String purchase = "{\"orderId\":\"1\",\"productId\":\"" + PAID + "\",\"purchaseState\":0,\"purchaseToken\":\"t1\"}";
        InAppBillingServiceStandIn.setPurchases(Arrays.asList(purchase), Arrays.asList("signature"));
    }

    private FolioPurchase buy(Folio folio, LibraryActivity activity) throws Exception {
        FolioPurchase purchase = get(OperationFactory.class).createFolioPurchase(folio, activity);
        purchase.start(get(BackgroundExecutor.class));
        return purchase;
    }

    /** The library's subscribe menu item; returns the Subscribe operation it leads to. */
    private Subscribe subscribe(LibraryActivity activity) throws Exception {
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_subscribe);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return started(Subscribe.class) != null;
            }
        }, 10000));
        return started(Subscribe.class);
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
