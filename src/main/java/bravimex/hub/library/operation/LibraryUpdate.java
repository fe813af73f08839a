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
import bravimex.hub.distribution.DistributionService.GetFoliosResponse;
import bravimex.hub.entitlement.Entitlement;
import bravimex.hub.entitlement.EntitlementService;
import bravimex.hub.entitlement.exceptions.EntitlementException;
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
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Represents an Operation that performs the core work behind the library getting built.
 */
public class LibraryUpdate extends Operation<Void>
{


    /** The _persistence manager. */
    @Inject
    PersistenceManager _persistenceManager;

    /** The _purchasing service factory. */
    @Inject
    PurchasingServiceFactory _purchasingServiceFactory;

    /** The _entitlement service. */
    @Inject
    EntitlementService _entitlementService;

    /** The _rendition utils. */
    @Inject
    RenditionUtils _renditionUtils;

    /** The _distribution service. */
    @Inject
    DistributionService _distributionService;

    /** The _folio factory. */
    @Inject
    FolioFactory _folioFactory;

    /** The _settings service. */
    @Inject
    SettingsService _settingsService;

    /** The current operations library model. */
    private LibraryModel _libraryModel;


    /** The _pending removals. */
    // Variables that maintain data between steps
    Map<String, Folio> _pendingRemovals = null;

    /** The _pending folio updates. */
    Multimap<String, FolioDescriptor> _pendingFolioUpdates = null;




    /**
     * Instantiates a new library update operation.
     * 
     * @param model
     *            the model
     */
    public LibraryUpdate(LibraryModel model)
    {
        super(true);

        _libraryModel = model;
        _isCancelable = true;
    }

    /* (non-Javadoc)
     * @see bravimex.hub.library.operation.Operation#postConstruct()
     */
    @Override
    public void postConstruct()
    {

        super.postConstruct();

        // Set the library model as the owner of this operation.
        setOwner(_libraryModel);

    }

    /* (non-Javadoc)
     * @see bravimex.hub.library.operation.Operation#doWork()
     */
    @Override
    public void doWork() throws Throwable
    {


        boolean madeModification = false;
        boolean persistLibrary = true;


        // Starts as every folio in the library. Each folio the server still lists is taken out
        // while the list is processed, so what remains are folios the server no longer lists.
        // Entries are removed from this clone, not from the model's map.
        _pendingRemovals = _libraryModel.getFolios().clone();
        // Keyed by product id, and one product id can hold several descriptors. Descriptors stay
        // here until store and entitlement details are merged, then they are applied to their
        // folios.
        _pendingFolioUpdates = HashMultimap.create();

        // 1A - If this is the Adobe Content Viewer and we aren't authenticated, don't try to update folios
        boolean notAuthenticated = _settingsService.isAdobeContentViewer() && !_distributionService.isAuthenticated();
        GetFoliosResponse foliosResponse = null;
        DistributionException potentialDistributionException = null;
        if (!notAuthenticated)
        {
            // The last modified date lets the server answer 304 when nothing has changed since the
            // previous successful list.
            foliosResponse = _distributionService.getFolios(_libraryModel.getServerLastModifiedDate(),
                _settingsService.getSupportedRenditionsAsServerString());

            // A failed response check does not stop the update. The exception is logged, may raise
            // an alert, and is rethrown at the end of doWork.
            try
            {
                // Check the server response for errors
                checkResponse(foliosResponse);
            }
            catch (final DistributionException e)
            {
                handleException(e, foliosResponse);
                potentialDistributionException = e;
            }
        }

        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1A] LibraryUpdate: checkForInterruption()");
        checkForInterruption();

