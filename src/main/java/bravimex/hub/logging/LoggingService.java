package bravimex.hub.logging;

import bravimex.hub.configuration.SettingsService;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.utils.DeviceUtils;
import bravimex.hub.utils.HttpUtils;
import bravimex.hub.utils.UriUtils;
import bravimex.hub.utils.concurrent.BackgroundExecutor;

import android.os.Build;

import com.google.common.base.Strings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Service which logs client events to the logging endpoint.
 */
@Singleton
public class LoggingService {
    /**
     * These are filled by field injection after the empty constructor runs.
     */
    @Inject SettingsService _settingsService;
    @Inject DeviceUtils _deviceUtils;
    @Inject HttpUtils _httpUtils;
    @Inject BackgroundExecutor _backgroundExecutor;

    @Inject
    public LoggingService() {
    }

    /**
     * Each call returns a new builder bound to this service.
     */
    public LoggingServiceParameterBuilder createLogBuilder()
    {
    	return new LoggingServiceParameterBuilder(this);
    }

    /**
     * Client events enumeration
     */
    public enum ClientEvent {
        /**
         * toString returns the wire value sent as the code parameter. Renaming a constant leaves
         * what is sent unchanged, but editing the string changes it.
         */
        VIEWER_ISSUELIST_ERROR("ViewerIssueListError"),
        VIEWER_CATALOG_ERROR("ViewerCatalogError"),
        VIEWER_MANIFEST_ERROR("ViewerManifestError"),
        VIEWER_ARTICLE_ERROR("ViewerArticleError"),
        VIEWER_ENTITLEMENT_REJECTION("ViewerEntitlementRejection"),
        VIEWER_LIBRARYUPDATE_FAILED("ViewerLibraryUpdateFailed"),
        VIEWER_FOLIOPURCHASE_ERROR("ViewerFolioPurchaseError"),
        VIEWER_RECEIPT_ERROR("ViewerReceiptError"),
        ISSUE_DOWNLOAD_STARTED("IssueDownloadStarted");

        private String _event;

        ClientEvent(String event) {
            _event = event;
        }

        @Override
        public String toString() {
            return _event;
        }
    }

    /**
     * Client error types enumeration
     */
    public enum ClientEventErrorType {
        /**
         * toString gives the value written as errorType=... inside the description parameter.
         */
        XML_PARSE("xmlParse"),
        JSON_PARSE("jsonParse"),
        INCOMPLETE_DOWNLOAD("incompleteDownload"),
        ENTITLEMENT("entitlement"),
        FAILURE_RESPONSE("failureResponse"),
        MISSING_DATA("missingData"),
        EXTRACTION("extraction"),
        VALIDATE("validate"),
        UNAVAILABLE("unavailable"),
        UNCATELOGED("uncateloged"),
        REGISTER_DEVICE("registerDevice");

        private String _type;

        ClientEventErrorType(String type) {
            _type = type;
        }

        @Override
        public String toString() {
            return _type;
        }
    }

    /**
     * Client event underlying reasons which can trigger error
     * This is to be used with ClientEvent events
     */
    public enum ClientEventUnderlyingReason {
        /**
         * toString gives the value written under the underlayingReason key inside the data
         * parameter.
         */
        CANNOT_PARSE_RESPONSE("CannotParseResponse"),
        REQUEST_FAILED("RequestFailed"),
        MD5_MISMATCH("MD5Mismatch"),
        ARTICLE_SIZE_MISMATCH("ArticleSizeMismatch"),
        CANNOT_OPEN_ARCHIVE("CannotOpenArchive"),
        ARCHIVE_UNPACKING_FAILED("ArchiveUnpackingFailed"),
        FILE_SYSTEM_ERROR("AccessFilesystemFailed"),
        ARTICLE_DOWNLOAD_FAILED("ArticleDownloadFailed"),
        CANNOT_ADD_RECEIPT("CannotAddReceipt"),
        PURCHASE_FAILED("PurchaseFailed"),
        CANNOT_OPEN_PURCHASE_DIALOG("CannotOpenPurchaseDialog"),
        MISSING_PURCHASE_INFO("MissingPurchaseInfo"),
        WRONG_USER_SIGNED_IN("WrongUserSignedIn"),
        USER_NOT_SIGNED_IN("UserNotSignedIn"),
        PUBLISHER_QUOTA_EXCEEDED("PublisherQuotaExceeded"),
        CANNOT_CONTACT_STORE("CannotContactStore"),
        CANNOT_LOAD_ARTICLE("CannotLoadArticle"),
        CANNOT_FIND_RECEIPT("CannotFindReceipt"),
        BILLING_SERVICE_FAILURE("BillingServiceFailure"),
        INVALID_BROKER("InvalidBroker"),
        ENTITLEMENT_SERVICE_UNAVAILABLE("EntitlementServiceUnavailable"),
        PUBLICATION_CONFIGURATION("PublicationConfiguration"),
        UNKNOWN("unknown"),
		INVALID_PURCHASE("InvalidPurchase");

