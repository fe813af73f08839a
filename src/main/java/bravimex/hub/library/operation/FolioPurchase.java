/*
 * Buys a single folio through the store and records the resulting entitlement on the folio. doWork
 * logs a start event, asks the purchasing service from the factory to buy the folio's product id,
 * and treats OK and ITEM_ALREADY_OWNED as success. On success it registers the store receipt with
 * the entitlement service and stores an entitlement type on the folio. Failures end in a
 * PurchasingException, and some of them first show an alert dialog. The injected services must be
 * set before doWork runs, and postConstruct makes the folio the operation's owner.
 */
package bravimex.hub.library.operation;

import bravimex.hub.LibraryActivity;
import bravimex.hub.MainApplication;
import bravimex.hub.R;
import bravimex.hub.ViewerException;
import bravimex.hub.analytics.PurchaseType;
import bravimex.hub.analytics.TrackEventType;
import bravimex.hub.analytics.TrackerService;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.entitlement.EntitlementService;
import bravimex.hub.library.operation.exceptions.PurchasingException;
import bravimex.hub.model.Folio;
import bravimex.hub.model.vo.FolioDescriptor;
import bravimex.hub.persistence.PersistenceManager;
import bravimex.hub.purchasing.PurchasingActivity;
import bravimex.hub.purchasing.PurchasingService;
import bravimex.hub.purchasing.PurchasingServiceFactory;
import bravimex.hub.purchasing.Receipt;

import android.app.Activity;
import android.app.AlertDialog;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

public class FolioPurchase extends Operation<Void> 
{
    @Inject
    EntitlementService _entitlementService;

    @Inject
    TrackerService _trackerService;

    @Inject
    PurchasingServiceFactory _purchasingServiceFactory;

    @Inject
    PersistenceManager _persistenceManager;
    
    private PurchasingActivity _activity;
    private Folio _folio;

    protected FolioPurchase(Folio folio, PurchasingActivity activity)
    {
        super(true);
        _folio = folio;
        _activity = activity;
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();
        setOwner(_folio);
    }

    @Override
    protected void doWork() throws Throwable 
    {
        final String productId = _folio.getProductId();
        
        _trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_START, PurchaseType.SINGLE, productId, 
                _folio.getId(), _folio.getIssueId(), _folio.getPrice(), _folio.getPriceAmountMicros(), 
                _folio.getPriceCurrencyCode());

        // Without a purchasing service the purchase fails at once, with no store call and no
        // alert.
        if (_purchasingServiceFactory.getPurchasingService() == null) {
            throw new PurchasingException(null);
        }

        // Calling the purchase method on the purchasing service
        final PurchasingService.PurchaseResponse purchaseResponse = 
                _purchasingServiceFactory.getPurchasingService().purchase(_activity, productId, "");
        
        // A null response also fails silently, with a PurchasingException that has a null message.
        if (null == purchaseResponse) {
            throw new PurchasingException(null);
        }
        
        // Handling the purchase response, including marking as unsynced and entitled
        if (purchaseResponse.response == PurchasingService.Response.ITEM_ALREADY_OWNED
                || purchaseResponse.response == PurchasingService.Response.OK) {

            // Only a fresh purchase is tracked as complete; an already-owned item records no
            // completion event.
            if (purchaseResponse.response == PurchasingService.Response.OK) {
                _trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_COMPLETE, PurchaseType.SINGLE, productId, 
                        _folio.getId(), _folio.getIssueId(), _folio.getPrice(), _folio.getPriceAmountMicros(), 
                        _folio.getPriceCurrencyCode());
            }
            else if (purchaseResponse.response == PurchasingService.Response.ITEM_ALREADY_OWNED) {
                DpsLog.w(DpsLogCategory.PURCHASING, "Item already owned but no store receipt yet. " +
                        "Marking entitled and calling getReceipts()...");
                List<Receipt> receipts = null;
                // An interrupt is logged and swallowed, which leaves receipts null, so the code
                // falls through to the no-receipt failure below.
                try {
                    receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
                } 
                catch (InterruptedException e) 
                {
                    DpsLog.e(DpsLogCategory.PURCHASING, e, "Got an interrupted exception while attempting " +
                    		"to retrieve receipts from purchasing store.");
                }
                if (receipts != null) {
                    for (Receipt r : receipts) {
                        // The first receipt whose productId matches is attached to the response.
                        // Any later matches are ignored.
                        if (productId.equals(r.productId)) {
                            purchaseResponse.receipt = r;
                            DpsLog.d(DpsLogCategory.PURCHASING, "Found receipt for %s after ITEM_ALREADY_OWNED " +
                            		"response", productId);
                            break;
                        }
                    }
                }
                // Owning the item without a matching receipt counts as a failure: the user is
                // alerted and the operation throws.
                if (purchaseResponse.receipt == null) {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found for %s", productId);
                    alert(MainApplication.getResourceString(R.string.alert_iaB_iabHelperFailed_message));
                    throw new PurchasingException("Response: " + purchaseResponse.response);
                }
            }

