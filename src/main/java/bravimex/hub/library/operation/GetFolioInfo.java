/*
 * Refreshes one folio, identified by its product ID, in the library model. doWork loads any stored
 * Folio for that ID and asks the distribution service for its descriptor. It validates the reply
 * through checkResponse; on failure, handleException alerts the user in some cases. It then
 * enriches the descriptor with store receipts, entitlement data, price and store description, and
 * merges it into the model as an update, a replacement or a new folio. Store receipts also drive
 * subscription bookkeeping: new ones are registered and added, known ones updated, and ones no
 * longer in the store removed and unpersisted. checkForInterruption runs between the remote steps,
 * and the resulting folio is read back through getFolio.
 */
package bravimex.hub.library.operation;

import bravimex.hub.LibraryActivity;
import bravimex.hub.MainApplication;
import bravimex.hub.R;
import bravimex.hub.ViewerException;
import bravimex.hub.ViewerExceptionCode;
import bravimex.hub.configuration.SettingsService;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.distribution.DistributionService;
import bravimex.hub.entitlement.Entitlement;
import bravimex.hub.entitlement.EntitlementService;
import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.library.operation.exceptions.DistributionException;
import bravimex.hub.model.Folio;
import bravimex.hub.model.FolioFactory;
import bravimex.hub.model.Subscription;
import bravimex.hub.model.vo.FolioDescriptor;
import bravimex.hub.persistence.PersistenceManager;
import bravimex.hub.purchasing.Product;
import bravimex.hub.purchasing.PurchasingServiceFactory;
import bravimex.hub.purchasing.Receipt;
import bravimex.hub.utils.HttpUtils;
import bravimex.hub.utils.RenditionUtils;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Get information for a specific folio. Also, add that folio to the downloadable list.
 */
public class GetFolioInfo extends Operation<Void> {

    // configured through injection
    @Inject
    PersistenceManager _persistenceManager;
    @Inject
    PurchasingServiceFactory _purchasingServiceFactory;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    RenditionUtils _renditionUtils;
    @Inject
    DistributionService _distributionService;
    @Inject
    FolioFactory _folioFactory;
    @Inject
    SettingsService _settingsService;
    /**
     * If this is already non-null when doWork starts (it is protected, so subclasses can set it),
     * the database lookup is skipped; after doWork it refers to the folio the model holds for this
     * product.
     */
    protected Folio _existingFolio = null;
    private LibraryModel _libraryModel;

    private final String _productId;

    public GetFolioInfo(LibraryModel libraryModel, String productId) {
        super(true);
        _libraryModel = libraryModel;
        _isCancelable = true;
        _productId = productId;
    }

    @Override
    public void postConstruct() {
        // Runs after the base class's own setup; the model becomes the owner and is also the
        // target of every folio and subscription change made in doWork.
        super.postConstruct();

        setOwner(_libraryModel);
    }

    /**
     * Returns null until doWork has found or created a folio, unless a subclass preset one.
     */
    public Folio getFolio() {
        return _existingFolio;
    }

    @Override
    public void doWork() throws Throwable {
        FolioDescriptor descriptor;
        // Becomes true only after the enrichment block finishes, so the model is saved only for a
        // descriptor that has a product ID.
        boolean shouldPersist = false;

        // load any existing Folio
        if (_existingFolio == null) {
            try {
                // Only the first row is used if several share the product ID; a database error is
                // logged and treated like no stored folio, so the run continues as if adding a new
                // one.
                List<Folio> results = Folio.getDao().queryForEq("productId", _productId);
                if (results != null && results.size() > 0) {
                    _existingFolio = results.get(0);
                } else {
                    _existingFolio = null;
                }
            } catch (SQLException sqle) {
                DpsLog.e(DpsLogCategory.DATABASE, sqle, "Failure reading from Folio table");
            }
        }

        // Distribution info for folio
        DistributionService.GetFoliosResponse response = _distributionService.getFolio(_productId);
        try {
            checkResponse(response);
        } catch (DistributionException e) {
            handleException(e, response);
            throw e;
        }

        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1] GetfolioInfo: checkForInterruption()");
        checkForInterruption();

