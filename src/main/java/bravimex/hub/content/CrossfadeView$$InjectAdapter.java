package bravimex.hub.content;

import bravimex.hub.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding to inject the fields of an existing instance.
 */
public final class CrossfadeView$$InjectAdapter extends Binding<CrossfadeView>
								   implements MembersInjector<CrossfadeView> {
	private Binding<ThreadUtils> _threadUtils;

	/**
	 * Creates a binding for an existing instance.
	 */
	public CrossfadeView$$InjectAdapter() {
		// Members-only binding keyed "members/…", with no provide key and not a singleton.
		super(null, "members/bravimex.hub.content.CrossfadeView", false, CrossfadeView.class);
	}

	/**
	 * Links injections and dependencies prior to their use.
	 *
	 * @param linker to get the injections and dependencies from
	 */
	@SuppressWarnings("unchecked") // the returned bindings can be any type
	@Override public void attach(Linker linker) {
		// Resolved by the linker before injectMembers can use it.
		_threadUtils = (Binding<ThreadUtils>)linker.requestBinding(
			"bravimex.hub.utils.concurrent.ThreadUtils", CrossfadeView.class);
	}

	/**
	 * Returns the bindings required by this.
	 *
	 * @param getBindings to add the required get dependencies to
	 * @param injectMembersBindings to add the required members-injection dependencies to
	 */
	@Override public void getDependencies(Set<Binding<?>> getBindings,
													 Set<Binding<?>> injectMembersBindings) {
		// Listed as a members-injection dependency so the graph validates it.
		injectMembersBindings.add(_threadUtils);
	}

	/**
	 * Injects any members not specified in the constructor.
	 *
	 * @param o CrossfadeView to inject members to
	 */
	@Override public void injectMembers(CrossfadeView o) {
		// Assigns the field directly, so _threadUtils must stay non-private.
		o._threadUtils = _threadUtils.get();
	}
}
