/*
 * Dagger binding that builds FolioViewModel through its constructor. attach looks up the
 * OverlayBindingActionService and SignalFactory bindings, getDependencies lists both, and get
 * passes their instances to the constructor. attach must precede get, since both fields stay null
 * until then.
 */
package bravimex.hub.folioview.model;

import bravimex.hub.content.overlays.binding.OverlayBindingActionService;
import bravimex.hub.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding of {@link FolioViewModel}s dependencies.
 */
public final class FolioViewModel$$InjectAdapter extends Binding<FolioViewModel> implements Provider<FolioViewModel> {
    private Binding<OverlayBindingActionService> bindingService;
    private Binding<SignalFactory> signalFactory;

    public FolioViewModel$$InjectAdapter() {
        // The true flag marks this binding as a singleton, matching the @Singleton annotation on
        // FolioViewModel.
        super("bravimex.hub.folioview.model.FolioViewModel", "members/bravimex.hub.folioview.model.FolioViewModel", true, FolioViewModel.class);
    }

    @Override
    public void attach(Linker linker) {
        bindingService = (Binding<OverlayBindingActionService>) linker.requestBinding("bravimex.hub.content.overlays.binding.OverlayBindingActionService",
                FolioViewModel.class);
        signalFactory = (Binding<SignalFactory>) linker.requestBinding("bravimex.hub.signal.SignalFactory", FolioViewModel .class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both go into getBindings rather than injectMembersBindings because they feed the
        // constructor, not injected fields.
        getBindings.add(bindingService);
        getBindings.add(signalFactory);
    }

    @Override
    public FolioViewModel get() {
        return new FolioViewModel(bindingService.get(), signalFactory.get());
    }
}