        // find the folio we want from the one returned
        if(response != null
                    && response.descriptors != null
                    && HttpUtils.isHttpSuccessful(response.responseCode)) {


            // An empty list yields null; otherwise the descriptors are filtered by rendition and
            // the first remaining one is used.
            descriptor = response.descriptors.size() > 0 ? _renditionUtils.filterFolioByRenditions(response.descriptors).get(0) : null;

            // if we couldn't find it, see if we have it and then stop
            if (descriptor == null && _existingFolio != null) {
                _libraryModel.removeFolios(_key, Lists.newArrayList(_existingFolio));
                _existingFolio.unpersist();
                return;
            }
        } else {
            descriptor = null;
        }
        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1A] GetfolioInfo: checkForInterruption()");
        checkForInterruption();

        // cannot continue if we couldn't get the folio information
        if (descriptor != null && !Strings.isNullOrEmpty(descriptor.productId)) {

            // Clear the price if a folio that was not free has become free
            if (_existingFolio != null && !_existingFolio.isFree() && descriptor.isFree) {
                // This may be replaced again by updatePrice below when the store returns exactly
                // one product.
                descriptor.price = "";
            }

            // Snapshot of current subscriptions. Each subscription seen in a store receipt is
            // removed from it, and whatever remains afterwards is treated as no longer owned and
            // deleted.
            Map<Subscription.SubscriptionHashKey, Subscription> oldSubscriptions = _libraryModel.getSubscriptions().clone();

            // Get list of receipts from the purchasing store
            List<Receipt> receipts;
            try {
                // Receipts stay null when there is no purchasing service or the call is
                // interrupted, which skips all receipt handling, including the cleanup of stale
                // subscriptions.
                receipts = _purchasingServiceFactory.getPurchasingService() != null
                        ? _purchasingServiceFactory.getPurchasingService().getReceipts()
                        : null;
            } catch (InterruptedException e) {
                DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
                receipts = null;
            }

            boolean subscriptionModelUpdated = false;
            if (receipts != null) {
                for (Receipt receipt : receipts) {
                    if (receipt.type == Product.Type.SINGLE) {
                        // Check if the receipt is for the current folio
                        if (receipt.productId.equals(descriptor.productId)) {

                            String entitlementType = _existingFolio != null ? _existingFolio.getEntitlementType() : null;

                            // Only register the receipt if we don't already have a synced entitlement stored for this folio
                            if (Strings.isNullOrEmpty(entitlementType) || entitlementType.equals("UNSYNCED")) {
                                try {
                                    _entitlementService.registerReceipt(descriptor.id, receipt);
                                    descriptor.entitlementType = "receipt";
                                } catch (Exception e) {
                                    // These three codes mean the purchase itself was rejected, so
                                    // the entitlement type is left as it was; any other failure
                                    // marks it "UNSYNCED".
                                    if (e instanceof ViewerException && (((ViewerException) e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE
                                            || ((ViewerException) e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION
                                            || ((ViewerException) e).getErrorCode() == ViewerExceptionCode.NOT_FOUND)) {

                                        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio not marked entitled.", descriptor.productId);
                                    } else {
                                        descriptor.entitlementType = "UNSYNCED";
                                        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio marked as unsynced.", descriptor.productId);
                                    }
                                }
                            }
                        }
                    } else if (receipt.type == Product.Type.SUBSCRIPTION) {
                        Subscription sub = _folioFactory.createSubscription(receipt);
                        // If it's a new subscription, we need to check with the entitlement service
                        if (!_libraryModel.getSubscriptions().containsKey(sub.getHashKey())) {
                            try {
                                _entitlementService.registerSubscriptionReceipt(receipt);
                                // If validation is successful add it to the model
                                _libraryModel.addSubscriptions(_key, Arrays.asList(sub));
                                subscriptionModelUpdated = true;
                            } catch (Exception e) {
                                DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for subscription %s failed. Not added to subscription list", receipt.productId);
                            }
                        } else {
                            // Sync with new subscription info
                            subscriptionModelUpdated = _libraryModel.getSubscriptions().get(sub.getHashKey()).updateWith(_key, receipt) || subscriptionModelUpdated;
                        }

                        // Marks this subscription as still present so it survives the
                        // stale-subscription cleanup below.
                        oldSubscriptions.remove(sub.getHashKey());
                    }
                }

                // only remove if we have something to remove
                if (oldSubscriptions.size() > 0) {
                    ArrayList<Subscription> removedSubscriptions = new ArrayList<Subscription>(oldSubscriptions.values());
                    _libraryModel.removeSubscriptions(_key, removedSubscriptions);

                    // When a subscription not valid anymore it is being deleted.
                    // Make sure to remove the persisted instance.
                    for (Subscription subscription : removedSubscriptions) {
                        subscription.unpersist();
                    }
                }

                DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] GetFolioInfo: checkForInterruption()");
                checkForInterruption();
            }

            // Entitlement for folio
            List<Entitlement> entitlements = _entitlementService.getEntitlements(Arrays.asList(descriptor.productId));
            if (entitlements != null) {
                Entitlement entitlement = entitlements.size() > 0 ? entitlements.get(0) : null;

                if (entitlement != null) {
                    descriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
                    descriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
                    descriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
                } else {
                    descriptor.entitlementType = "";
                } // title was not found in the entitled list...
            }

            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] GetFolioInfo: checkForInterruption()");
            checkForInterruption();

            // Price for folio
            List<Product> productInfos = getProductInfo(_productId);
            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] GetFolioInfo: checkForInterruption()");
            checkForInterruption();

            if (productInfos != null) {
                if (productInfos.size() > 1) {
                    DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, "More then one productInfo returned for a single productId");
                } else if (productInfos.size() == 1) {
                    Product productInfo = productInfos.get(0);
                    updatePrice(descriptor, productInfo.price);
                    updateStoreDescription(descriptor, productInfo.description);
                } else {
                    updatePrice(descriptor, null);
                }
            }

            shouldPersist = true;
        }

        // Reached whenever no usable descriptor was obtained. A stored folio is only removed first
        // in the successful-but-empty case above.
        if (descriptor == null) {
            throw new IllegalArgumentException("No folio found with the provided productId");
        }

        // Matching is by descriptor id, not product ID: the same id updates in place. A different
        // id replaces the stored folio unless it is installed or downloading; then the stored one
        // is kept unchanged and returned by getFolio.
        if (_existingFolio != null) {
            // see if the ids match..
            if (_existingFolio.getId().equals(descriptor.id)) {
                // they do, so sync up with the model
                _existingFolio.updateWith(_key, descriptor);
            } else {
                // Avoiding the deletion of folios that are installed or downloading
                if (!_existingFolio.isInstalled() && !_existingFolio.isDownloading()) {
                    // It doesn't, so the one we have is no longer needed
                    _libraryModel.removeFolios(_key, Lists.newArrayList(_existingFolio));
                    _existingFolio.unpersist();

                    // and we need to add a new one
                    Folio folio = _folioFactory.createFolio(descriptor);

                    _libraryModel.addFolios(_key, Lists.newArrayList(folio));
                    _existingFolio = folio;
                }
            }
        } else {
            // add it to the model
            Folio folio = _folioFactory.createFolio(descriptor);
            folio.setShouldPersist(_key, false); // temporarily change it to not be persisted

            _libraryModel.addFolios(_key, Lists.newArrayList(folio));
            _existingFolio = folio;
        }

        // persist if required
        if (shouldPersist) {
            // Saves the whole model, not just this folio.
            _libraryModel.persist();
        }
    }

    /**
     * Returns the product info from the purchasing store.
     * @param productId the folio product ID that is requesting product info.
     * @return the product info, or null if it could not be retrieved.
     */
    private List<Product> getProductInfo(String productId) {
        List<Product> productInfo = null;
        try {
            if (_purchasingServiceFactory.getPurchasingService() != null) {
                productInfo = _purchasingServiceFactory.getPurchasingService().getProducts(Lists.newArrayList(productId));
            }
        } catch (InterruptedException e) {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve products from purchasing store.");
        }
        return productInfo;
    }

    /**
     * Checks run in this order: an expired ticket first, then a missing reply or a successful
     * reply without descriptors, then any non-success code other than 304. For example, a code
     * that HttpUtils rejects throws BAD_RESPONSE carrying that code, while a 304 passes.
     */
    private void checkResponse(DistributionService.GetFoliosResponse response) throws DistributionException {

        // ticket is invalid
        if (response != null && response.ticketIsExpired) {
            throw new DistributionException(ViewerExceptionCode.INVALID_TICKET, "UpdateLibrary failed due to expired ticket", null, null, 0);
        }

        if (response == null || (HttpUtils.isHttpSuccessful(response.responseCode) == true && response.descriptors == null)) {
            throw new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, "UpdateLibrary Failed due to null response",
                null, null, 0);
        }

        // 304 (not modified) is accepted
        if (!HttpUtils.isHttpSuccessful(response.responseCode) && response.responseCode != 304) {
            throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "UpdateLibrary Failed due to Bad Distribution Response",
                null, null, response.responseCode);
        }
    }

    /**
     * Every failure is logged, but the user sees a dialog only when the library has no folios or
     * the ticket expired, and only if the current activity is a LibraryActivity that allows native
     * alerts.
     */
    private void handleException(final DistributionException e, DistributionService.GetFoliosResponse response) {

        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Unable to check response code after attempting to get folios from distribution server. Response: %s", response);

        // Only show an exception dialog if the library is empty, or regardless of that if the ticket expired
        if ((_libraryModel.getFolios().isEmpty()) || e.getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {

            final Activity currentActivity = MainApplication.getCurrentActivity();
            if (currentActivity != null && currentActivity instanceof LibraryActivity && !((LibraryActivity) currentActivity).shouldDisableNativeAlert()) {
                // Android dialogs must be built and shown on the UI thread, so the work is posted
                // there; the captured activity is the one the dialog attaches to.
                currentActivity.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                String msg = e.getUserFacingErrorMessage();
                                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                                builder.setMessage(msg);
                                builder.setNegativeButton(R.string.hubDismissButton, null);
                                builder.create().show();
                            }
                        }
                );
            } else {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show exception dialog because the currentActivity is null");
            }
        }
    }

    /**
     * Sets the price of the descriptor
     * @param price
     */
    private void updatePrice(FolioDescriptor descriptor, String price) {
        // Null and empty both become "", so after this call the descriptor never holds a null
        // price.
        if (!Strings.isNullOrEmpty(price)) {
            descriptor.price = price;
        } else {
            descriptor.price = "";
        }
    }

    /**
     * Sets the description of the descriptor
     * @param description
     */
    private void updateStoreDescription(FolioDescriptor descriptor, String description) {
        // Same rule as updatePrice: a null or empty store description is stored as "".
        if (!Strings.isNullOrEmpty(description)) {
            descriptor.storeDescription = description;
        } else {
            descriptor.storeDescription = "";
        }
    }
}
