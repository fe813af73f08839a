package bravimex.hub.utils;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.net.HttpUrlConnectionFactory;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Handle the common http tasks for creating an http connection.
 *
 */
@Singleton
public class HttpUtils
{
    @Inject public HttpUtils() { }

    /**
     * @param statusCode The HTTP response code.
     * @return boolean indicating whether the request was successful.
     */
    public static boolean isHttpSuccessful(int statusCode)
    {
        // 2xx only, meaning 200 through 299.
        return (statusCode >= HttpURLConnection.HTTP_OK) &&
               (statusCode < HttpURLConnection.HTTP_MULT_CHOICE);
    }

    /**
     * Determine if a result is an http error.
     */
    public static boolean isHttpError(final int resultCode)
    {
        // 4xx and 5xx, meaning 400 through 599.
        return (resultCode >= HttpURLConnection.HTTP_BAD_REQUEST) &&
            (resultCode < 600);
    }

    /**
     * @param result Http result code.
     * @return boolean indicating that range/resume downloads are supported.
     */
    public static boolean canSupportRange(final int result)
    {
        // Only 206 Partial Content shows that the server honoured a Range request.
        return (HttpURLConnection.HTTP_PARTIAL == result);
    }

    /**
     * Create a GET {@link HttpURLConnection} with the given params and range.
     * The range header is always set.
     */
    public HttpURLConnection createConnection(final String uri,
        final List<NameValuePair> parameters, final long range)
    {
        // Range is forced on, so a range of 0 still sends "bytes=0-".
        return createConnection(uri, parameters, null, null, null, METHOD_GET, range, true);
    }

    /**
     * Delegates to {@link #createConnection(String, List, List, String)} as a
     * <code>GET</code> with the given body parameters.
     */
    public HttpURLConnection createConnection(final String url,
        final List<NameValuePair> bodyParameters)
    {
        // A GET with body parameters, so those parameters end up in the query string.
        return createConnection(url, null, bodyParameters, METHOD_GET);
    }

    /**
     * Delegates to {@link #createConnection(String, List, List, List, String, long)}
     * with range=0.
     */
    public HttpURLConnection createConnection(final String url,
        final List<NameValuePair> parameters, final List<NameValuePair> bodyParameters,
        final List<Header> headers, final String method)
    {
        return createConnection(url, parameters, bodyParameters, headers, method, 0);
    }

    /**
     * Delegates to {@link #createConnection(String, List, List, String, long)} with range=0.
     */
    public HttpURLConnection createConnection(final String url,
        final List<NameValuePair> parameters, final List<NameValuePair> bodyParameters,
        final String method)
    {
        return createConnection(url, parameters, bodyParameters, method, 0);
    }

    /**
     * Delegates to {@link #createConnection(String, List, List, List, String, long)}
     * with <code>null</code> headers.
     */
    public HttpURLConnection createConnection(final String url,
        final List<NameValuePair> parameters, final List<NameValuePair> bodyParameters,
        final String method, final long range)
    {
        return createConnection(url, parameters, bodyParameters, null, method, range);
    }

    /**
     * Except for <code>POST</code> requests, non-empty body parameters are
     * added as url encoded params to the uri. Otherwise the body parameters
     * are url encoded and used as the request body.
     */
    public HttpURLConnection createConnection(final String url,
        final List<NameValuePair> parameters, final List<NameValuePair> bodyParameters,
        final List<Header> headers, final String method, final long range)
    {
        HttpURLConnection connection = null;
        // Body parameters come first in the merged query, then the URL parameters. The empty body
        // means nothing is written. method must be non-null.
        if (!method.equals(METHOD_POST) && bodyParameters != null && !bodyParameters.isEmpty())
        {
            List<NameValuePair> combinedParams = new ArrayList<NameValuePair>();
            combinedParams.addAll(bodyParameters);
            if (parameters != null)
                combinedParams.addAll(parameters);
            connection = createConnection(url, combinedParams, "", headers, method, range);
        }
        else
        {
            // For POST, or when there are no body parameters, the body is form-encoded. Null body
            // parameters encode to "", so no body is sent.
            connection = createConnection(
                url, parameters, encodeUrlParameters(bodyParameters), headers, method, range);
        }
        return connection;
    }

    /**
     * Delegates to {@link #createConnection(String, List, String, List, String, String, long)}
     * with the content type "application/x-www-form-urlencoded".
     */
    public HttpURLConnection createConnection(final String url,
        final List<NameValuePair> parameters, final String body,
        final List<Header> headers, final String method, final long range)
    {
        return createConnection(url, parameters, body, headers, FORM_URLENCODED, method, range);
    }

