/*
 * Fetches the viewer-role endpoint map from the configuration service and records whether any
 * fetch has succeeded. getViewerRoleEndpoints builds the URL and query, sends If-Modified-Since
 * when a prior date is given, and hands a successful body to ConfigXmlParser. I/O and parse
 * failures are logged, not thrown, and the caller gets a response with whatever fields were
 * filled.
 */
package bravimex.hub.configuration;

import bravimex.hub.configuration.exceptions.ConfigParserException;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.utils.HttpUtils;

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
 * Responsible for interfacing with the configuration service.
 */
@Singleton
class ConfigService {
	private ConfigXmlParser _configParser = null;
	private HttpUtils _httpUtils = null;
	/**
	 * Set to true only after a successful parse and never reset, so it stays true once any fetch
	 * succeeds.
	 */
	private boolean _hasRetrievedEndpoints = false; 
	
	/**
	 * Constructs a new ConfigService.
	 * @param configParser
	 * @param httpUtils
	 */
	@Inject
	public ConfigService(ConfigXmlParser configParser, HttpUtils httpUtils) {
		_configParser = configParser;
		_httpUtils = httpUtils;
	}
	
	/**
	 * The defaults mean a failed or 304 request returns a null date and an empty map.
	 */
	class ViewerRoleResponse{
		String lastModifiedDate = null;
		Map<String, String> endpoints = new HashMap<String, String>(0); 
	}
	
	/**
	 * Returns the viewer endpoints (keys and their URLs), from the configuration service.
	 * @param configEndpoint
	 * @param accountId
	 * @param integratorId
	 * @param lastModifiedDate
	 * @return viewer endpoints
	 */
	public ViewerRoleResponse getViewerRoleEndpoints(final String configEndpoint, final String accountId, final String integratorId, 
			final String lastModifiedDate) {
		
		HttpURLConnection connection = null;

		ViewerRoleResponse result = new ViewerRoleResponse();
		
		List<NameValuePair> queryString = new ArrayList<NameValuePair>();
		queryString.add(new BasicNameValuePair("role", "viewer"));
		
		if (!Strings.isNullOrEmpty(integratorId)) {
			queryString.add(new BasicNameValuePair("integratorId", integratorId));
		}

		// Build Connection
		try {
			// Example: endpoint "E" and accountId "42" give "E/1/accounts/42"; an empty accountId
			// leaves "E/1".
			String connectUrl = configEndpoint + "/1";
			
			if (!Strings.isNullOrEmpty(accountId)) {
				connectUrl += "/accounts/" + accountId;
			}
			
			connection = _httpUtils.createConnection(connectUrl, queryString);

			// Populate Response
			if (connection != null)
			{
				// The read timeout is in milliseconds, here five seconds.
				connection.setReadTimeout(5000);
				
				if (!Strings.isNullOrEmpty(lastModifiedDate)) {
					connection.setRequestProperty("If-Modified-Since", lastModifiedDate);
				}
				
				connection.connect();

				final int rc = connection.getResponseCode();
				if (HttpUtils.isHttpSuccessful(rc))
				{
					// Callers can pass this back as lastModifiedDate so the next call gets a 304
					// if nothing changed.
					result.lastModifiedDate = connection.getHeaderField("Last-Modified");
					result.endpoints = _configParser.parseViewerRoles(connection.getInputStream());
					// A ConfigParserException from the line above skips this, leaving the flag
					// unchanged.
					_hasRetrievedEndpoints = true;
				} 
				else if (HttpURLConnection.HTTP_NOT_MODIFIED == rc)
				{
					DpsLog.i(DpsLogCategory.CONFIG, "Successfully communicated with Config Service, but data has not changed since we last checked.");
				}
			}
		} catch (final IOException e) {
			DpsLog.e(DpsLogCategory.CONFIG, e, "Error while fetching config endpoints.");
		} catch (final ConfigParserException e) {
			DpsLog.e(DpsLogCategory.CONFIG, e, "Error while fetching config endpoints.");
		} finally {

			// Runs on success and on each caught exception; connection is still null if
			// createConnection threw or returned null.
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}
	
	public boolean hasRetrievedEndpoints() {
		return _hasRetrievedEndpoints;
	}
}