            try {
                _entitlementService.registerReceipt(_folio.getId(), purchaseResponse.receipt);
                // A successful registration marks the folio with entitlement type "receipt".
                setEntitled("receipt");
            }
            catch (Exception e) {
                // Only three ViewerException codes abort the purchase. INVALID_PURCHASE and
                // PUBLICATION_CONFIGURATION show the exception's own user-facing message, and
                // NOT_FOUND shows a fixed verify-failed message. Every other exception, including
                // other ViewerException codes, breaks out to the fallback below.
                if (e instanceof ViewerException) {
                    ViewerException viewerException = (ViewerException)e;
                    switch (viewerException.getErrorCode()) {
                        case INVALID_PURCHASE:
                        case PUBLICATION_CONFIGURATION:
                            // The receipt says we are not entitled to this folio, so alert the user.
                            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation reported %s. Folio not entitled.",
                                    viewerException.getErrorCode());
                            alert(viewerException.getUserFacingErrorMessage());
                            throw new PurchasingException(null);
                        case NOT_FOUND: 
                            // The receipt says we are not entitled to this folio, so alert the user.
                            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation reported %s. Folio not entitled.",
                                    viewerException.getErrorCode());
                            alert(MainApplication.getResourceString(R.string.alert_iaB_verifyPurchaseFailed_message));
                            throw new PurchasingException(null);
                        default:
                            break;
                    }
                }
                // In the fallback the folio is still marked entitled, with type "UNSYNCED", and
                // doWork returns normally instead of throwing.
                setEntitled("UNSYNCED");
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation failed. Folio marked entitled anyway.");
            }
        } 
        else {
            // Only BILLING_UNAVAILABLE alerts the user. Any other failed response throws without a
            // dialog, and the response value goes into the exception message.
            if(purchaseResponse.response == PurchasingService.Response.BILLING_UNAVAILABLE) {
                alert(MainApplication.getResourceString(R.string.alert_iaB_buyFolioFailed_message));
            }
            
            throw new PurchasingException("Response: " + purchaseResponse.response);
        }
    }

    /**
     * Updates the folio from a descriptor that carries only the id and the entitlement type, then
     * persists it. A SQLException is logged and not rethrown, so the folio in memory stays
     * entitled even if the database write fails.
     */
    private void setEntitled(String entitlementType) {
        FolioDescriptor fd = new FolioDescriptor();
        fd.id = _folio.getId();
        fd.entitlementType = entitlementType;
        _folio.updateWith(_key, fd);
        try {
            _folio.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
        }
    }

    /**
     * Shows nothing for a null message. It also shows nothing unless the current activity is a
     * LibraryActivity that has not disabled native alerts.
     */
    private void alert(final String message) {
        Activity currentActivity = MainApplication.getCurrentActivity();
        
        // If the current activity is not related to the library don't alert
        if (null == message || !(currentActivity instanceof LibraryActivity)) {
        	return;
        }
        // else if disableAlert is set, don't alert
        else if (((LibraryActivity)currentActivity).shouldDisableNativeAlert()) {
            return;
        }

        // The check above uses the current activity, but the dialog is built on the purchasing
        // activity and posted to its UI thread, because Android dialogs must be shown from the UI
        // thread.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null listener on the positive button means tapping OK only dismisses the
                // dialog.
                new AlertDialog.Builder(_activity)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            }

        });
    }
}