    /** Delegates to {@link #createConnection(String, List, String, List, String, String, long, boolean)}
     * with (range / no range) setting as false */
    public HttpURLConnection createConnection(final String url,
        final List<NameValuePair> params, final String body,
        final List<Header> headers, final String contentType, final String method,
        final long range)
    {
      return createConnection(url, params, body, headers, contentType, method, range, false);
    }

    /**
     * Create and populate a {@link HttpURLConnection}.
     *
     * @param url The server URL of the api call to the service.
     * @param parameters The parameters to be encoded in the Uri.
     * @param body, Optional. If <code>null</code> or empty then ignored. Sent
     * as POST data.
     * @param headers Additional headers to be added to the connection.
     * @param contentType Optional. If <code>null</code> or empty then the content type
     * will be "application/x-www-form-urlencoded".
     * @param method The HTTP method used.
     * @param range The range associated with the download. If range is greater than 0,
     * explicitly set the range in the header.
     * @param isRangeRequired If true, set the range header regardless of value. The
     * range header is set to "bytes=0-" if range is 0.
     * @return The HttpUrlConnection even if it wasn't send properly.
     */
    private HttpURLConnection createConnection(final String url,
        final List<NameValuePair> parameters, final String body,
        final List<Header> headers, final String contentType, final String method,
        final long range, final boolean isRangeRequired)
    {
        DpsLog.v(DpsLogCategory.NETWORK, "URL connect: %s", url);
        HttpURLConnection connection = null;

        // Append encoded params to the URL.
        final String encoded = encodeUrlParameters(parameters);
        // "?" is added only when encoding produced something; for example, url plus a=1 and b=2
        // gives url + "?a=1&b=2".
        final String fullUrl
            = url + ((encoded == null || encoded.isEmpty()) ? "" : "?" + encoded);

        // May return null, in which case null is returned with nothing set.
        connection = _httpFactory.createConnection(fullUrl);

        OutputStream stream = null;
        if (connection != null)
        {
            try
            {
                // Allows 10 s to connect and 60 s between reads.
                connection.setConnectTimeout(CONN_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                connection.setRequestMethod(method);

                // Setting Range header for Support to resume the download
                if (isRangeRequired || range > 0)
                    connection.addRequestProperty("Range", "bytes=" + range + "-");

                if (headers != null)
                {
                    for (Header header : headers)
                    {
                        // addRequestProperty appends, so repeated header names are all sent.
                        connection.addRequestProperty(header.getName(), header.getValue());
                    }
                }

                // Write the body content.
                if (!Strings.isNullOrEmpty(body))
                {
                    String bodyContentType;
                    if (Strings.isNullOrEmpty(contentType))
                    {
                        bodyContentType = FORM_URLENCODED;
                    }
                    else
                    {
                        bodyContentType = contentType;
                    }

                    // Must come before getOutputStream().
                    connection.setDoOutput(true);
                    // Set after the custom headers, so this replaces any Content-Type or
                    // Content-Length passed in headers.
                    connection.setRequestProperty("Content-Type", bodyContentType);
                    // The length counts bytes, not chars, using the same getBytes() encoding as
                    // the write.
                    connection.setRequestProperty("Content-Length",	"" + Integer.toString(body.getBytes().length));

                    stream = connection.getOutputStream();
                    stream.write(body.getBytes());
                    stream.flush();
                }
            }
            catch (IOException e)
            {
                // The connection is still returned after an I/O failure, possibly with its
                // settings or body incomplete.
                DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                if (stream != null)
                {
                    try { stream.close(); }
                    catch (IOException exception) { DpsLog.e(DpsLogCategory.DISTRIBUTION, e); }
                }
            }
        }
        return connection;
    }

    /**
     * UTF-8 encode a list of URL parameters in the form of key value pairs.
     *
     * @param urlParameters A list of NameValuePairs of url params to format.
     * @return The String of url params in key value format.
     */
    public String encodeUrlParameters(final List<NameValuePair> urlParameters)
    {
        // A null list gives "", the same as an empty list. Pairs are UTF-8 encoded and joined with
        // "&".
        return urlParameters != null ? URLEncodedUtils.format(urlParameters, ENCODING) : "";
    }

    /**
     * Field-injected. The static helpers work without it; createConnection does not.
     */
    @Inject HttpUrlConnectionFactory _httpFactory;

    private static final String METHOD_GET = "GET";
    private static final String METHOD_POST = "POST";
    private static final String FORM_URLENCODED = "application/x-www-form-urlencoded";
    private static final int CONN_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 60000;
    private static final String ENCODING = "utf-8";
}
