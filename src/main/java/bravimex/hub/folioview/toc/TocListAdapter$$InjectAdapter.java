/*
 * Injects a ThreadUtils instance into a TocListAdapter's package-visible field through Dagger's
 * runtime Binding API. The linker calls attach to resolve the binding by its key. getDependencies
 * reports that binding as a members-injection dependency, and injectMembers then copies the
 * resolved instance into the target.
 */
package bravimex.hub.folioview.toc;

import bravimex.hub.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injection Adapter for Tables of Contents.
 */
public final class TocListAdapter$$InjectAdapter extends Binding<TocListAdapter>
    implements MembersInjector<TocListAdapter>
{
    private Binding<ThreadUtils> _threadUtils;

    public TocListAdapter$$InjectAdapter()
    {
        // Only a members key is given and no provide key, so this binding fills fields of existing
        // instances rather than constructing them; false turns off singleton scoping.
        super(null, "members/bravimex.hub.folioview.toc.TocListAdapter", false, TocListAdapter.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("bravimex.hub.utils.concurrent.ThreadUtils", TocListAdapter.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings)
    {
        injectBindings.add(_threadUtils);
    }

    @Override
    public void injectMembers(TocListAdapter object)
    {
        object._threadUtils = _threadUtils.get();
    }
}
