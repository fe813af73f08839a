/*
 * Builds and fills a ViewControllerFactory for Dagger's object graph. attach looks up a binding
 * for each of its three injected fields, and getDependencies reports them as members-injection
 * dependencies. get creates an instance with the no-argument constructor, then sets the fields
 * through injectMembers. attach must run before get or injectMembers, because the binding fields
 * stay null until then.
 */
package bravimex.hub.folioview.controller;

import bravimex.hub.configuration.SettingsService;
import bravimex.hub.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ViewControllerFactory>} implementation which satisfies 
 * JIT bindings required by the entry points of the target object graph.
 * 
 */
public final class ViewControllerFactory$$InjectAdapter extends Binding<ViewControllerFactory> implements MembersInjector<ViewControllerFactory>, Provider<ViewControllerFactory> {

	public ViewControllerFactory$$InjectAdapter() {
		// The two keys name the type for provision and for members injection; true marks the
		// binding as a singleton, in line with the class's @Singleton.
		super("bravimex.hub.folioview.controller.ViewControllerFactory", "members/bravimex.hub.folioview.controller.ViewControllerFactory", true, ViewControllerFactory.class);
	}

	@Override
	public void attach(Linker linker) {
		_signalFactory = (Binding<SignalFactory>)linker.requestBinding("bravimex.hub.signal.SignalFactory", ViewControllerFactory.class);
		_folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("bravimex.hub.folioview.controller.FolioViewUtils", ViewControllerFactory.class);
		_settingsService = (Binding<SettingsService>)linker.requestBinding("bravimex.hub.configuration.SettingsService", ViewControllerFactory.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// All three go into the members set rather than getBindings because they fill fields, not
		// constructor parameters.
		injectMembersBindings.add(_signalFactory);
		injectMembersBindings.add(_folioViewUtils);
		injectMembersBindings.add(_settingsService);
	}

	@Override
	public ViewControllerFactory get() {
		ViewControllerFactory result = new ViewControllerFactory();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(ViewControllerFactory object) {
		// Each field takes whatever its binding yields at the time of this call.
		object._signalFactory = _signalFactory.get();
		object._folioViewUtils = _folioViewUtils.get();
		object._settingsService = _settingsService.get();
	}

	private Binding<SignalFactory> _signalFactory;
	private Binding<FolioViewUtils> _folioViewUtils;
	private Binding<SettingsService> _settingsService;
}
