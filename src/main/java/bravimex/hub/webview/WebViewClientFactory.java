/*
 * Singleton that hands out a new InAppBrowserClient on each createInAppBrowserClient call.
 */
package bravimex.hub.webview;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebViewClientFactory
{
	@Inject
	public WebViewClientFactory() {}

	public InAppBrowserClient createInAppBrowserClient()
	{
		return new InAppBrowserClient();
	}
}
