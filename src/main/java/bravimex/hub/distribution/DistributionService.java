/*
 * Talks to the fulfillment server over HTTP and turns its XML answers into folio descriptors,
 * nonces, tickets and flags. Each public method builds a path and query or body parameters and
 * hands them to call. call opens the connection, reads the status and Last-Modified header, and
 * lets Parser fill one Reply. The public methods then turn that Reply into a response object, a
 * boolean, null or a typed exception. The content viewer sign-in ticket lives in shared
 * preferences, not in a field, so every request rereads it through ticketParameters.
 */
package bravimex.hub.distribution;

import bravimex.hub.ViewerExceptionCode;
import bravimex.hub.auth.AuthenticationProvider;
import bravimex.hub.configuration.SettingsService;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.entitlement.EntitlementService;
import bravimex.hub.foliomodel.SupportedOrientations;
import bravimex.hub.foliomodel.TargetDimension;
import bravimex.hub.library.operation.exceptions.DistributionException;
import bravimex.hub.library.operation.exceptions.ManifestRetrievalFailedException;
import bravimex.hub.library.operation.exceptions.MetadataRetrievalFailedException;
import bravimex.hub.model.DistributionState;
import bravimex.hub.model.Folio;
import bravimex.hub.model.FolioPart;
import bravimex.hub.model.Orientation;
import bravimex.hub.model.vo.ArticleDescriptor;
import bravimex.hub.model.vo.DownloadPriority;
import bravimex.hub.model.vo.FolioDescriptor;
import bravimex.hub.model.vo.SectionDescriptor;
import bravimex.hub.signal.Signal;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.BaseXmlParser;
import bravimex.hub.utils.HttpUtils;
import bravimex.hub.utils.SharedPreferencesFactory;
import bravimex.hub.utils.UriUtils;
import bravimex.hub.utils.Version;

import android.content.Context;
import android.net.Uri;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;

/**
 * Client of the distribution and fulfillment server, whose base is the "Endpoints/FulfillmentOrigin"
 * setting: folio list, folio details, download checks, manifests, parts and previews. Answers are
 * XML whose element and attribute names are the descriptor field names; a refusal is a result
 * element with an errorCode attribute. Requests carry the ticket of this service's own sign-in
 * (content viewer), else the entitlement service's ticket.
 */
@Singleton
public class DistributionService implements AuthenticationProvider {

    /**
     * One folio-list answer. descriptors is null unless the server sent a list (never on 304).
     */
    public static class GetFoliosResponse {
        /**
         * Stays -1 when call throws, whether from the network or from parsing, because the status
         * is only copied from a Reply that call returned.
         */
        public int responseCode = -1;
        public String lastModified = null;
        public List<FolioDescriptor> descriptors = null;
        /**
         * True only when the server's errorCode text equals the INVALID_TICKET constant name; it
         * is set whatever the HTTP status.
         */
        public boolean ticketIsExpired = false;

        @Override
        public String toString() {
            // Descriptors are shown as a count, so a long list does not flood the log.
            return MoreObjects.toStringHelper(this)
                .add("responseCode", responseCode)
                .add("lastModified", lastModified)
                .add("descriptors", descriptors == null ? null : descriptors.size())
                .add("ticketIsExpired", ticketIsExpired)
                .toString();
        }
    }

    /**
     * Preferences file holding this service's own sign-in ticket, apart from the entitlement
     * service's preferences.
     */
    private static final String PREFS_NAME = "DistributionPrefs";
    private static final String TICKET_KEY = "distributionTicket";

    private final HttpUtils _httpUtils;
    private final SettingsService _settingsService;
    private final EntitlementService _entitlementService;
    private final SharedPreferencesFactory _sharedPreferencesFactory;
    /**
     * Carries true after a sign-in stores a ticket and false after logout removes one.
     */
    private final SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal;

