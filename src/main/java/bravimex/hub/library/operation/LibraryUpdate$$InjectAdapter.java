/*
 * Fills the injected fields of a LibraryUpdate for a Dagger 1 object graph. attach asks the Linker
 * for one binding per field type plus the members binding of Operation. getDependencies hands
 * those to the graph so they are linked. injectMembers then reads each binding into the matching
 * field of the given object and ends with Operation's members. attach must run before
 * injectMembers, because the binding fields stay null until then.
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
 * The Class LibraryUpdate$$InjectAdapter.
 */
public final class LibraryUpdate$$InjectAdapter extends Binding<LibraryUpdate> implements MembersInjector<LibraryUpdate>
{
    
    
    /** The binding for the persistence manager. */
    private Binding<PersistenceManager> _persistenceManager;
    
    /** The binding for the purchasing service factory. */
    private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
    
    /** The binding for the entitlement service. */
    private Binding<EntitlementService> _entitlementService;
    
    /** The binding for the rendition utils. */
    private Binding<RenditionUtils> _renditionUtils;
    
    /** The binding for the distribution service. */
    private Binding<DistributionService> _distributionService;
    
    /** The binding for the folio factory. */
    private Binding<FolioFactory> _folioFactory;
    
    /** The binding for the settings service. */
    private Binding<SettingsService> _settingsService;
    
    /** The supertype. */
    private Binding<Operation> supertype;

    /**
     * Instantiates a new library update$$ inject adapter.
     */
    public LibraryUpdate$$InjectAdapter()
    {
        // The provide key is null and only a "members/" key is given, so this binding injects
        // fields into an existing LibraryUpdate and never creates one; false means it is not a
        // singleton.
        super(null, "members/bravimex.hub.library.operation.LibraryUpdate", false, LibraryUpdate.class);
    }

    /* (non-Javadoc)
     * @see dagger.internal.Binding#attach(dagger.internal.Linker)
     */
    @Override
    public void attach(Linker linker)
    {
        // Each key is the fully qualified name of the field's type, and LibraryUpdate.class names
        // the class that needs it; the casts follow from requestBinding returning an untyped
        // binding.
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("bravimex.hub.persistence.PersistenceManager",
            LibraryUpdate.class);
        _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("bravimex.hub.purchasing.PurchasingServiceFactory", LibraryUpdate.class);
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("bravimex.hub.entitlement.EntitlementService",
            LibraryUpdate.class);
        _renditionUtils = (Binding<RenditionUtils>) linker.requestBinding("bravimex.hub.utils.RenditionUtils",
            LibraryUpdate.class);
        _distributionService = (Binding<DistributionService>) linker.requestBinding("bravimex.hub.distribution.DistributionService", LibraryUpdate.class);
        _folioFactory = (Binding<FolioFactory>) linker.requestBinding("bravimex.hub.model.FolioFactory", LibraryUpdate.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding("bravimex.hub.configuration.SettingsService",
            LibraryUpdate.class);

        // The "members/" key asks for Operation's field injector rather than an instance; false
        // lets Operation have no injectable members, and true marks the binding as a library
        // binding.
        supertype = (Binding<Operation>) linker.requestBinding("members/bravimex.hub.library.operation.Operation",
            LibraryUpdate.class,
            false,
            true);
    }

    /* (non-Javadoc)
     * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // All eight bindings go to injectMembersBindings and none to getBindings, since this
        // adapter only injects fields and never supplies an instance.
        injectMembersBindings.add(_persistenceManager);
        injectMembersBindings.add(_purchasingServiceFactory);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_renditionUtils);
        injectMembersBindings.add(_distributionService);
        injectMembersBindings.add(_folioFactory);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(supertype);
    }

    /* (non-Javadoc)
     * @see dagger.MembersInjector#injectMembers(java.lang.Object)
     */
    @Override
    public void injectMembers(LibraryUpdate object)
    {
        // Each get() call obtains a value from the linked binding and overwrites the field, so
        // calling injectMembers twice replaces earlier values.
        object._persistenceManager = _persistenceManager.get();
        object._purchasingServiceFactory = _purchasingServiceFactory.get();
        object._entitlementService = _entitlementService.get();
        object._renditionUtils = _renditionUtils.get();
        object._distributionService = _distributionService.get();
        object._folioFactory = _folioFactory.get();
        object._settingsService = _settingsService.get();
        // Operation's own fields are filled last, after the seven LibraryUpdate fields.
        supertype.injectMembers(object);
    }
}
