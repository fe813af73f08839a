/*
 * Provides InAppBrowserFragment objects and fills their three injected fields inside the Dagger
 * graph. attach must run first, because it resolves one binding per dependency. getDependencies
 * then reports those bindings as members-injection dependencies. get builds a fragment with the
 * no-argument constructor and passes it to injectMembers, which copies each binding's value into
 * the fragment's package-visible fields.
 */
package bravimex.hub.webview;

import bravimex.hub.utils.ExternalIntentHandler;
import bravimex.hub.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding is a collection of callbacks for inject, injectMembers, and dependencies.
 */
public final class InAppBrowserFragment$$InjectAdapter extends Binding<InAppBrowserFragment> implements MembersInjector<InAppBrowserFragment>, Provider<InAppBrowserFragment> {
  private Binding<WebViewUtils> _webViewUtils;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<WebViewClientFactory> _webViewClientFactory;

  public InAppBrowserFragment$$InjectAdapter() {
    // The first key lets the fragment be requested by type and the "members/" key serves field
    // injection alone. false marks the binding as not a singleton, so each get returns a new
    // fragment.
    super("bravimex.hub.webview.InAppBrowserFragment", "members/bravimex.hub.webview.InAppBrowserFragment", false, InAppBrowserFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // These fields stay null until attach runs, so injectMembers would throw before then; passing
    // the fragment class records who asked for each key.
    _webViewUtils = (Binding<WebViewUtils>)linker.requestBinding("bravimex.hub.web.WebViewUtils", InAppBrowserFragment.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding("bravimex.hub.utils.ExternalIntentHandler", InAppBrowserFragment.class);
    _webViewClientFactory = (Binding<WebViewClientFactory>)linker.requestBinding("bravimex.hub.webview.WebViewClientFactory", InAppBrowserFragment.class);
  }

  /**
   * Used internally gather the direct dependencies of the provided instance.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_webViewUtils);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_webViewClientFactory);
  }

  @Override public InAppBrowserFragment get() {
    InAppBrowserFragment result = new InAppBrowserFragment();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(InAppBrowserFragment object) {
    object._webViewUtils = _webViewUtils.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._webViewClientFactory = _webViewClientFactory.get();
  }

}
