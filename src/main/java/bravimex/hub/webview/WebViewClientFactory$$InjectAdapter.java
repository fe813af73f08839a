package bravimex.hub.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding is a collection of callbacks for inject, injectMembers, and dependencies.
 */
public final class WebViewClientFactory$$InjectAdapter extends Binding<WebViewClientFactory> implements Provider<WebViewClientFactory> {

  public WebViewClientFactory$$InjectAdapter() {
    // True marks this binding as a singleton, matching the @Singleton annotation on the class.
    super("bravimex.hub.webview.WebViewClientFactory", "members/bravimex.hub.webview.WebViewClientFactory", true, WebViewClientFactory.class);
  }

  /**
   * No attach is needed, since the constructor takes no arguments and there are no injected
   * fields.
   */
  @Override public WebViewClientFactory get() {
    WebViewClientFactory result = new WebViewClientFactory();
    return result;
  }

}