    @Inject
    public DistributionService(SignalFactory signalFactory,
                               HttpUtils httpUtils,
                               SettingsService settingsService,
                               EntitlementService entitlementService,
                               SharedPreferencesFactory sharedPreferencesFactory) {
        _httpUtils = httpUtils;
        _settingsService = settingsService;
        _entitlementService = entitlementService;
        _sharedPreferencesFactory = sharedPreferencesFactory;
        // Created here, so this service dispatches its own signal and not the entitlement
        // service's.
        _authenticationChangedSignal = signalFactory.createSignal();
    }

    /* ********** Folio list ********** */

    /**
     * The folios for these renditions ("WxN,..."); a 304 answer when nothing changed since
     * lastModified (the Last-Modified value of an earlier answer).
     */
    public GetFoliosResponse getFolios(String lastModified, String renditions) {
        // The ticket, when there is one, comes first and renditions after it in the query string.
        List<NameValuePair> parameters = ticketParameters();
        parameters.add(new BasicNameValuePair("renditions", renditions));
        return requestFolios(parameters, lastModified);
    }

    /**
     * The folios sold under one product id.
     */
    public GetFoliosResponse getFolio(String productId) {
        List<NameValuePair> parameters = ticketParameters();
        parameters.add(new BasicNameValuePair("productId", productId));
        // Passing null lastModified means call adds no If-Modified-Since header, so the server is
        // asked for a full answer.
        return requestFolios(parameters, null);
    }

    /**
     * Shared by both folio-list queries: one GET of /folios, with the outcome copied into a fresh
     * GetFoliosResponse that is returned even when the request failed.
     */
    private GetFoliosResponse requestFolios(List<NameValuePair> parameters, String lastModified) {
        GetFoliosResponse response = new GetFoliosResponse();
        try {
            Reply reply = call("GET", "/folios", parameters, null, lastModified);
            response.responseCode = reply.status;
            response.ticketIsExpired = ViewerExceptionCode.INVALID_TICKET.name().equals(reply.errorCode);
            if (HttpUtils.isHttpSuccessful(reply.status)) {
                // Last-Modified and the list are copied only on a successful status; an error
                // answer keeps them null but still reports its code.
                response.lastModified = reply.lastModified;
                response.descriptors = reply.folios;
            }
        } catch (IOException e) {
            // Network failures are logged and swallowed; the caller sees responseCode -1.
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Folio list not retrieved.");
        } catch (DistributionParserException e) {
            // Logged by the exception; a success code without descriptors reports it.
        }
        return response;
    }

    /* ********** Downloads ********** */

    /**
     * Whether the publisher account may serve one more download; false when it can't be asked.
     */
    public boolean verifyDownloadAllowed() {
        try {
            Reply reply = call("GET", "/downloadAllowed", null, null, null);
            // Sent without any ticket. Both a successful status and an allowed attribute of
            // exactly "true" are needed; "TRUE", a missing attribute or a 500 all give false.
            return HttpUtils.isHttpSuccessful(reply.status) && "true".equals(reply.allowed);
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Download verification failed.");
            return false;
        }
    }

    /**
     * Asks the server whether this user or device may download the folio; null when not.
     */
    public EntitlementVerificationResponse verifyEntitlement(Folio folio) {
        try {
            // POST with the ticket as a query parameter and no body.
            Reply reply = call("POST", folioPath(folio, "verifyEntitlement"), ticketParameters(), null, null);
            // Needs a success status, a verification element with a nonce and at least one folio
            // element; only the first folio is used.
            if (HttpUtils.isHttpSuccessful(reply.status) && reply.nonce != null && !reply.folios.isEmpty()) {
                EntitlementVerificationResponse response = new EntitlementVerificationResponse();
                response.folioDescriptor = reply.folios.get(0);
                response.downloadCompleteNonce = reply.nonce;
                return response;
            }
            // errorCode may be null here, for example when the answer was 2xx but had no nonce.
            DpsLog.w(DpsLogCategory.DISTRIBUTION, "Entitlement for %s refused: %s", folio.getId(), reply.errorCode);
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Entitlement verification failed.");
        }
        return null;
    }

