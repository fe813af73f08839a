package bravimex.hub.configuration;

import bravimex.hub.configuration.exceptions.ConfigParserException;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.utils.BaseXmlParser;
import bravimex.hub.utils.UriUtils;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A parser used to parse xml response data for configuration files.
 */
@Singleton
class ConfigXmlParser extends BaseXmlParser {
	
	/**
	 * Both bounds are inclusive. With 1 and 2, an api with version 1 or 2 is accepted and version
	 * 3 is skipped.
	 */
	private int _minimumSupportedApiVersion = 1;
	private int _maximumSupportedApiVersion = 2;
	
	@Inject
	public ConfigXmlParser()
	{

	}
	
	/**
	 * Parses viewer role endpoints
	 * @param stream
	 * @return A map of endpoints
	 * @throws ConfigParserException
	 */
	public Map<String, String> parseViewerRoles(final InputStream stream) throws ConfigParserException
	{
		final Map<String, String> endpoints = new HashMap<String, String>();
		
		try {
			XmlPullParser parser = createParser(stream);
			// The root must be <result>. Otherwise require throws, and that is rethrown as
			// ConfigParserException.
			parser.nextTag();

			parser.require(XmlPullParser.START_TAG, null, "result");
			
			// Every child handler must consume its own end tag, so that the first END_TAG seen
			// here belongs to <result>.
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}

				String tagName = parser.getName();
				if (tagName.equals("apis")) {
					// putAll overwrites, so a key repeated across sections keeps the later value.
					endpoints.putAll(parseApis(parser));
				} else if (tagName.equals("endpoints")) {
					endpoints.putAll(parseEndpoints(parser));
				} else {
					DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing viewer roles.", tagName);
					skipTag(parser);
				}
			}
		} catch (final IOException e) {
			throw new ConfigParserException(e);
		} catch (final XmlPullParserException e) {
			throw new ConfigParserException(e);
		} finally {
			// The stream is closed on every path, including success. Callers must not reuse it.
			if (stream != null) {
				try {
					stream.close();
				} catch (final Exception e) {
					// Errors on close are ignored.
				}
			}
		}
		return endpoints;
	}
	
	/**
	 * Parses the endpoints section of the xml
	 * @param parser
	 * @return A map of endpoints
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private Map<String, String> parseEndpoints(XmlPullParser parser) throws XmlPullParserException, IOException  {
		final Map<String, String> endpoints = new HashMap<String, String>();
		parser.require(XmlPullParser.START_TAG, null, "endpoints");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			// A repeated child name keeps only the last value.
			endpoints.put(parser.getName(), readXmlTextNoFail(parser));
		}
		return endpoints;
	}
	
	/**
	 * Parse the apis section, giving preference to the higher supported API. 
	 * @param parser
	 * @return A map of endpoints
	 * @throws XmlPullParserException
	 * @throws IOException
	 * @throws ConfigParserException
	 */
	private Map<String, String> parseApis(XmlPullParser parser) throws XmlPullParserException, IOException, ConfigParserException {
		final Map<String, String> endpoints = new HashMap<String, String>();
		
		int apiVersion = 0;
		String apiUrl = null;
		
		parser.require(XmlPullParser.START_TAG, null, "apis");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String tagName = parser.getName();
			if (tagName.equals("api")) {
				String versionString = parser.getAttributeValue(null, "version");
				
				// A missing or non-numeric version stays -1. That is below the minimum, so the api
				// is skipped with a warning. parseInt(null) also throws NumberFormatException.
				int version = -1;
				
				try {
					version = Integer.parseInt(versionString);
				} catch(final NumberFormatException e) {
					DpsLog.w(DpsLogCategory.CONFIG, "Unable to interpret API version of: %s", versionString);
				}
				
				if (_minimumSupportedApiVersion > version) {
					DpsLog.w(DpsLogCategory.CONFIG, "Received unsupported API version of: %s", versionString);
					skipTag(parser);
				} else if (version > apiVersion && version <= _maximumSupportedApiVersion) {
					
					apiUrl = parseApi(parser);
					apiVersion = version;
				} else {
					skipTag(parser);
				}
				
			} else {
				DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", tagName);
				skipTag(parser);
			}
		}
		
		// Only the last chosen api's URL counts. If that URL is null or empty, neither key is
		// added.
		if (!Strings.isNullOrEmpty(apiUrl)) {
			endpoints.put("external_signin", apiUrl);
			endpoints.put("external_signin_version", Integer.toString(apiVersion));
		} else {
			DpsLog.e(DpsLogCategory.CONFIG, "Parsed apis element but was unable to retrieve a serviceAuthUrl.");
		}
		
		return endpoints;
	}
	
	/**
	 * Parse an API tag for the requested values.
	 * @param parser
	 * @return The parsed serviceAuthUrl string or, when the serviceAuthUrl does not exist
	 * 		   in the xml, the parsed serviceHost and servicePath values combined.
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private static String parseApi(XmlPullParser parser) throws XmlPullParserException, IOException {
		String hostPart = null;
		String pathPart = null;
		String urlPart = null;
		
		parser.require(XmlPullParser.START_TAG, null, "api");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String tagName = parser.getName();
			
			if (tagName.equals("serviceHost")) {
				hostPart = readXmlTextNoFail(parser);
			} else if (tagName.equals("servicePath")) {
				pathPart = readXmlTextNoFail(parser);
			} else if (tagName.equals("serviceAuthURL")) {
				urlPart = readXmlTextNoFail(parser);
			} else {
				DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", tagName);
				skipTag(parser);
			}
		}
		
		// serviceAuthURL wins when non-empty. Otherwise host and path are combined, with a missing
		// path treated as empty. With no URL and no host, urlPart is returned as is, null or
		// empty.
		return (Strings.isNullOrEmpty(urlPart) && !Strings.isNullOrEmpty(hostPart)) 
				? UriUtils.combinePathParts(hostPart, Strings.nullToEmpty(pathPart)) : urlPart;
	}
}