        // 1B - Process folio list response
        if (foliosResponse != null &&
            foliosResponse.descriptors != null &&
            HttpUtils.isHttpSuccessful(foliosResponse.responseCode))
        {
            boolean modified = processLatestFolioList(foliosResponse);
            if (modified)
            {
                madeModification = true;
            }
        }
        else
        {
            // 304 means the server list is unchanged since the last modified date, so only locally
            // unavailable folios are dropped.
            if (foliosResponse != null &&
                foliosResponse.responseCode == 304)
            {
                // If the remote library hasn't changed, but the folios were removed on the device.
                boolean removedControlledFolios = removeUnavailableFolios();
                if (removedControlledFolios)
                {
                    madeModification = true;
                }
            }

            // Create dummy descriptors for folios
            for (Folio folio : _libraryModel.getFolios().values())
            {
                // Dummy descriptors for all folios that have a product Id
                if (!Strings.isNullOrEmpty(folio.getProductId()))
                {
                    FolioDescriptor descriptor = new FolioDescriptor();
                    descriptor.id = folio.getId();
                    _pendingFolioUpdates.put(folio.getProductId(), descriptor);
                }
                checkForInterruption();
            }
        }

        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1B] LibraryUpdate: checkForInterruption()");
        checkForInterruption();

        // 2 - Update the entitlement type of the pending descriptors from the receipts on the device
        // and keep the subscriptions of the library in sync.

        if (!_settingsService.isAdobeContentViewer())
        {

            boolean soldReceipt = updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions();
            if (soldReceipt)
            {
                madeModification = true;
            }

            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] LibraryUpdate: checkForInterruption()");
            checkForInterruption();

            if (_pendingFolioUpdates.size() > 0)
            {
                // 3 - Apply the entitlements from the entitlement service
                updatePendingFolioDescriptorsWithEntitlements();


                DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] LibraryUpdate: checkForInterruption()");
                checkForInterruption();

                List<Product> products = getProducts();
                DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] LibraryUpdate: checkForInterruption()");
                checkForInterruption();

                // Apply the store product details to the pending folios.
                if (products != null)
                {
                    for (Product product : products)
                    {

                        String productID = product.id;
                        Collection<FolioDescriptor> descriptors = _pendingFolioUpdates.get(productID);

                        for (FolioDescriptor descriptor : descriptors)
                        {
                            updatePrice(descriptor, product.price, product.priceAmountMicros, product.priceCurrencyCode);
                            updateStoreDescription(descriptor, product.description);

                            applyDescriptorForFolio(descriptor);
                        }

                        // Descriptors that matched a store product are dropped, so the next loop
                        // sees only folios that have no store product.
                        _pendingFolioUpdates.removeAll(productID);

                    }

                    // Process all remaining folios that have no store product; their prices are cleared.
                    for (Iterator<FolioDescriptor> it = _pendingFolioUpdates.values().iterator(); it.hasNext();)
                    {
                        FolioDescriptor descriptor = it.next();
                        updatePrice(descriptor, null, null, null);
                        applyDescriptorForFolio(descriptor);
                        it.remove();
                    }
                }

                // Set whenever anything was pending, even if no product list came back.
                madeModification = true;

            }

        }

        // Descriptors still pending are applied without store details. This happens on the
        // isAdobeContentViewer path, or when no product list came back. Entries whose folio cannot
        // be found stay in the map, and persistLibrary stays true on this branch.
        if (_pendingFolioUpdates.size() > 0)
        {
            for (Iterator<FolioDescriptor> it = _pendingFolioUpdates.values().iterator(); it.hasNext();)
            {
                FolioDescriptor descriptor = it.next();
                if (applyDescriptorForFolio(descriptor))
                {
                    it.remove();
                }
            }

        }
        else
        {
            // 5 - Persist only if something was modified
            persistLibrary = madeModification;
        }

        // Persist the library and finish
        if (persistLibrary)
        {
            _libraryModel.persist();
        }

        // Free temporary data collections for Garbage Collection
        _pendingRemovals = null;
        _pendingFolioUpdates = null;

        // The distribution failure is held back until here, so the library is still updated from
        // local data and persisted before the caller sees the error.
        if (potentialDistributionException != null)
        {
            throw potentialDistributionException;
        }

    }

    /**
     * Remove the folios that are no longer available.
     * 
     * @return true if any folios were removed
     * @throws SQLException
     *             if an exception occurs while trying to remove the folios.
     */
    private boolean removeUnavailableFolios() throws SQLException
    {
        boolean modifiedList = false;

        List<Folio> removingFolios = new ArrayList<Folio>();

        // Find the folios that should be completely removed
        for (Folio folio : _pendingRemovals.values())
        {
            // Only folios that are not viewable and have no server version (-1) are removed
            if (folio.isViewable() ||
                folio.getCurrentServerVersion() != -1)
            {
                continue;
            }

            removingFolios.add(folio);
        }


        int modifications = removingFolios.size();

        // Remove the unavailable folios
        if (modifications > 0)
        {
            modifiedList = true;
            // The model drops the folios first, then each one's stored row is unpersisted.
            _libraryModel.removeFolios(_key, removingFolios);

            for (Folio removingFolio : removingFolios)
            {
                removingFolio.unpersist();
            }
        }

        return modifiedList;
    }

    /**
     * Process the list of folios from the server. This is where we get them to determine what
     * to run next.
     * 
     * @param foliosResponse
     *            Folio list response from the server.
     * @return true if the library was modified
     * @throws SQLException
     *             if the the libary model is not able to have the folios added to it.
     */
    protected boolean processLatestFolioList(GetFoliosResponse foliosResponse) throws SQLException
    {
        boolean madeModification = false;

        // These are folios that need to be added later.
        List<Folio> addingFolios = new ArrayList<Folio>();
        List<Folio> removingFolios = new ArrayList<Folio>();

        // Descriptors dropped by the rendition filter count as absent from the server. Their
        // existing folios fall into the removal pass below.
        Collection<FolioDescriptor> descriptors = _renditionUtils.filterFolioByRenditions(foliosResponse.descriptors);

        for (FolioDescriptor descriptor : descriptors)
        {
            // The lookup uses _pendingRemovals, so only folios not yet matched in this pass count
            // as existing.
            Folio existingFolio = _pendingRemovals.get(descriptor.id);
            if (existingFolio == null)
            {
                // The descriptor is a brand new folio
                Folio folio = _folioFactory.createFolio(descriptor);

                addingFolios.add(folio);
                if (!Strings.isNullOrEmpty(descriptor.productId))
                {
                    _pendingFolioUpdates.put(descriptor.productId, descriptor);
                }

            }
            else
            {
                // Is the folio marked for deletion but not yet deleted?
                if (!existingFolio.shouldPersist())
                {
                    existingFolio.setShouldPersist(_key, true);
                    madeModification = true;
                }

                boolean updateLibrary = processUpdatedFolioDetails(descriptor, existingFolio);
                if (updateLibrary)
                {
                    madeModification = true;
                }
            }
        }

        // Folios that are not in the server list: viewable ones are marked for deletion,
        // the others are removed.
        for (Folio folio : _pendingRemovals.values())
        {
            if (folio.isViewable())
            {
                folio.markForDeletion(_key);
            }
            else
            {
                removingFolios.add(folio);
            }
        }


        int modifications = addingFolios.size();
        // Add the new folios
        if (modifications > 0)
        {
            madeModification = true;
            _libraryModel.addFolios(_key, addingFolios);
        }

        modifications = removingFolios.size();

        // Remove the folios that are gone from the server
        if (modifications > 0)
        {
            madeModification = true;
            _libraryModel.removeFolios(_key, removingFolios);

            // Folios are taken out of the model before their stored rows are unpersisted.
            for (Folio removingFolio : removingFolios)
            {
                removingFolio.unpersist();
            }
        }

        // Save this for later.
        _libraryModel.setServerLastModifiedDate(_key, foliosResponse.lastModified);

        return madeModification;
    }

    /**
     * Does not change state on SQL-level. Function will consume descriptor if we want to add to the library.
     * If changed state, returns true.
     * 
     * @param descriptor
     *            Information sent from the server to determine what needs to be updated.
     * @param existingFolio
     *            Folio that has things updated.
     * @return the boolean value
     */
    private boolean processUpdatedFolioDetails(FolioDescriptor descriptor, Folio existingFolio)
    {
        boolean modifiedList = false;

        // The folio became free on the server, so clear its price.
        if (!existingFolio.isFree() && descriptor.isFree)
        {
            descriptor.price = "";
            descriptor.priceAmountMicros = "";
            descriptor.priceCurrencyCode = "";
        }

        // Remove it from the list, because, it doesn't need to be removed.
        _pendingRemovals.remove(descriptor.id);

        // Folios with a product id on both sides wait for the store and entitlement details;
        // the others are updated right away.
        if (!Strings.isNullOrEmpty(existingFolio.getProductId()) &&
            !Strings.isNullOrEmpty(descriptor.productId))
        {
            _pendingFolioUpdates.put(descriptor.productId, descriptor);
        }
        else
        {
            // Returns a modifiedList Flag.
            boolean modifiedFolio = existingFolio.updateWith(_key, descriptor);
            if (modifiedFolio)
            {
                modifiedList = true;
            }

        }

        return modifiedList;

    }


    /**
     * Called to retrieve application store products and product descriptions for a list of product id.
     * 
     * @return the products
     */
    private List<Product> getProducts()
    {

        List<Product> products = null;

        try
        {
            // With no purchasing service, null is returned and no store details are applied.
            if (_purchasingServiceFactory.getPurchasingService() != null)
            {
                // Get products from the application store.
                List<String> productIDs = new ArrayList<String>(_pendingFolioUpdates.keySet());
                products = _purchasingServiceFactory.getPurchasingService().getProducts(productIDs);
            }
        }
        catch (InterruptedException e)
        {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE,
                e,
                "Got an interrupted exception while attempting to retrieve products from purchasing store.");
        }
        return products;
    }

    /**
     * Update pending folio descriptors with entitlements. Do a server call to get entitlements.
     */
    private void updatePendingFolioDescriptorsWithEntitlements()
    {
        // Make a backup
        Multimap<String, FolioDescriptor> backupDescriptorMap = HashMultimap.create(_pendingFolioUpdates);

        List<Entitlement> entitlementList = null;
        try
        {
            entitlementList = _entitlementService.getEntitlements();
        }
        catch (final EntitlementException e)
        {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "exception while trying to get entitlements.");
        }


        if (entitlementList != null)
        {
            for (Entitlement entitlementObject : entitlementList)
            {
                // Multimap.get returns an empty collection for an unknown product id, never null.
                Collection<FolioDescriptor> folios = _pendingFolioUpdates.get(entitlementObject.productId);

                // Update folios while iterating
                for (FolioDescriptor folio : folios)
                {
                    // Null fields from the entitlement become empty strings, so descriptor fields
                    // are never null here.
                    folio.entitlementType = Strings.nullToEmpty(entitlementObject.type);
                    folio.subscriberId = Strings.nullToEmpty(entitlementObject.subscriberId);
                    folio.subscriberType = Strings.nullToEmpty(entitlementObject.subscriberType);

                    // Remove from backup
                    backupDescriptorMap.remove(entitlementObject.productId, folio);
                }

                // An entitled product that is not in the pending list.
                if (folios.isEmpty())
                {
                    DpsLog.w(DpsLogCategory.ENTITLEMENT,
                        "productID: [%s] is entitled, but unavailable in our non-free list.",
                        entitlementObject.productId);
                }
            }

            // This list is folios that were either unentitled or not in the entitlements list.
            for (FolioDescriptor folio : backupDescriptorMap.values())
            {
                Folio libraryFolio = _libraryModel.getFolios().get(folio.id);

                if (!"UNSYNCED".equals(libraryFolio.getEntitlementType()))
                {
                    folio.entitlementType = "";
                    // Leave subscriberId and subscriberType alone!
                }
            }

        }
    }


    /**
     * Update pending folio descriptors with receipts and grab subscriptions.
     * 
     * @return the boolean value
     * @throws SQLException
     *             the SQL exception
     */
    private boolean updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions() throws SQLException
    {
        boolean madeModification = false;
        // Every subscription that has a receipt is removed from this copy. The subscriptions left
        // over are removed from the library and unpersisted at the end.
        Map<Subscription.SubscriptionHashKey, Subscription> backupSubscriptions = _libraryModel.getSubscriptions().clone();


        List<Receipt> receipts = null;
        try
        {
            if (_purchasingServiceFactory.getPurchasingService() != null)
            {
                receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
            }
        }
        catch (InterruptedException e)
        {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE,
                e,
                "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
        }


        if (receipts != null)
        {

            for (Receipt receipt : receipts)
            {
                if (receipt.type == Product.Type.SINGLE)
                {
                    // Only the first pending descriptor of a product receives the receipt.
                    FolioDescriptor folio = Iterables.getFirst(_pendingFolioUpdates.get(receipt.productId), null);
                    if (folio != null)
                    {
                        // Only register receipts for folios that are not yet entitled or are unsynced.
                        Folio libraryFolio = _libraryModel.getFolios().get(folio.id);
                        String entitlementType = libraryFolio.getEntitlementType();
                        // A receipt is registered only while the folio has no entitlement or is
                        // still UNSYNCED, so entitled folios are not registered twice.
                        if (Strings.isNullOrEmpty(entitlementType) || entitlementType.equals("UNSYNCED"))
                        {
                            try
                            {
                                _entitlementService.registerReceipt(folio.id, receipt);
                                folio.entitlementType = "receipt";
                            }
                            catch (Exception ex)
                            {
                                // These three codes mean the receipt itself was rejected, so the
                                // entitlement is left as it was. Any other failure marks the folio
                                // UNSYNCED, so a later run retries the registration.
                                if (ex instanceof ViewerException &&
                                    (((ViewerException) ex).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE ||
                                    ((ViewerException) ex).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION ||
                                    ((ViewerException) ex).getErrorCode() == ViewerExceptionCode.NOT_FOUND))
                                {
                                    DpsLog.e(DpsLogCategory.LIBRARY_UPDATE,
                                        ex,
                                        "Receipt validation for %s failed. Folio not marked entitled.",
                                        folio.productId);
                                }
                                else
                                {
                                    folio.entitlementType = "UNSYNCED";
                                    DpsLog.e(DpsLogCategory.LIBRARY_UPDATE,
                                        ex,
                                        "Receipt validation for %s failed. Folio marked as unsynced.",
                                        folio.productId);
                                }
                            }
                        }
                    }
                    else
                    {
                        DpsLog.w(DpsLogCategory.LIBRARY_UPDATE,
                            "productID: [%s] has a receipt, but unavailable in our non-free list.",
                            receipt.productId);
                    }
                }
                else if (receipt.type == Product.Type.SUBSCRIPTION)
                {
                    Subscription subscription = _folioFactory.createSubscription(receipt);

                    // Does the subscriptions list not contain the one we know about?
                    if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey()))
                    {

                        try
                        {
                            _entitlementService.registerSubscriptionReceipt(receipt);
                            // Add this to the library list and make sure it's being modified;
                            _libraryModel.addSubscriptions(_key, Arrays.asList(subscription));
                            madeModification = true;
                        }
                        catch (Exception ex)
                        {
                            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE,
                                ex,
                                "Receipt validation for subscription %s failed. Not added to subscription list",
                                receipt.productId);
                        }
                    }
                    else
                    {
                        // Update the existing subscription with the receipt.
                        if (_libraryModel.getSubscriptions().get(subscription.getHashKey()).updateWith(_key, receipt))
                        {
                            madeModification = true;
                        }
                    }

                    // Remove it from the list, because, we know we have what we need at this point.
                    backupSubscriptions.remove(subscription.getHashKey());

                }
            }
        }



        // These are subscriptions that need to be removed from the library.
        if (receipts != null && backupSubscriptions.size() > 0)
        {
            List<Subscription> subscriptionsForDeletion = new ArrayList<Subscription>(backupSubscriptions.values());

            _libraryModel.removeSubscriptions(_key, subscriptionsForDeletion);

            for (Subscription subscription : subscriptionsForDeletion)
            {
                subscription.unpersist();
            }
        }

        return madeModification;
    }


    /**
     * Attempts to apply a descriptor for a folio.
     * 
     * @param descriptor
     *            the descriptor
     * @return true if it was able to find and apply the folio descriptor to the folio.
     */
    private boolean applyDescriptorForFolio(FolioDescriptor descriptor)
    {
        boolean appliedFolioDescriptor = false;
        Folio existingFolio = _libraryModel.getFolios().get(descriptor.id);


        if (existingFolio != null)
        {
            // The result of updateWith is ignored. True here only means the folio was found.
            existingFolio.updateWith(_key, descriptor);
            appliedFolioDescriptor = true;
        }
        else
        {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE,
                "A pending update for folio with ID %s cannot complete because the folio cannot be found.",
                descriptor.id);
        }
        return appliedFolioDescriptor;
    }

    /**
     * Checks response from server for an expired ticket or other errors.
     * 
     * @param foliosList
     *            the folios list
     * @throws DistributionException
     *             if the ticket expired, the response is missing, or the response was not successful.
     */
    private void checkResponse(GetFoliosResponse foliosList) throws DistributionException
    {
        // An expired ticket is checked first, so it is reported even when other parts of the
        // response are unusable.
        if (foliosList != null && foliosList.ticketIsExpired)
        {
            throw new DistributionException(ViewerExceptionCode.INVALID_TICKET,
                "UpdateLibrary failed due to expired ticket", null, null, 0);

        }
        else if (foliosList == null ||
            (HttpUtils.isHttpSuccessful(foliosList.responseCode) && foliosList.descriptors == null))
        {
            throw new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR,
                "UpdateLibrary Failed due to null response", null, null, 0);
        }
        else if (!HttpUtils.isHttpSuccessful(foliosList.responseCode) &&
            foliosList.responseCode != 304)
        {
            throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE,
                "UpdateLibrary Failed due to Bad Distribution Response",
                null,
                null,
                foliosList.responseCode);
        }
    }

    /**
     * We get Here when we encounter a DistributionException.
     * 
     * @param e
     *            the DistributionException that was thrown
     * @param foliosList
     *            the folios list
     */
    private void handleException(final DistributionException e, GetFoliosResponse foliosList)
    {
        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE,
            e,
            "Unable to check response code after attempting to get folios from distribution server. Response: %s",
            foliosList);

        // Only show an alert if the library is empty or the ticket is invalid.
        if (_libraryModel.getFolios().isEmpty() || e.getErrorCode() == ViewerExceptionCode.INVALID_TICKET)
        {
            final Activity currentActivity = MainApplication.getCurrentActivity();
            if (currentActivity != null && (currentActivity instanceof LibraryActivity)
                && !((LibraryActivity) currentActivity).shouldDisableNativeAlert())
            {
                // The dialog is built and shown on the activity's UI thread, as Android requires
                // for views.
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        String errmsg = e.getUserFacingErrorMessage();
                        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                        builder.setMessage(errmsg);
                        builder.setNegativeButton(R.string.button_ok, null);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
            }
            else
            {
                DpsLog.e(DpsLogCategory.ACTIVITY,
                    "Cannot show exception dialog because the currentActivity is null");
            }
        }
    }

    /**
     * Sets the store price fields of the descriptor, or clears them when a value is missing.
     * 
     * @param descriptor
     *            the descriptor to update the price
     * @param price
     *            the price
     * @param priceAmountMicros
     *            the price amount micros
     * @param priceCurrencyCode
     *            the price currency code
     */
    private void updatePrice(FolioDescriptor descriptor, String price, String priceAmountMicros, String priceCurrencyCode)
    {
        // Missing or empty values become empty strings, so every price field is always set. For
        // example, a null price with micros "990000" leaves price "" and micros "990000".
        if (!Strings.isNullOrEmpty(price))
        {
            descriptor.price = price;
        }
        else
        {
            descriptor.price = "";
        }

        if (!Strings.isNullOrEmpty(priceAmountMicros))
        {
            descriptor.priceAmountMicros = priceAmountMicros;
        }
        else
        {
            descriptor.priceAmountMicros = "";
        }

        if (!Strings.isNullOrEmpty(priceCurrencyCode))
        {
            descriptor.priceCurrencyCode = priceCurrencyCode;
        }
        else
        {
            descriptor.priceCurrencyCode = "";
        }


    }

    /**
     * Sets the store description of the descriptor, or clears it when missing.
     * 
     * @param descriptor
     *            the descriptor to update the store description
     * @param storeDescription
     *            the store description
     */
    private void updateStoreDescription(FolioDescriptor descriptor, String storeDescription)
    {
        // A null or empty store description becomes an empty string.
        if (!Strings.isNullOrEmpty(storeDescription))
        {
            descriptor.storeDescription = storeDescription;
        }
        else
        {
            descriptor.storeDescription = "";
        }
    }

}
