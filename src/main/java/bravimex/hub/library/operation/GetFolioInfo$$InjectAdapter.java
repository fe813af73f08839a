/*
 * Fills the injected fields of an existing GetFolioInfo using Dagger's runtime binding protocol.
 * The linker calls attach first, which requests one binding per injected field by its type's key,
 * plus a members-only binding for the Operation supertype. getDependencies then reports all eight
 * bindings as members-injection dependencies, so the graph can check and link them. injectMembers
 * copies each resolved instance into the package-private fields of a given GetFolioInfo and then
 * delegates to the supertype binding, so fields declared on Operation are filled too. attach must
 * run before the other two methods, because every binding field stays null until then.
 */
package bravimex.hub.library.operation;

import bravimex.hub.configuration.SettingsService;
import bravimex.hub.distribution.DistributionService;
import bravimex.hub.entitlement.EntitlementService;
import bravimex.hub.model.FolioFactory;
import bravimex.hub.persistence.PersistenceManager;
import bravimex.hub.purchasing.PurchasingServiceFactory;
import bravimex.hub.utils.RenditionUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members injector for {@link GetFolioInfo}.
 */
public final class GetFolioInfo$$InjectAdapter extends Binding<GetFolioInfo> implements MembersInjector<GetFolioInfo> {
    private Binding<DistributionService> _distributionService;
    private Binding<EntitlementService> _entitlementService;
    private Binding<FolioFactory> _folioFactory;
    private Binding<PersistenceManager> _persistenceManager;
    private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
    private Binding<RenditionUtils> _renditionUtils;
    private Binding<SettingsService> _settingsService;
    /**
     * Uses a "members/" key, so it injects into an object that already exists and never constructs
     * one; it covers whatever Operation itself declares for injection.
     */
    private Binding<Operation> supertype;

    public GetFolioInfo$$InjectAdapter() {
        // The null provide key means this adapter can only inject members, never create instances;
        // callers construct GetFolioInfo themselves with its model and product ID. false makes it
        // non-singleton.
        super(null, "members/bravimex.hub.library.operation.GetFolioInfo", false, GetFolioInfo.class);
    }

    /**
     * Used internally to initialize each binding's dependencies.
     *
     * @param linker used linker to request the binding to each of this binding's dependencies.
     */
    @Override public void attach(Linker linker) {
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("bravimex.hub.persistence.PersistenceManager", GetFolioInfo.class);
        _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("bravimex.hub.purchasing.PurchasingServiceFactory", GetFolioInfo.class);
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("bravimex.hub.entitlement.EntitlementService", GetFolioInfo.class);
        _renditionUtils = (Binding<RenditionUtils>) linker.requestBinding("bravimex.hub.utils.RenditionUtils", GetFolioInfo.class);
        _distributionService = (Binding<DistributionService>) linker.requestBinding("bravimex.hub.distribution.DistributionService", GetFolioInfo.class);
        _folioFactory = (Binding<FolioFactory>) linker.requestBinding("bravimex.hub.model.FolioFactory", GetFolioInfo.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding("bravimex.hub.configuration.SettingsService", GetFolioInfo.class);
        supertype = (Binding<Operation>) linker.requestBinding("members/bravimex.hub.library.operation.Operation", GetFolioInfo.class, false, true);
    }

    /**
     * Used internally to initialize each binding's dependencies.
     *
     * @param getBindings dependencies needed to provide the object.
     * @param injectMembersBindings dependencies needed to inject the object's members; all of them are added here.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_persistenceManager);
        injectMembersBindings.add(_purchasingServiceFactory);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_renditionUtils);
        injectMembersBindings.add(_distributionService);
        injectMembersBindings.add(_folioFactory);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(supertype);
    }

    /**
     * Injects dependencies into the fields and methods of {@code object}.
     */
    @Override public void injectMembers(GetFolioInfo object) {
        // Each get() returns what the linked binding supplies, so this only works after attach and
        // linking; the subclass fields are set before the supertype injection runs.
        object._persistenceManager = _persistenceManager.get();
        object._purchasingServiceFactory = _purchasingServiceFactory.get();
        object._entitlementService = _entitlementService.get();
        object._renditionUtils = _renditionUtils.get();
        object._distributionService = _distributionService.get();
        object._folioFactory = _folioFactory.get();
        object._settingsService = _settingsService.get();
        supertype.injectMembers(object);
    }
}
