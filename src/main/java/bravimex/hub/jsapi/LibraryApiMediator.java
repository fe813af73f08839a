/*
 * Binds the library's JavaScript bridge to eight services. It registers each injected service in
 * _services under its own name, and it names the event types that signal API readiness and
 * incoming actions.
 */
package bravimex.hub.jsapi;

import android.webkit.WebView;

import javax.inject.Inject;

public class LibraryApiMediator extends JsApiMediator {
	@Inject
	AnalyticsApi _analyticsApi;
	@Inject
	AuthenticationApi _authenticationApi;
	@Inject
	ConfigurationApi _configurationApi;
	@Inject
	DeviceApi _deviceApi;
	@Inject
	DialogApi _dialogApi;
	@Inject
	LibraryApi _libraryApi;
	@Inject
	SettingsApi _settingsApi;
	@Inject
	TransactionApi _transactionApi;

	public LibraryApiMediator(WebView webView) {
		super(webView);

		// The fields are already set here because the base constructor injects this object. The
		// LinkedHashMap keeps insertion order, so services are activated in this order, and a
		// repeated name would replace the earlier entry.
		_services.put(_authenticationApi.getName(), _authenticationApi);
		_services.put(_libraryApi.getName(), _libraryApi);
		_services.put(_transactionApi.getName(), _transactionApi);
		_services.put(_dialogApi.getName(), _dialogApi);
		_services.put(_deviceApi.getName(), _deviceApi);
		_services.put(_configurationApi.getName(), _configurationApi);
		_services.put(_analyticsApi.getName(), _analyticsApi);
		_services.put(_settingsApi.getName(), _settingsApi);
	}

	@Override
	protected String getJsApiReadyEventType() {
		return "LibraryAPIReady";
	}
	
	@Override
	protected String getJsApiActionsEventType() {		
		return "LibraryAPIActions";
	}
}
