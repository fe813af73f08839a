package bravimex.hub.entitlement;

import bravimex.hub.ViewerExceptionCode;
import bravimex.hub.auth.AuthenticationProvider;
import bravimex.hub.configuration.SettingsService;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.entitlement.exceptions.EntitlementException;
import bravimex.hub.entitlement.exceptions.EntitlementsRetrievalException;
import bravimex.hub.entitlement.exceptions.ReceiptRegistrationException;
import bravimex.hub.purchasing.Receipt;
import bravimex.hub.signal.Signal;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.DeviceUtils;
import bravimex.hub.utils.HttpUtils;
import bravimex.hub.utils.SharedPreferencesFactory;
import bravimex.hub.utils.UriUtils;
import bravimex.hub.utils.concurrent.BackgroundExecutor;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Client of the entitlement server, whose base is the "Endpoints/DirectEntitlement" setting. A
 * sign-in takes the user's credentials to the direct entitlement service for an auth token, then
 * trades the token for a ticket. Without a sign-in the device registers for a ticket of its own.
 * Entitlements and receipts go with the ticket. Ticket, token and user name are kept in the
 * "EntitlementPrefs" preferences.
 */
@Singleton
public class EntitlementService implements AuthenticationProvider {

    private static final String PREFS_NAME = "EntitlementPrefs";
    private static final String TICKET_KEY = "entitlementTicket";
    private static final String TOKEN_KEY = "authToken";
    private static final String USER_NAME_KEY = "userName";
    private static final String REREGISTER_DEVICE_KEY = "reregisterDevice";
    private static final String REAUTHENTICATE_KEY = "reauthenticate";

    private final HttpUtils _httpUtils;
    private final SettingsService _settingsService;
    private final DeviceUtils _deviceUtils;
    private final SharedPreferencesFactory _sharedPreferencesFactory;
    private final DirectEntitlementService _directEntitlementService;
    private final EntitlementXmlParser _xmlParser;
    private final BackgroundExecutor _executor;
    private final SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal;
    private final SignalFactory.SignalImpl<String> _tokenChangedSignal;

    @Inject
    public EntitlementService(SignalFactory signalFactory,
                              HttpUtils httpUtils,
                              SettingsService settingsService,
                              DeviceUtils deviceUtils,
                              SharedPreferencesFactory sharedPreferencesFactory,
                              DirectEntitlementService directEntitlementService,
                              EntitlementXmlParser xmlParser,
                              BackgroundExecutor executor) {
        _httpUtils = httpUtils;
        _settingsService = settingsService;
        _deviceUtils = deviceUtils;
        _sharedPreferencesFactory = sharedPreferencesFactory;
        _directEntitlementService = directEntitlementService;
        _xmlParser = xmlParser;
        _executor = executor;
        _authenticationChangedSignal = signalFactory.createSignal();
        _tokenChangedSignal = signalFactory.createSignal();
    }

    /**
     * Signs in with user name and password, or with an auth token (mediaAccessKey) when no user
     * name is given. Throws an EntitlementException: INVALID_CREDENTIALS when refused, a temporary
     * NETWORK_UNAVAILABLE when the server can't be reached.
     */
    @Override
    public boolean authenticate(String userName, String password, String mediaAccessKey) throws Exception {
        String token = mediaAccessKey;
        if (!Strings.isNullOrEmpty(userName) || Strings.isNullOrEmpty(token)) {
            DirectEntitlementResponse response;
            try {
                response = _directEntitlementService.getToken(userName, password);
            } catch (IOException e) {
                throw new EntitlementException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Sign-in service unreachable", e, true);
            }
            if (Strings.isNullOrEmpty(response.token) || !HttpUtils.isHttpSuccessful(response.httpResponseCode)) {
                DpsLog.w(DpsLogCategory.ENTITLEMENT, "Sign in refused: %d %s", response.httpResponseCode, response.errorCode);
                throw new EntitlementException(response.httpResponseCode == -1 ? ViewerExceptionCode.SERVICE_UNAVAILABLE
                        : ViewerExceptionCode.INVALID_CREDENTIALS, "Sign in refused");
            }
            token = response.token;
        }
        signIn(token, userName);
        return true;
    }