    /**
     * The folio's sections and parts, with their versions, sizes and md5 sums.
     */
    public FolioDescriptor retrieveManifest(Folio folio) throws ManifestRetrievalFailedException {
        // Failures map as follows: unreachable server gives NETWORK_UNAVAILABLE, unreadable XML
        // gives PARSE_ERROR, and a non-success status or a missing folio element gives
        // INTERNAL_SERVER_ERROR.
        try {
            return retrieveFolio(folio, "manifest");
        } catch (IOException e) {
            throw new ManifestRetrievalFailedException(ViewerExceptionCode.NETWORK_UNAVAILABLE);
        } catch (DistributionParserException e) {
            throw new ManifestRetrievalFailedException(ViewerExceptionCode.PARSE_ERROR);
        } catch (DistributionException e) {
            throw new ManifestRetrievalFailedException(ViewerExceptionCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * The folio's own fields as the server holds them now.
     */
    public FolioDescriptor retrieveMetadata(Folio folio) throws MetadataRetrievalFailedException {
        // Same mapping as retrieveManifest, only with the metadata exception type.
        try {
            return retrieveFolio(folio, "metadata");
        } catch (IOException e) {
            throw new MetadataRetrievalFailedException(ViewerExceptionCode.NETWORK_UNAVAILABLE);
        } catch (DistributionParserException e) {
            throw new MetadataRetrievalFailedException(ViewerExceptionCode.PARSE_ERROR);
        } catch (DistributionException e) {
            throw new MetadataRetrievalFailedException(ViewerExceptionCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * `what` is the last path segment, "manifest" or "metadata", so both calls share this GET of
     * /folios/{id}/{what}.
     */
    private FolioDescriptor retrieveFolio(Folio folio, String what)
            throws IOException, DistributionParserException, DistributionException {
        Reply reply = call("GET", folioPath(folio, what), null, null, null);
        // A 2xx answer with no folio element fails just like an error status.
        if (!HttpUtils.isHttpSuccessful(reply.status) || reply.folios.isEmpty()) {
            // The HTTP status travels in the exception; the callers above still replace it with a
            // fixed viewer code.
            throw new DistributionException(ViewerExceptionCode.INTERNAL_SERVER_ERROR, "No " + what + " for " + folio.getId(),
                null, null, reply.status);
        }
        return reply.folios.get(0);
    }

    /**
     * Tells the server the download finished, with the nonce of the entitlement verification.
     */
    public boolean sendDownloadComplete(Folio folio, String nonce) {
        List<NameValuePair> parameters = ticketParameters();
        parameters.add(new BasicNameValuePair("nonce", nonce));
        try {
            // Success is judged by the status alone; the answer body is parsed but not read.
            return HttpUtils.isHttpSuccessful(call("POST", folioPath(folio, "downloadComplete"), parameters, null, null).status);
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Download complete not sent.");
            return false;
        }
    }

    /**
     * Where a part's zip is fetched (Range-resumable). A paid folio's parts need an entitled ticket.
     */
    public String getPartDownloadURL(FolioPart<?> part) {
        List<NameValuePair> parameters = ticketParameters();
        // The version is inserted at index 0 so it leads the query. For server version 3 and a
        // ticket, the query reads v=3 first and ticket second.
        parameters.add(0, new BasicNameValuePair("v", Integer.toString(part.getCurrentServerVersion())));
        // Uri.encode escapes slashes in the part id, so the id stays one path segment before
        // ".zip".
        return url(folioPath(part.getFolio(), "parts/" + Uri.encode(part.getId()) + ".zip")) + "?"
            + _httpUtils.encodeUrlParameters(parameters);
    }

    public String getLibraryPreviewURL(Folio folio, Orientation orientation) {
        return url(folioPath(folio, "preview/" + orientation.name().toLowerCase(Locale.US)));
    }

    /* ********** Sign-in (content viewer) ********** */

    @Override
    public boolean authenticate(String userName, String password, String mediaAccessKey) throws Exception {
        // mediaAccessKey is not used by this sign-in; the e-mail address and password go in the
        // request body, not the query.
        List<NameValuePair> credentials = new ArrayList<NameValuePair>();
        credentials.add(new BasicNameValuePair("emailAddress", userName));
        credentials.add(new BasicNameValuePair("password", password));
        Reply reply;
        try {
            // No ticket parameters are sent, since this request is what obtains a ticket.
            reply = call("POST", "/signIn", null, credentials, null);
        } catch (IOException e) {
            DistributionException exception = new DistributionException(ViewerExceptionCode.NETWORK_UNAVAILABLE,
                "Sign-in unreachable", e, null, 0);
            // Marked temporary so an unreachable server can be told apart from the refusal thrown
            // below, which is not marked.
            exception.temporary = true;
            throw exception;
        }
        // A missing ticket element means refusal. INVALID_CREDENTIALS is chosen only when the
        // errorCode text matches that constant exactly; any other code, or none at all, becomes
        // BAD_RESPONSE.
        if (reply.ticket == null) {
            throw new DistributionException(ViewerExceptionCode.INVALID_CREDENTIALS.name().equals(reply.errorCode)
                ? ViewerExceptionCode.INVALID_CREDENTIALS : ViewerExceptionCode.BAD_RESPONSE, "Sign in refused", null, null, reply.status);
        }
        // The ticket is stored before the signal fires, so listeners calling isAuthenticated
        // already see true; apply updates the in-memory preferences at once and writes to disk
        // later.
        _sharedPreferencesFactory.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(TICKET_KEY, reply.ticket).apply();
        // Fires on every successful sign-in, even when a ticket was already stored.
        _authenticationChangedSignal.dispatch(true);
        return true;
    }

    @Override
    public void logout() {
        // With no stored ticket, nothing is sent and no signal fires.
        String ticket = getTicket();
        if (ticket == null) {
            return;
        }
        try {
            // Still signed in at this point, so ticketParameters sends this service's own ticket.
            call("POST", "/signOut", ticketParameters(), null, null);
        } catch (Exception e) {
            DpsLog.w(DpsLogCategory.DISTRIBUTION, e, "Sign out not sent to the server.");
        }
        // The ticket is dropped even when the sign-out request failed, so a logout always takes
        // effect locally.
        _sharedPreferencesFactory.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(TICKET_KEY).apply();
        _authenticationChangedSignal.dispatch(false);
    }

    @Override
    public boolean isAuthenticated() {
        // Signed in means only that a ticket is stored; its validity is not checked here.
        return getTicket() != null;
    }

    @Override
    public Signal<Boolean> getAuthenticationChangedSignal() {
        return _authenticationChangedSignal;
    }

    /**
     * Read from preferences on every call; there is no cached copy to keep in step.
     */
    private String getTicket() {
        return _sharedPreferencesFactory.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(TICKET_KEY, null);
    }

    /* ********** HTTP ********** */

    private List<NameValuePair> ticketParameters() {
        // A fresh mutable list, so callers may add or insert their own parameters.
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        // Falls back to the entitlement service's ticket when this service has none. If both are
        // null the list stays empty and the request goes out without a ticket.
        String ticket = isAuthenticated() ? getTicket() : _entitlementService.getTicket();
        if (ticket != null) {
            parameters.add(new BasicNameValuePair("ticket", ticket));
        }
        return parameters;
    }

    private String url(String path) {
        // The base is read from settings on every call, so a changed endpoint takes effect on the
        // next request.
        return UriUtils.combinePathParts(_settingsService.getString("Endpoints/FulfillmentOrigin"), path);
    }

    private static String folioPath(Folio folio, String what) {
        // The folio id is percent-encoded, so an id "a b" with "manifest" gives
        // "/folios/a%20b/manifest".
        return "/folios/" + Uri.encode(folio.getId()) + "/" + what;
    }

    /** What one answer held. */
    private static class Reply {
        /**
         * Every field stays at its default when the answer lacks the matching element.
         */
        int status;
        String lastModified;
        String errorCode;
        String nonce;
        String ticket;
        String allowed;
        /**
         * Starts empty rather than null, so callers can test isEmpty directly; it stays empty on a
         * 304 or when there is no body stream.
         */
        List<FolioDescriptor> folios = new ArrayList<FolioDescriptor>();
    }

    /**
     * Shared by every request. The connection is always disconnected, even when parsing throws.
     */
    private Reply call(String method, String path, List<NameValuePair> parameters, List<NameValuePair> bodyParameters,
            String ifModifiedSince) throws IOException, DistributionParserException {
        List<Header> headers = new ArrayList<Header>();
        // A null or empty value sends no conditional header.
        if (!Strings.isNullOrEmpty(ifModifiedSince)) {
            headers.add(new BasicHeader("If-Modified-Since", ifModifiedSince));
        }
        HttpURLConnection connection = _httpUtils.createConnection(url(path), parameters, bodyParameters, headers, method);
        // A missing connection is thrown as an IOException, so callers handle it like an
        // unreachable server.
        if (connection == null) {
            throw new IOException("No connection for " + path);
        }
        try {
            connection.connect();
            Reply reply = new Reply();
            reply.status = connection.getResponseCode();
            reply.lastModified = connection.getHeaderField("Last-Modified");
            // A 304 carries no body, so parsing is skipped and the Reply holds only the status and
            // header.
            if (reply.status != HttpURLConnection.HTTP_NOT_MODIFIED) {
                // Error statuses are read from the error stream, because
                // HttpURLConnection.getInputStream throws for 4xx and 5xx answers, which would
                // hide the result element.
                Parser.parse(HttpUtils.isHttpError(reply.status) ? connection.getErrorStream() : connection.getInputStream(), reply);
            }
            return reply;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads every element of an answer: result (errorCode, allowed), ticket, verification (nonce),
     * folio (a FolioDescriptor; its section and article children fill its lists).
     */
    private static class Parser extends BaseXmlParser {

        /**
         * The error stream can be null; the Reply is then left as call built it.
         */
        static void parse(InputStream stream, Reply reply) throws DistributionParserException {
            if (stream == null) {
                return;
            }
            try {
                XmlPullParser parser = createParser(stream);
                // Remembers the latest folio element, so the section and article elements that
                // follow attach to it; any that come before the first folio are skipped.
                FolioDescriptor folio = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // Only start tags matter; text, end tags and other events are passed over.
                    if (event != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name = parser.getName();
                    if (name.equals("result")) {
                        // Both attributes are read from every result element, so a later result
                        // overwrites an earlier one, absent attributes included.
                        reply.errorCode = parser.getAttributeValue(null, "errorCode");
                        reply.allowed = parser.getAttributeValue(null, "allowed");
                    } else if (name.equals("ticket")) {
                        reply.ticket = readXmlText(parser);
                    } else if (name.equals("verification")) {
                        reply.nonce = parser.getAttributeValue(null, "nonce");
                    } else if (name.equals("folio")) {
                        // readFolio reads attributes only and does not move the parser, so the
                        // folio's children still reach this loop.
                        folio = readFolio(parser);
                        reply.folios.add(folio);
                    } else if (name.equals("section") && folio != null) {
                        SectionDescriptor section = new SectionDescriptor();
                        section.name = parser.getAttributeValue(null, "name");
                        section.serverVersion = toInteger(parser.getAttributeValue(null, "serverVersion"));
                        folio.sectionDescriptors.add(section);
                    } else if (name.equals("article") && folio != null) {
                        folio.articleDescriptors.add(readArticle(parser));
                    }
                }
            } catch (Exception e) {
                // Any failure, including a NumberFormatException from a non-numeric attribute,
                // becomes a DistributionParserException.
                throw new DistributionParserException(e);
            } finally {
                try {
                    // The stream is closed on every path; an error while closing is ignored so it
                    // cannot hide the result or the parse error.
                    stream.close();
                } catch (IOException e) {
                }
            }
        }

        private static FolioDescriptor readFolio(XmlPullParser parser) throws Exception {
            FolioDescriptor folio = new FolioDescriptor();
            folio.id = parser.getAttributeValue(null, "id");
            folio.productId = parser.getAttributeValue(null, "productId");
            folio.issueId = parser.getAttributeValue(null, "issueId");
            folio.magazineTitle = parser.getAttributeValue(null, "magazineTitle");
            folio.folioNumber = parser.getAttributeValue(null, "folioNumber");
            folio.description = parser.getAttributeValue(null, "description");
            folio.issueTitle = parser.getAttributeValue(null, "issueTitle");
            folio.subpath = parser.getAttributeValue(null, "subpath");
            folio.filter = parser.getAttributeValue(null, "filter");
            folio.price = parser.getAttributeValue(null, "price");
            folio.priceAmountMicros = parser.getAttributeValue(null, "priceAmountMicros");
            folio.priceCurrencyCode = parser.getAttributeValue(null, "priceCurrencyCode");
            folio.isFree = toBoolean(parser.getAttributeValue(null, "isFree"));
            folio.isRightBinding = toBoolean(parser.getAttributeValue(null, "isRightBinding"));
            folio.hasSections = toBoolean(parser.getAttributeValue(null, "hasSections"));
            folio.serverVersion = toInteger(parser.getAttributeValue(null, "serverVersion"));
            folio.portraitPreviewVersion = toInteger(parser.getAttributeValue(null, "portraitPreviewVersion"));
            folio.landscapePreviewVersion = toInteger(parser.getAttributeValue(null, "landscapePreviewVersion"));
            String value = parser.getAttributeValue(null, "downloadSize");
            // An absent attribute gives null; a non-numeric one throws, and parse wraps the error.
            folio.downloadSize = value == null ? null : Long.valueOf(value);
            value = parser.getAttributeValue(null, "formatVersion");
            folio.formatVersion = value == null ? null : Version.fromString(value);
            value = parser.getAttributeValue(null, "targetViewerVersion");
            folio.targetViewerVersion = value == null ? null : Version.fromString(value);
            value = parser.getAttributeValue(null, "targetDimensions");
            folio.targetDimensions = value == null ? null : TargetDimension.fromString(value);
            value = parser.getAttributeValue(null, "orientation");
            folio.orientation = value == null ? null : SupportedOrientations.fromString(value);
            value = parser.getAttributeValue(null, "distributionState");
            folio.distributionState = value == null ? null : DistributionState.fromString(value);
            // Dates go through BaseXmlParser's parseDateString with the raw attribute value,
            // absent or not.
            folio.date = parseDateString(parser.getAttributeValue(null, "date"));
            folio.coverDate = parseDateString(parser.getAttributeValue(null, "coverDate"));
            folio.lastUpdated = parseDateString(parser.getAttributeValue(null, "lastUpdated"));
            return folio;
        }

        private static ArticleDescriptor readArticle(XmlPullParser parser) {
            ArticleDescriptor article = new ArticleDescriptor();
            article.id = parser.getAttributeValue(null, "id");
            article.index = toInteger(parser.getAttributeValue(null, "index"));
            article.section = parser.getAttributeValue(null, "section");
            article.serverVersion = toInteger(parser.getAttributeValue(null, "serverVersion"));
            String value = parser.getAttributeValue(null, "downloadSize");
            article.downloadSize = value == null ? null : Long.valueOf(value);
            value = parser.getAttributeValue(null, "uncompressedSize");
            article.uncompressedSize = value == null ? null : Long.valueOf(value);
            article.md5 = parser.getAttributeValue(null, "md5");
            // Unlike the other fields, the value goes to fromString even when the attribute is
            // absent.
            article.downloadPriority = DownloadPriority.fromString(parser.getAttributeValue(null, "downloadPriority"));
            return article;
        }

        /**
         * Keeps null for an absent attribute, so "12" gives 12 while a missing value stays null
         * instead of 0.
         */
        private static Integer toInteger(String value) {
            return value == null ? null : Integer.valueOf(value);
        }

        /**
         * Keeps null apart from false, so a missing flag is not read as a false one.
         */
        private static Boolean toBoolean(String value) {
            return value == null ? null : convertToBoolean(value);
        }
    }
}
