/*
 * Bridges a WebView to seven injected API services by registering each one in the inherited
 * _services collection under the name it reports. It also supplies reading-specific names for the
 * ready and actions event types.
 */
package bravimex.hub.jsapi;

import android.webkit.WebView;

import javax.inject.Inject;

public class ReadingApiMediator extends JsApiMediator {

    @Inject ReadingApi _readingApi;
    @Inject TransactionApi _transactionApi;
    @Inject DialogApi _dialogApi;
    @Inject DeviceApi _deviceApi;
    @Inject ConfigurationApi _configurationApi;
    @Inject AnalyticsApi _analyticsApi;
    @Inject FolioDataApi _folioDataApi;

    public ReadingApiMediator(final WebView webView){
        super(webView);
        // Each key is the service's getName() result rather than a fixed string, so renaming a
        // service changes its key here.
        _services.put(_readingApi.getName(), _readingApi);
        _services.put(_transactionApi.getName(), _transactionApi);
        _services.put(_dialogApi.getName(), _dialogApi);
        _services.put(_deviceApi.getName(), _deviceApi);
        _services.put(_configurationApi.getName(), _configurationApi);
        _services.put(_analyticsApi.getName(), _analyticsApi);
        _services.put(_folioDataApi.getName(), _folioDataApi);
    }

    @Override
    protected String getJsApiReadyEventType(){
        return "ReadingAPIReady";
    }

    @Override
    protected String getJsApiActionsEventType(){
        return "ReadingAPIActions";
    }

}
