/*
 * Injects a BitmapFactory into a TocListItemView's package-visible field through Dagger's runtime
 * Binding API. attach resolves the binding by key, getDependencies reports it for members
 * injection, and injectMembers copies the resolved instance into the view.
 */
package bravimex.hub.folioview.toc;

import bravimex.hub.image.BitmapFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injection Adapter for Table of Contents Items.
 */
public final class TocListItemView$$InjectAdapter extends Binding<TocListItemView>
implements MembersInjector<TocListItemView>
{
    private Binding<BitmapFactory> _bitmapFactory;

    public TocListItemView$$InjectAdapter()
    {
        // Only a members key is given, so this binding fills fields of existing views, which the
        // layout inflater creates, rather than constructing them.
        super(null, "members/bravimex.hub.folioview.toc.TocListItemView", false, TocListItemView.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("bravimex.hub.image.BitmapFactory", TocListItemView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings)
    {
        injectBindings.add(_bitmapFactory);
    }

    @Override
    public void injectMembers(TocListItemView object)
    {
        object._bitmapFactory = _bitmapFactory.get();
    }
}
