/*
 * Dagger members-injection binding that fills the package-visible _signalFactory field of a
 * ContentViewModel. attach resolves the SignalFactory binding through the linker, getDependencies
 * reports it as a members dependency, and injectMembers copies its instance into the target, so
 * attach must run first.
 */
package bravimex.hub.folioview.model;

import bravimex.hub.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding of {@link ContentViewModel}s members.
 */
public final class ContentViewModel$$InjectAdapter extends Binding<ContentViewModel> implements MembersInjector<ContentViewModel> {
    private Binding<SignalFactory> _signalFactory;

    public ContentViewModel$$InjectAdapter() {
        // The null provide key and false singleton flag mean this binding only injects fields and
        // never constructs an instance.
        super(null, "members/bravimex.hub.folioview.model.ContentViewModel", false, ContentViewModel.class);
    }

    @Override
    public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("bravimex.hub.signal.SignalFactory", ContentViewModel.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_signalFactory);
    }

    @Override
    public void injectMembers(ContentViewModel object) {
        object._signalFactory = _signalFactory.get();
    }
}