    private synchronized void signIn(String token, String userName) throws EntitlementException {
        EntitlementXmlParser.Result result = call("POST", "/signIn", deviceParameters("authToken", token), null);
        if (result.ticket == null) {
            throw new EntitlementException(code(result), "Sign in refused");
        }
        boolean wasAuthenticated = isAuthenticated();
        getPreferences().edit().putString(TICKET_KEY, result.ticket).putString(TOKEN_KEY, token)
                .putString(USER_NAME_KEY, userName).remove(REAUTHENTICATE_KEY).apply();
        if (!wasAuthenticated) {
            _authenticationChangedSignal.dispatch(true);
        }
        _tokenChangedSignal.dispatch(token);
    }

    /**
     * Drops the ticket, token and user name; the server is told when it can be reached.
     */
    @Override
    public void logout() {
        String ticket = getTicket();
        if (ticket != null) {
            try {
                call("POST", "/signOut", deviceParameters("ticket", ticket), null);
            } catch (EntitlementException e) {
                DpsLog.w(DpsLogCategory.ENTITLEMENT, e, "Sign out not sent to the server.");
            }
        }
        boolean wasAuthenticated = isAuthenticated();
        getPreferences().edit().remove(TICKET_KEY).remove(TOKEN_KEY).remove(USER_NAME_KEY).apply();
        if (wasAuthenticated) {
            _authenticationChangedSignal.dispatch(false);
            _tokenChangedSignal.dispatch(null);
        }
    }

    @Override
    public boolean isAuthenticated() {
        return getToken() != null;
    }

    @Override
    public Signal<Boolean> getAuthenticationChangedSignal() {
        return _authenticationChangedSignal;
    }

    public Signal<String> getTokenChangedChangedSignal() {
        return _tokenChangedSignal;
    }

    public String getToken() {
        return getPreferences().getString(TOKEN_KEY, null);
    }

    public String getUserName() {
        return getPreferences().getString(USER_NAME_KEY, null);
    }

    /**
     * The ticket the servers know this user or device by; null before a sign-in or registration.
     */
    public String getTicket() {
        return getPreferences().getString(TICKET_KEY, null);
    }

    public List<Entitlement> getEntitlements() throws EntitlementException {
        return getEntitlements(null);
    }

    /**
     * The entitlements of the signed-in user, or of this device, limited to the given product ids
     * when a list is given.
     */
    public List<Entitlement> getEntitlements(List<String> productIds) throws EntitlementException {
        List<NameValuePair> parameters = deviceParameters("ticket", ensureTicket());
        if (productIds != null) {
            parameters.add(new BasicNameValuePair("productIds", Joiner.on(",").skipNulls().join(productIds)));
        }
        EntitlementXmlParser.Result result = call("GET", "/entitlements", parameters, null);
        if (result.errorCode != null) {
            throw new EntitlementsRetrievalException(code(result), "Entitlements not retrieved");
        }
        return result.entitlements;
    }

    /**
     * Registers a store receipt for one folio. The server refuses a receipt with INVALID_PURCHASE,
     * PUBLICATION_CONFIGURATION or NOT_FOUND; other failures come as other codes.
     */
    public void registerReceipt(String folioId, Receipt receipt) throws Exception {
        List<NameValuePair> parameters = deviceParameters("ticket", ensureTicket());
        parameters.add(new BasicNameValuePair("folioId", folioId));
        registerReceipt("/receipts", parameters, receipt);
    }

    public void registerSubscriptionReceipt(Receipt receipt) throws Exception {
        registerReceipt("/subscriptionReceipts", deviceParameters("ticket", ensureTicket()), receipt);
    }

    private void registerReceipt(String path, List<NameValuePair> parameters, Receipt receipt) throws EntitlementException {
        parameters.add(new BasicNameValuePair("productId", receipt.productId));
        parameters.add(new BasicNameValuePair("marketplace", String.valueOf(receipt.marketplace)));
        EntitlementXmlParser.Result result = call("POST", path, parameters, receipt.toString());
        if (result.errorCode != null) {
            throw new ReceiptRegistrationException(code(result), "Receipt for " + receipt.productId + " not registered");
        }
    }

