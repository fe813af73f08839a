/*
 * Fills the four injected service fields of FolioPurchase through Dagger. attach looks up a
 * binding for each service, plus the Operation members binding, and getDependencies reports all
 * five as members-injection dependencies. injectMembers then sets each field from its binding and
 * passes the object on for the inherited fields. attach has to run first, because every binding
 * field is null until it does.
 */
package bravimex.hub.library.operation;

import bravimex.hub.analytics.TrackerService;
import bravimex.hub.entitlement.EntitlementService;
import bravimex.hub.persistence.PersistenceManager;
import bravimex.hub.purchasing.PurchasingServiceFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

@SuppressWarnings("rawtypes")
public final class FolioPurchase$$InjectAdapter extends Binding<FolioPurchase> implements MembersInjector<FolioPurchase> {
    private Binding<EntitlementService> _entitlementService;
    private Binding<TrackerService> _trackerService;
    private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
    private Binding<PersistenceManager> _persistenceManager;
    private Binding<Operation> supertype;

    public FolioPurchase$$InjectAdapter() {
        // With no provide key this adapter can only inject into an existing FolioPurchase; it
        // never creates one.
        super(null, "members/bravimex.hub.library.operation.FolioPurchase", false, FolioPurchase.class);
    }

    @Override
    public void attach(Linker linker) {
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("bravimex.hub.entitlement.EntitlementService", FolioPurchase.class);
        _trackerService = (Binding<TrackerService>) linker.requestBinding("bravimex.hub.analytics.TrackerService", FolioPurchase.class);
        _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("bravimex.hub.purchasing.PurchasingServiceFactory", FolioPurchase.class);
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("bravimex.hub.persistence.PersistenceManager", FolioPurchase.class);
        // The extra arguments ask for the Operation members binding without requiring it to have
        // injectable fields, and mark it as a library binding.
        supertype = (Binding<Operation>) linker.requestBinding("members/bravimex.hub.library.operation.Operation", FolioPurchase.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_trackerService);
        injectMembersBindings.add(_purchasingServiceFactory);
        injectMembersBindings.add(_persistenceManager);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(FolioPurchase object) {
        object._entitlementService = _entitlementService.get();
        object._trackerService = _trackerService.get();
        object._purchasingServiceFactory = _purchasingServiceFactory.get();
        object._persistenceManager = _persistenceManager.get();
        // Subclass fields are set first, and the supertype binding then fills any fields declared
        // on Operation.
        supertype.injectMembers(object);
    }
}
