package bravimex.hub.content;

import bravimex.hub.content.delegates.ContentLifecycleDelegateFactory;
import bravimex.hub.utils.NetworkUtils;
import bravimex.hub.utils.concurrent.ThreadUtils;
import bravimex.hub.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding to inject the fields of an existing instance.
 */
public final class HtmlAssetView$$InjectAdapter extends Binding<HtmlAssetView>
								   implements MembersInjector<HtmlAssetView> {
	private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
	private Binding<NetworkUtils> _networkUtils;
	private Binding<ThreadUtils> _threadUtils;
	/**
	 * Binding for DpsAbstractWebView's own injected members.
	 */
	private Binding<DpsAbstractWebView> supertype;

	/**
	 * Creates a binding for an existing instance.
	 */
	public HtmlAssetView$$InjectAdapter() {
		// Members-only binding keyed "members/…", with no provide key and not a singleton.
		super(null, "members/bravimex.hub.content.HtmlAssetView", false, HtmlAssetView.class);
	}

	/**
	 * Links injections and dependencies prior to their use.
	 *
	 * @param linker to get the injections and dependencies from
	 */
	@SuppressWarnings("unchecked") // the returned bindings can be any type
	@Override public void attach(Linker linker) {
		_contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>)linker.requestBinding(
			"bravimex.hub.content.delegates.ContentLifecycleDelegateFactory", HtmlAssetView.class);
		_networkUtils = (Binding<NetworkUtils>)linker.requestBinding(
			"bravimex.hub.utils.NetworkUtils", HtmlAssetView.class);
		_threadUtils = (Binding<ThreadUtils>)linker.requestBinding(
			"bravimex.hub.utils.concurrent.ThreadUtils", HtmlAssetView.class);
		// Requested as a members binding, so superclass fields are injected through it.
		supertype = (Binding<DpsAbstractWebView>)linker.requestBinding(
			"members/bravimex.hub.webview.DpsAbstractWebView", HtmlAssetView.class,
			false, true);
	}

	/**
	 * Returns the bindings required by this.
	 *
	 * @param getBindings to add the required get dependencies to
	 * @param injectMembersBindings to add the required members-injection dependencies to
	 */
	@Override public void getDependencies(Set<Binding<?>> getBindings,
													 Set<Binding<?>> injectMembersBindings) {
		// All four bindings, including the superclass one, are declared so the graph validates
		// them before injection.
		injectMembersBindings.add(_contentLifecycleDelegateFactory);
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(supertype);
	}

	/**
	 * Injects any members not specified in the constructor.
	 *
	 * @param o HtmlAssetView to inject members to
	 */
	@Override public void injectMembers(HtmlAssetView o) {
		o._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
		o._networkUtils = _networkUtils.get();
		o._threadUtils = _threadUtils.get();
		// This class's fields are assigned first, and then the superclass members are injected.
		supertype.injectMembers(o);
	}
}
