/*
 * Supplies the singleton DirectEntitlementService to the Dagger object graph. attach looks up five
 * bindings by fully qualified type name, each recorded as required by the service so that a
 * missing one can be reported against it. getDependencies reports all of them as provision
 * dependencies. get builds the service through its constructor, so attach must have run first or
 * every binding field is null.
 */
package bravimex.hub.entitlement;

import bravimex.hub.configuration.SettingsService;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.DeviceUtils;
import bravimex.hub.utils.HttpUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code DirectEntitlementService}
 */
public final class DirectEntitlementService$$InjectAdapter extends Binding<DirectEntitlementService> implements Provider<DirectEntitlementService> {
	private Binding<SignalFactory> signalFactory;
	private Binding<HttpUtils> httpUtils;
	private Binding<SettingsService> settingsService;
	private Binding<DeviceUtils> deviceUtils;
	private Binding<DirectEntitlementParser> xmlParser;

	public DirectEntitlementService$$InjectAdapter() {
		// The same key appears twice because the service has no members to inject, and true makes
		// the binding a singleton.
		super("bravimex.hub.entitlement.DirectEntitlementService", "members/bravimex.hub.entitlement.DirectEntitlementService", true, DirectEntitlementService.class);
	}

	@Override
	public void attach(Linker linker) {
		signalFactory = (Binding<SignalFactory>)linker.requestBinding("bravimex.hub.signal.SignalFactory", DirectEntitlementService.class);
		httpUtils = (Binding<HttpUtils>)linker.requestBinding("bravimex.hub.utils.HttpUtils", DirectEntitlementService.class);
		settingsService = (Binding<SettingsService>)linker.requestBinding("bravimex.hub.configuration.SettingsService", DirectEntitlementService.class);
		deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("bravimex.hub.utils.DeviceUtils", DirectEntitlementService.class);
		// The parser binding resolves to DirectEntitlementParser$$InjectAdapter, so the service
		// receives the shared parser instance.
		xmlParser = (Binding<DirectEntitlementParser>)linker.requestBinding("bravimex.hub.entitlement.DirectEntitlementParser", DirectEntitlementService.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		getBindings.add(signalFactory);
		getBindings.add(httpUtils);
		getBindings.add(settingsService);
		getBindings.add(deviceUtils);
		getBindings.add(xmlParser);
	}

	@Override
	public DirectEntitlementService get() {
		// Each dependency is fetched with get in the constructor's parameter order. Swapping two
		// of them would fail to compile only when their types differ.
		return new DirectEntitlementService(signalFactory.get(), httpUtils.get(), settingsService.get(), deviceUtils.get(), xmlParser.get());
	}

}