    /**
     * Registers the device again in the background, now or before the next server call.
     */
    public void queueReregisterDevice() {
        queue(REREGISTER_DEVICE_KEY);
    }

    /**
     * Trades the kept auth token for a new ticket in the background, now or before the next server
     * call.
     */
    public void queueAuthenticate() {
        queue(REAUTHENTICATE_KEY);
    }

    private void queue(String key) {
        getPreferences().edit().putBoolean(key, true).apply();
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runQueued();
                } catch (EntitlementException e) {
                    DpsLog.w(DpsLogCategory.ENTITLEMENT, e, "Queued entitlement work left for later.");
                }
            }
        });
    }

    /**
     * Runs the queued work; each piece stays queued until it has reached the server.
     */
    private synchronized void runQueued() throws EntitlementException {
        SharedPreferences prefs = getPreferences();
        if (prefs.getBoolean(REREGISTER_DEVICE_KEY, false)) {
            registerDevice();
            prefs.edit().remove(REREGISTER_DEVICE_KEY).apply();
        }
        if (prefs.getBoolean(REAUTHENTICATE_KEY, false)) {
            String token = getToken();
            if (token != null) {
                try {
                    signIn(token, getUserName());
                } catch (EntitlementException e) {
                    if (e.getErrorCode() != ViewerExceptionCode.INVALID_CREDENTIALS) {
                        throw e;
                    }
                    // The token is no longer accepted, so the user is signed out.
                    logout();
                }
            }
            prefs.edit().remove(REAUTHENTICATE_KEY).apply();
        }
    }

    private synchronized String ensureTicket() throws EntitlementException {
        runQueued();
        if (getTicket() == null) {
            registerDevice();
        }
        return getTicket();
    }

    /**
     * Registers this device; while no user is signed in, its ticket becomes the device ticket.
     */
    private void registerDevice() throws EntitlementException {
        EntitlementXmlParser.Result result = call("POST", "/registerDevice", deviceParameters(null, null), null);
        if (result.ticket == null) {
            throw new EntitlementException(code(result), "Device not registered");
        }
        if (!isAuthenticated()) {
            getPreferences().edit().putString(TICKET_KEY, result.ticket).apply();
        }
    }

    private List<NameValuePair> deviceParameters(String name, String value) {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        if (name != null) {
            parameters.add(new BasicNameValuePair(name, value));
        }
        parameters.add(new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
        parameters.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
        parameters.add(new BasicNameValuePair("uuid", _deviceUtils.getDeviceId()));
        return parameters;
    }

    /**
     * One request to the entitlement server. A refusal comes back as the result's error code; an
     * unreachable server (temporary) or an unreadable answer is thrown as an EntitlementException.
     */
    private EntitlementXmlParser.Result call(String method, String path, List<NameValuePair> parameters, String body)
            throws EntitlementException {
        HttpURLConnection connection = null;
        try {
            String url = UriUtils.combinePathParts(_settingsService.getString("Endpoints/DirectEntitlement"), path);
            connection = _httpUtils.createConnection(url, parameters, body, null, "text/plain", method, 0);
            if (connection == null) {
                throw new IOException("No connection for " + path);
            }
            connection.connect();
            int statusCode = connection.getResponseCode();
            EntitlementXmlParser.Result result = _xmlParser.parseResult(HttpUtils.isHttpError(statusCode)
                    ? connection.getErrorStream() : connection.getInputStream());
            if (!HttpUtils.isHttpSuccessful(statusCode) && result.errorCode == null) {
                result.errorCode = ViewerExceptionCode.BAD_RESPONSE.name();
            }
            return result;
        } catch (IOException e) {
            throw new EntitlementException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Entitlement server unreachable", e, true);
        } catch (EntitlementParserException e) {
            throw new EntitlementException(ViewerExceptionCode.PARSE_ERROR, "Entitlement answer unreadable", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static ViewerExceptionCode code(EntitlementXmlParser.Result result) {
        try {
            return ViewerExceptionCode.valueOf(result.errorCode);
        } catch (RuntimeException e) {
            return ViewerExceptionCode.BAD_RESPONSE;
        }
    }

    private SharedPreferences getPreferences() {
        return _sharedPreferencesFactory.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