        private String _reason;

        ClientEventUnderlyingReason(String reason) {
            _reason = reason;
        }

        @Override
        public String toString() {
            return _reason;
        }
    }

    /**
     * Extra properties attached to a client event.
     */
    public static class ClientEventPayload {
        public String httpStatusCode;
        public String httpStatusString;
        public String message;
        public String requestUrl;
        public String entitlementTicket;

        /**
         * All five keys are always present, and getKeyValuePairsString drops the ones with null
         * values.
         */
        public Map<String, String> getPropertiesMap() {
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("httpStatusCode", httpStatusCode);
            properties.put("httpStatusString", httpStatusString);
            properties.put("message", message);
            properties.put("requestUrl", requestUrl);
            properties.put("entitlementTicket", entitlementTicket);

            return properties;
        }
    }

    /**
     * Joins the entries with non-null values into a space-separated string of key=value pairs.
     */
    protected String getKeyValuePairsString(Map<String, String> pairs) {
        // HashMap iteration order is unspecified, so the pair order in the result is not fixed.
        // For example, {externalErrorCode="42", errorType=null} yields "externalErrorCode=42". An
        // empty map or one with only null values yields "".
        String rv = "";
        for (Map.Entry<String, String> pair : pairs.entrySet()) {
            if (pair.getValue() != null) {
                rv += String.format("%s=%s", pair.getKey(), pair.getValue()) + " ";
            }
        }

        if (!Strings.isNullOrEmpty(rv)) {
            //Remove last " " from string.
            rv = rv.substring(0, rv.length()-1);
        }
        return rv;
    }
    
    /**
     * Sends a client event in the background.
     *
     * @param issueId (optional)
     * @param event (optional)
     * @param externalErrorCode external error code (optional)
     * @param errorType error type (optional)
     * @param data (optional) extra data to be sent with the request
     */
    public void logClientEvent(String issueId, ClientEvent event, String externalErrorCode, ClientEventErrorType errorType, String data) {
        // A null event or error type becomes null here and is later omitted.
        String eventStr = event != null ? event.toString() : null;
        String errorTypeStr = errorType != null ? errorType.toString() : null;

        Map<String, String> errorMap = new HashMap<String, String>();
        errorMap.put("externalErrorCode", externalErrorCode);
        errorMap.put("errorType", errorTypeStr);

        // This string becomes the description parameter.
        String errorString = getKeyValuePairsString(errorMap);
        
        sendClientEventInBackground(issueId, eventStr, errorString, data);
    }

    /**
     * Sends a client event in the background.
     *
     * @param issueId (optional)
     * @param event (optional)
     * @param externalErrorCode external error code (optional)
     * @param errorType error type (optional)
     * @param integratorId (optional) integrator ID
     * @param articleId (optional) article ID
     * @param responseSizeExpected (optional)
     * @param responseSizeActual (optional)
     * @param underlyingReason (optional) underlying reason for an error
     * @param payload (optional) extra data to be sent with the request
     */
    public void logClientEvent(String issueId, ClientEvent event, String externalErrorCode,
            ClientEventErrorType errorType, String integratorId, String articleId, String responseSizeExpected,
            String responseSizeActual, ClientEventUnderlyingReason underlyingReason, ClientEventPayload payload) {

        Map<String, String> errorMap = new HashMap<String, String>();
        errorMap.put("articleId", articleId);
        errorMap.put("integratorId", integratorId);
        errorMap.put("responseSizeActual", responseSizeActual);
        errorMap.put("responseSizeExpected", responseSizeExpected);
        // The key is sent exactly as written here.
        errorMap.put("underlayingReason", underlyingReason == null ? null : underlyingReason.toString());

        String errorString = getKeyValuePairsString(errorMap);

        String data;
        if (payload != null) {
            // For example, "articleId=a1" combined with a payload message "m" gives "articleId=a1
            // message=m".
            data = errorString + " " + getKeyValuePairsString(payload.getPropertiesMap());
        } else {
            data = errorString;
        }

        // The combined string is passed on as the data parameter of the shorter overload.
        logClientEvent(issueId, event, externalErrorCode, errorType, data);
    }

