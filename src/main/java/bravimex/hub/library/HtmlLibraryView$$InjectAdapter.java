/*
 * Fills the two injected fields of HtmlLibraryView through Dagger's member injection. The linker
 * calls attach to resolve each binding by key, getDependencies reports both for graph checks, and
 * injectMembers copies their values into the view's package-private fields, so attach must run
 * before injectMembers.
 */
package bravimex.hub.library;

import bravimex.hub.utils.ExternalIntentHandler;
import bravimex.hub.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class HtmlLibraryView$$InjectAdapter extends Binding<HtmlLibraryView> implements MembersInjector<HtmlLibraryView> {
  private Binding<WebViewUtils> _webViewUtils;
  private Binding<ExternalIntentHandler> _externalIntentHandler;

  public HtmlLibraryView$$InjectAdapter() {
    // A null provide key and a false singleton flag register this adapter only as a members
    // injector, not as a provider of the view.
    super(null, "members/bravimex.hub.library.HtmlLibraryView", false, HtmlLibraryView.class);
  }

  @Override
  public void attach(Linker linker) {
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("bravimex.hub.web.WebViewUtils", HtmlLibraryView.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("bravimex.hub.utils.ExternalIntentHandler", HtmlLibraryView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> injectableAnnotatedBindings) {
    injectableAnnotatedBindings.add(_webViewUtils);
    injectableAnnotatedBindings.add(_externalIntentHandler);
  }

  @Override
  public void injectMembers(HtmlLibraryView object) {
    object._webViewUtils = _webViewUtils.get();
    object._externalIntentHandler = _externalIntentHandler.get();
  }

}
