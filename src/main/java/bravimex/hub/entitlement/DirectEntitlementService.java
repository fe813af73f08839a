/*
 * Signs a user in against the direct entitlement endpoint and returns the reply. getToken reads
 * the protocol version and host from SettingsService and adds device identifiers from DeviceUtils
 * as request parameters. It opens the request through HttpUtils and hands a successful body to
 * DirectEntitlementParser. Missing credentials, an empty host, a null connection or an error
 * status are only logged and still return a response object, while I/O and parser exceptions reach
 * the caller.
 */
package bravimex.hub.entitlement;

import bravimex.hub.configuration.SettingsService;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.DeviceUtils;
import bravimex.hub.utils.HttpUtils;
import bravimex.hub.utils.UriUtils;

import com.google.common.base.Strings;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

@Singleton
public class DirectEntitlementService {

    private HttpUtils _httpUtils;
    private SettingsService _settingsService;
    private DeviceUtils _deviceUtils;
    private DirectEntitlementParser _xmlParser;

    @Inject
    public DirectEntitlementService(SignalFactory signalService,
                                    HttpUtils httpUtils,
                                    SettingsService settingsService,
                                    DeviceUtils deviceUtils,
                                    DirectEntitlementParser xmlParser) {
        _httpUtils = httpUtils;
        _settingsService = settingsService;
        _deviceUtils = deviceUtils;
        _xmlParser = xmlParser;
    }

    /**
     * Get a user token from the direct entitlement server using username and password.
     *
     * @return - DirectEntitlementResponse containing an http response code, user token and error code if
     * there was a problem
     * @throws Exception
     */
    public DirectEntitlementResponse getToken(String username, String password) throws Exception {
        DirectEntitlementResponse directEntitlementData = new DirectEntitlementResponse();

        // Null or empty credentials skip the request entirely, and the caller gets
        // httpResponseCode -1 with a null token.
        if (!Strings.isNullOrEmpty(username) && !Strings.isNullOrEmpty(password)) {
            List<NameValuePair> headerParameters = new ArrayList<NameValuePair>();

            final int DIRECT_AUTH_XML_VERSION = _settingsService.getInteger(
                    "Endpoints/DirectEntitlementVersion");
            final int DIRECT_AUTH_V1 = 1;
            final int DIRECT_AUTH_V2 = 2;

            String requestMethod = "GET";
            String requestBody = null;

            // Version 1 sends the credentials as GET parameters, and version 2 POSTs them as an
            // escaped XML body. Any other value, such as 3, sends a GET carrying only appId,
            // appVersion and uuid.
            if (DIRECT_AUTH_XML_VERSION == DIRECT_AUTH_V1) {
                headerParameters.add(new BasicNameValuePair("emailAddress", username));
                headerParameters.add(new BasicNameValuePair("password", password));
            } else if (DIRECT_AUTH_XML_VERSION == DIRECT_AUTH_V2) {
                requestMethod = "POST";
                requestBody = _xmlParser.createCredentialsPayload(username, password);
            }

            // These device parameters are added for every version, after any credentials.
            headerParameters.add(new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
            headerParameters.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
            headerParameters.add(new BasicNameValuePair("uuid", _deviceUtils.getDeviceId()));

            HttpURLConnection connection = null;
            try {
                /*
                 * Create connection
                 */
                String host = _settingsService.getString("Endpoints/DirectEntitlement");
                // A null or empty endpoint setting means no connection is created, so the finally
                // block has nothing to disconnect.
                if (!Strings.isNullOrEmpty(host)) {
                    List<Header> headers = new ArrayList<Header>();
                    headers.add(new BasicHeader("Accept", "application/xml"));

                    String uri = UriUtils.combinePathParts(host, "/SignInWithCredentials");
                    String contentType = "application/xml";
                    final long SOCKET_TIME_OUT_MILLISECONDS = 0L;
                    connection = _httpUtils.createConnection(uri, headerParameters, requestBody, headers, contentType, requestMethod, SOCKET_TIME_OUT_MILLISECONDS);

                    // When createConnection returns null, only a log entry is written and the
                    // default response is returned.
                    if (connection != null) {
                        connection.connect();

                        int statusCode = connection.getResponseCode();


                        // On success, every field comes from the XML body, so httpResponseCode
                        // holds the body's result attribute and not this HTTP status.
                        if (HttpUtils.isHttpSuccessful(statusCode)) {
                            InputStream successResponse = connection.getInputStream();

                            directEntitlementData = _xmlParser.parseSignInResponse(successResponse);
                        } else {
                            // On failure, only the status is recorded, for example 503, and the
                            // token stays null.
                            directEntitlementData.httpResponseCode = statusCode;

                            DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unsuccessful response code [%d] received from direct entitlement server.", statusCode);
                        }
                    } else {
                        DpsLog.e(DpsLogCategory.ENTITLEMENT, "no connection available for host: %s", host);
                    }
                } else {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, "direct entitlement endpoint setting is null or empty, so no direct entitlement was attempted.");
                }
            } finally {
                // Disconnecting in finally releases the connection even when parseSignInResponse
                // throws. The parser closes the input stream itself.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // The guard keeps the value returned to callers non-null, whatever the parser returns.
            if (directEntitlementData == null) {
                directEntitlementData = new DirectEntitlementResponse();
            }
        } else {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");
        }

        return directEntitlementData;
    }
}