    /**
     * Calls sendClientEvent with parameters in background.
     */
    public void sendClientEventInBackground(final String issueId, final String code, final String description, final String data) {
        Runnable eventOperation = new Runnable() {
            @Override
            public void run() {
                sendClientEvent(issueId, code, description, data);
            }
        };

        // Network work never runs on the caller's thread. Failures are only logged, never
        // returned.
        _backgroundExecutor.execute(eventOperation);
    }

    /**
     * Sends a client event to the logging service.
     * @param issueId optional parameter.
     * @param code event type, optional parameter.
     * @param description error description, optional parameter.
     * @param data additional information strings, optional parameter.
     */
    public void sendClientEvent(String issueId, String code, String description, String data) {
        String serviceUrl = getServiceUrl();
        // When no endpoint is configured, the event is dropped silently.
        if (Strings.isNullOrEmpty(serviceUrl)) {
            return;
        }

        HttpURLConnection connection = null;
        // A fresh list is built on each call, so appending optional parameters does not affect
        // other calls.
        List<NameValuePair> queryParams = getDefaultQueryParams();

        //Append the optional params, if any.
        if (!Strings.isNullOrEmpty(issueId)) {
            queryParams.add(new BasicNameValuePair("issueId", issueId));
        }

        if (!Strings.isNullOrEmpty(code)) {
            queryParams.add(new BasicNameValuePair("code", code));
        }

        if (!Strings.isNullOrEmpty(description)) {
            queryParams.add(new BasicNameValuePair("description", description));
        }

        if (!Strings.isNullOrEmpty(data)) {
            queryParams.add(new BasicNameValuePair("data", data));
        }

        try {
            String requestUrl = UriUtils.combinePathParts(serviceUrl, "/logClientEvent");
            connection = _httpUtils.createConnection(requestUrl, queryParams);

            if (connection != null) {
                // The read timeout is 5000 ms. No connect timeout is set here.
                connection.setReadTimeout(5 * 1000);

                connection.connect();
                // The query string carries account and entitlement data, so only the path is logged.
                if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
                    DpsLog.d(DpsLogCategory.LOGGING, "logClientEvent succeeded: URL=%s", connection.getURL().getPath());
                }
                else {
                    DpsLog.e(DpsLogCategory.LOGGING, "logClientEvent failed with response code: %d for URL=%s", connection.getResponseCode(), connection.getURL().getPath());
                }
            }
        }
        catch (IOException ex) {
            // Only IOException is caught here, and the event is not retried.
            DpsLog.e(DpsLogCategory.LOGGING, ex, "Error while logClientEvent");
        }
        finally {
            // This runs on every path, including failures after connect.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    protected String getClientVersion() {
        return _deviceUtils.getClientVersion();
    }

    /**
     * Returns parameters appended to every call to the LoggingService.
     */
    protected List<NameValuePair> getDefaultQueryParams() {
        // Returns a new mutable list, and sendClientEvent appends the optional parameters to it.
        List<NameValuePair> rv = new ArrayList<NameValuePair>();

        rv.add(new BasicNameValuePair("clientId", _deviceUtils.getDeviceName()));
        rv.add(new BasicNameValuePair("sessionId", _deviceUtils.getDeviceId()));
        rv.add(new BasicNameValuePair("clientVersion", getClientVersion()));
        rv.add(new BasicNameValuePair("clientOs", Build.VERSION.RELEASE));
        rv.add(new BasicNameValuePair("accountId", _settingsService.getString("AccountId")));
        return rv;
    }

    /**
     * Retrieves LoggingService endpoint URL from the settings.
     * @return URL string.
     */
    protected String getServiceUrl() {
        // A configured endpoint gets a loggingservice path segment unless it already ends with
        // one. The FulfillmentOrigin fallback is used unchanged. If both are missing, the result
        // is null or empty, and sendClientEvent returns early.
        String serviceUrl = _settingsService.getString("Endpoints/LoggingService");
        if (Strings.isNullOrEmpty(serviceUrl)) {
            serviceUrl = _settingsService.getString("Endpoints/FulfillmentOrigin");
        } else {
            if (!serviceUrl.endsWith("loggingservice")) {
                serviceUrl = UriUtils.combinePathParts(serviceUrl, "loggingservice");
            }
        }
        return serviceUrl;
    }
}
