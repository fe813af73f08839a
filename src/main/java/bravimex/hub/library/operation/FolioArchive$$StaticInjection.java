package bravimex.hub.library.operation;

import bravimex.hub.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Static dependency injection for {@link FolioArchive}.
 */
public final class FolioArchive$$StaticInjection extends StaticInjection
{
    private Binding<PersistenceManager> _persistenceManager;

    /**
     * Requests the binding for the static field.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
                "bravimex.hub.persistence.PersistenceManager", FolioArchive.class);
    }

    /**
     * Injects the static fields.
     */
    @Override
    public void inject()
    {
        // Must run before FolioArchive.getDao is first called, because getDao reads this field.
        FolioArchive._persistenceManager = _persistenceManager.get();
    }
}
