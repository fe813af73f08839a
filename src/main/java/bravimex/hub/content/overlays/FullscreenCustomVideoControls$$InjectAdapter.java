/*
 * Injects a FullscreenCustomVideoControls. attach asks the Linker for the DeviceUtils binding and
 * for the members-injection binding of its CustomVideoControls superclass, and getDependencies
 * reports both so the graph can validate them. injectMembers fills the subclass field, then hands
 * the same object to the superclass binding for the inherited fields. attach must run before
 * injectMembers, or both bindings are still null.
 */
package bravimex.hub.content.overlays;

import bravimex.hub.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class FullscreenCustomVideoControls$$InjectAdapter extends Binding<FullscreenCustomVideoControls> implements MembersInjector<FullscreenCustomVideoControls> {
    private Binding<DeviceUtils>         _deviceUtils;
    private Binding<CustomVideoControls> supertype;

    public FullscreenCustomVideoControls$$InjectAdapter() {
        super(null, "members/bravimex.hub.content.overlays.FullscreenCustomVideoControls", false, bravimex.hub.content.overlays.FullscreenCustomVideoControls.class);
    }

    /**
     * Used internally to link bindings/providers together.
     */
    @Override
    public void attach(Linker linker) {
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("bravimex.hub.utils.DeviceUtils", bravimex.hub.content.overlays.FullscreenCustomVideoControls.class);
        // The "members/" key asks for the superclass's field injector rather than a provider of
        // instances, so only inherited fields are set through it.
        supertype = (Binding<CustomVideoControls>) linker.requestBinding("members/bravimex.hub.content.overlays.CustomVideoControls", bravimex.hub.content.overlays.FullscreenCustomVideoControls.class, false, true);
    }

    /**
     * Used internally to obtain dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(supertype);
    }

    /**
     * Injects the injectable fields, including those of the supertype.
     */
    @Override
    public void injectMembers(FullscreenCustomVideoControls object) {
        object._deviceUtils = _deviceUtils.get();
        supertype.injectMembers(object);
    }
}
