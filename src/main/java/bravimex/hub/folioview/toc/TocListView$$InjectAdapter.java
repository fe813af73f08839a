/*
 * Injects three dependencies into a TocListView's package-visible fields through Dagger's runtime
 * Binding API: the folio view model, the navigation controller and the folio view utilities.
 * attach asks the linker for each binding by fully qualified key and records TocListView as the
 * requiring class. getDependencies reports all three as members-injection dependencies, and
 * injectMembers assigns the resolved instances to the view.
 */
package bravimex.hub.folioview.toc;

import bravimex.hub.folioview.controller.FolioViewUtils;
import bravimex.hub.folioview.controller.NavigationController;
import bravimex.hub.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injection Adapter for Table of Contents.
 */
public final class TocListView$$InjectAdapter extends Binding<TocListView>
    implements MembersInjector<TocListView>
{
    private Binding<FolioViewModel> _viewModel;
    private Binding<NavigationController> _navController;
    private Binding<FolioViewUtils> _folioViewUtils;

    public TocListView$$InjectAdapter()
    {
        // Only a members key is given, so this binding fills fields of views the layout inflater
        // has already created.
        super(null, "members/bravimex.hub.folioview.toc.TocListView", false, TocListView.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        // The keys must match the bound types' fully qualified names, or linking fails for
        // TocListView.
        _viewModel = (Binding<FolioViewModel>) linker.requestBinding("bravimex.hub.folioview.model.FolioViewModel", TocListView.class);
        _navController = (Binding<NavigationController>) linker.requestBinding("bravimex.hub.folioview.controller.NavigationController", TocListView.class);
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("bravimex.hub.folioview.controller.FolioViewUtils", TocListView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings)
    {
        injectBindings.add(_viewModel);
        injectBindings.add(_navController);
        injectBindings.add(_folioViewUtils);
    }

    /**
     * Reads each binding at injection time, so the view gets whatever instances the graph's
     * scoping yields when it is created.
     */
    @Override
    public void injectMembers(TocListView object)
    {
        object._viewModel = _viewModel.get();
        object._navController = _navController.get();
        object._folioViewUtils = _folioViewUtils.get();
    }
}
