/*
 * Injects a CustomVideoView's two dependency fields from the object graph. attach must run first:
 * it asks the Linker for the SignalFactory and MediaUtils bindings, keyed by their class names.
 * getDependencies then reports both as members-injection dependencies so the graph can check them,
 * and injectMembers copies each binding's current value into the view's fields.
 */
package bravimex.hub.content.overlays;

import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CustomVideoView$$InjectAdapter extends Binding<CustomVideoView> implements MembersInjector<CustomVideoView> {
    private Binding<SignalFactory> _signalFactory;
    private Binding<MediaUtils>    _mediaUtils;

    public CustomVideoView$$InjectAdapter() {
        // Only a members key is given and the provide key is null, so the graph uses this adapter
        // to fill the fields of a view built elsewhere; CustomVideoView calls inject(this) from
        // its own constructor.
        super(null, "members/bravimex.hub.content.overlays.CustomVideoView", false, bravimex.hub.content.overlays.CustomVideoView.class);
    }

    /**
     * Used internally to link bindings/providers together.
     */
    @Override
    public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("bravimex.hub.signal.SignalFactory", bravimex.hub.content.overlays.CustomVideoView.class);
        _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("bravimex.hub.utils.MediaUtils", bravimex.hub.content.overlays.CustomVideoView.class);
    }

    /**
     * Used internally to obtain dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_mediaUtils);
    }

    /**
     * Injects the injectable fields.
     */
    @Override
    public void injectMembers(CustomVideoView object) {
        // Calling this before attach has filled both binding fields would dereference null.
        object._signalFactory = _signalFactory.get();
        object._mediaUtils = _mediaUtils.get();
    }
}
