/*
 * Supplies the lifecycle delegate factory to Dagger. The constructor registers the binding's keys,
 * and each get() builds a new instance through the factory's no-argument constructor because it
 * has no dependencies to fill in.
 */
package bravimex.hub.content.delegates;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Provides bindings to Dagger.
 *
 */
public final class ContentLifecycleDelegateFactory$$InjectAdapter extends Binding<ContentLifecycleDelegateFactory>implements Provider<ContentLifecycleDelegateFactory>
{
	@SuppressWarnings("synthetic-access")
	public ContentLifecycleDelegateFactory$$InjectAdapter()
	{
		// These are the provide key and the members-injection key, and true marks the binding as
		// singleton-scoped.
		super("bravimex.hub.content.delegates.ContentLifecycleDelegateFactory", "members/bravimex.hub.content.delegates.ContentLifecycleDelegateFactory", true,
				ContentLifecycleDelegateFactory.class);
	}
	
	@Override
	@SuppressWarnings("synthetic-access")
	public ContentLifecycleDelegateFactory get()
	{
		return new ContentLifecycleDelegateFactory();
	}
}
