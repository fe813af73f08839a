/*
 * Signs the user out and reconciles the library's folios with what the user is still entitled to.
 * doWork logs out first. In content-viewer mode it cancels downloads and removes folios that are
 * not installed. Otherwise it cancels paid downloads and groups folios by product id. When online,
 * it reapplies fetched entitlements and blanks unmatched folios. When offline, or when fetching
 * fails, it only blanks "integrator" entitlements. Every change goes through folio.updateWith with
 * the operation's _key and is saved by LibraryModel.persist.
 */
package bravimex.hub.library.operation;

import bravimex.hub.auth.AuthenticationProvider;
import bravimex.hub.configuration.SettingsService;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.entitlement.Entitlement;
import bravimex.hub.entitlement.EntitlementService;
import bravimex.hub.entitlement.exceptions.EntitlementException;
import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.model.Folio;
import bravimex.hub.model.vo.FolioDescriptor;
import bravimex.hub.persistence.PersistenceManager;
import bravimex.hub.utils.NetworkUtils;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

/**
 * Void result: the operation is run only for its side effects on the library model.
 */
public class SignOut extends Operation<Void> {

    @Inject
    AuthenticationProvider _authenticationProvider;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    LibraryModel _libraryModel;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    PersistenceManager _persistenceManager;
    @Inject
    SettingsService _settingsService;

    protected SignOut() {
        super(true);
    }

    @Override
    public void postConstruct() {
        super.postConstruct();

        // Relies on _libraryModel already being injected by the time postConstruct runs.
        setOwner(_libraryModel);
    }

    @Override
    protected void doWork() throws Throwable {
        boolean libraryModelChanged = false;

        // Logout comes before either branch, so the user is signed out even if reconciliation
        // later throws.
        _authenticationProvider.logout();

        if (_settingsService.isAdobeContentViewer()) {
            doWorkForAdobeContentViewer();
            return;
        }

        // Several folios can share a product id, and all of them are kept under it. For example,
        // folios A and B with product "p1" both appear in get("p1").
        Multimap<String, Folio> productFolios = HashMultimap.create();
        // Cancel pending downloads and index current folios by product id.
        for (Folio folio : _libraryModel.getFolios().values()) {
            String productId = folio.getProductId();
            // Folios with a null or empty product id are never indexed, so no later step updates
            // or clears them.
            if (!Strings.isNullOrEmpty(productId)) {
                productFolios.put(productId, folio);
                if (!folio.isFree()) {
                    // Cancel pending downloads for paid content.
                    if (folio.isDownloading() && folio.getEntitlementType() != null) {
                        Operation stateOperation = folio.getCurrentStateChangingOperation();
                        if (stateOperation != null && stateOperation instanceof BaseFolioDownload) {
                            stateOperation.cancel();
                        }
                    }
                }
            }
        }

        if (_networkUtils.isOnline()) {
            boolean libraryDirtied = false;
            try {
                List<Entitlement> entitlements = _entitlementService.getEntitlements();
                if (entitlements != null) {
                    for (Entitlement entitlement : entitlements) {
                        // Multimap.get returns an empty collection rather than null for unknown
                        // ids, so the isEmpty check is enough.
                        Collection<Folio> folios = productFolios.get(entitlement.productId);
                        if (!folios.isEmpty()) {
                            for (Folio folio : folios) {
                                FolioDescriptor folioEntitlementData = new FolioDescriptor();
                                folioEntitlementData.id = folio.getId();
                                folioEntitlementData.entitlementType = Strings.nullToEmpty(entitlement.type);
                                folioEntitlementData.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
                                folioEntitlementData.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
                                // The |= keeps the flag true once any single update reports a
                                // change.
                                libraryDirtied |= folio.updateWith(_key, folioEntitlementData);
                            }
                            // Removing matched products leaves only unmatched folios for the loop
                            // below. With folios for p1 and p2 and an entitlement only for p1,
                            // just the p2 folios get an empty type.
                            productFolios.removeAll(entitlement.productId);
                        } else {
                            // An entitlement for a product missing from the library is only
                            // logged.
                            DpsLog.e(DpsLogCategory.AUTHENTICATION, "A pending update for folio with product id %s " +
                                    "could not complete because the folio could not be found.", entitlement.productId);
                        }
                    }

                    // Folios without a matching entitlement get an empty entitlement type.
                    for (Folio folio : productFolios.values()) {
                        FolioDescriptor folioEntitlementData = new FolioDescriptor();
                        folioEntitlementData.id = folio.getId();
                        folioEntitlementData.entitlementType = "";
                        libraryDirtied |= folio.updateWith(_key, folioEntitlementData);
                    }

                    // A dirtied library is saved here. Otherwise libraryModelChanged stays false
                    // and the final persist is skipped. A null entitlement list leaves every folio
                    // untouched.
                    if (libraryDirtied) {
                        _libraryModel.persist();
                    } else {
                        libraryModelChanged = libraryDirtied;
                    }
                }
            } catch (EntitlementException e) {
                DpsLog.e(DpsLogCategory.AUTHENTICATION, e, "exception while trying to get entitlements.");
                // Something went wrong -- clear integrator entitlements.
                libraryModelChanged = clearIntegratorEntitlements(productFolios.values()) || libraryDirtied;
            }
        } else {
            // We are offline. Clear integrator entitlements.
            libraryModelChanged = clearIntegratorEntitlements(productFolios.values());
        }

        if (libraryModelChanged) {
            _libraryModel.persist();
        }
    }

    private void doWorkForAdobeContentViewer() throws Throwable
    {
        List<Folio> changedOrRemovedFolios = new ArrayList<Folio>();
        for (Folio folio : _libraryModel.getFolios().values())
        {
            // Cancel pending downloads
            Operation stateOperation = folio.getCurrentStateChangingOperation();
            // instanceof is false for null, so folios with no running operation are skipped.
            if (stateOperation instanceof BaseFolioDownload)
                stateOperation.cancel();

            // Mark not-yet-installed folios for deletion
            if (!folio.isInstalled())
                changedOrRemovedFolios.add(folio);
        }

        // Remove marked folios from data model and remove on-disk artifacts
        if (changedOrRemovedFolios.size() > 0)
        {
            // Folios are removed from the model and the model is saved before each folio's own
            // stored data is deleted.
            _libraryModel.removeFolios(_key, changedOrRemovedFolios);
            _libraryModel.persist();
            for (Folio folio : changedOrRemovedFolios)
                folio.unpersist();
        }
    }

    private boolean clearIntegratorEntitlements(Collection<Folio> folios) {
        boolean dirtied = false;
        for (Folio folio : folios) {
            // Putting the constant first makes a null entitlement type compare false instead of
            // throwing.
            if ("integrator".equals(folio.getEntitlementType())) {
                FolioDescriptor folioEntitlementData = new FolioDescriptor();
                folioEntitlementData.id = folio.getId();
                folioEntitlementData.entitlementType = "";
                // Only id and entitlementType are set, so the update blanks the type and leaves
                // the other descriptor fields at their defaults.
                dirtied |= folio.updateWith(_key, folioEntitlementData);
            }
        }
        return dirtied;
    }
}
