package bravimex.hub.configuration;

import bravimex.hub.R;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.TargetDimension;
import bravimex.hub.utils.BaseXmlParser;

import android.content.Context;
import android.content.res.Resources;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The local settings reader reads the local application settings and writes them accordingly to
 * the map.
 */
@Singleton
class LocalSettingsReader {

	private Context _context;

	/**
	 * Constructor
	 * @param context
	 */
	@Inject
	public LocalSettingsReader(final Context context) {
		_context = context;
	}

	/**
	 * Gets the settings in a map.
	 * @return map of the settings
	 */
	public Map<String, Object> getSettings() {
		// If parsing fails partway, the map keeps whatever was stored before the failure, possibly
		// nothing.
		Map<String, Object> settingsMap = new HashMap<String, Object>();

		try {
									
			// openRawResource throws NotFoundException for a missing resource. The parser closes
			// the stream once its try block is reached.
			AppSettingsXmlParser.parseAppSettingsXml(_context.getResources().
					openRawResource(R.raw.app_settings_raw), settingsMap);
			
		} catch (final Resources.NotFoundException e) {
			DpsLog.e(DpsLogCategory.SETTINGS, "Failed to find the application-settings.xml file", e);
		} catch (final XmlPullParserException e) {
			DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
		} catch (final IOException e) {
			DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
		}

		return settingsMap;
	}

	/**
	 * Parses the app settings xml
	 */
	private static class AppSettingsXmlParser extends BaseXmlParser {

		public static void parseAppSettingsXml(final InputStream is, final Map<String, Object> resultMap) throws XmlPullParserException, IOException {
			final XmlPullParser parser = createParser(is);
			parser.nextTag();
			
			try {
				int type = parser.getEventType();
				// The Settings start tag is not skipped, so the loop steps into its children. It
				// ends at the first END_TAG left over, which is Settings' own.
				while (type != XmlPullParser.END_TAG) {
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						final String currentTagName = parser.getName();
						if (!"Settings".equals(currentTagName)) { // The outermost settings wrapper can be ignored
							if ("Android".equals(currentTagName)) {  // Anything within the Android tags are useful to us
								processAndroidTag(parser, resultMap);
							} else { // Everything else can be skipped
								skipTag(parser);
							}
						}
					}
					type = parser.next();
				} 
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (final Exception e) {
						// Errors on close are ignored.
					}
				}
			}
		}	

		private static void processAndroidTag(final XmlPullParser parser, final Map<String, Object> resultMap) throws XmlPullParserException, IOException {
			// After this, the parser sits on the first event inside <Android>. processSubTag then
			// reads until Android's END_TAG.
			parser.next(); // Move past Android's start tag

			processSubTag(parser, resultMap, "");
		}

		private static void processSubTag(final XmlPullParser parser, final Map<String, Object> resultMap, final String sectionName) throws XmlPullParserException, IOException {
			int type = parser.getEventType();
			// Each level stops at its own END_TAG. The recursion consumes a parent's subtree so
			// that the caller's next() moves past it.
			while (type != XmlPullParser.END_TAG) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					final String tagName = parser.getName();
					
					// Handle the special case for the supported renditions
					if (sectionName.startsWith("SupportedRenditions") && tagName.equals("Rendition")) {
						processRenditionTag(parser, resultMap);
					} 

					final String text = readXmlTextNoFail(parser).trim();
					
					// Handle the special case for the marketplace specified in the settings
					if (sectionName.startsWith("Marketplace") && (tagName.equals("GooglePlay") || tagName.equals("Amazon") || tagName.equals("Samsung"))) {
						// The value is the tag name itself, for example "Marketplace" maps to
						// "Amazon". This is separate from any path-keyed text entry.
						resultMap.put("Marketplace", tagName);
					}
					
					if (!Strings.isNullOrEmpty(text)) {
						// Keys are the section path plus the tag name. For example, tag Color in
						// section "Viewer/" is stored as "Viewer/Color".
						resultMap.put(sectionName + tagName, text);
					} else {
						// We have nothing parsed because we were likely a parent tag so process the subtags
						String sectionSuffix = tagName.concat("/");
						processSubTag(parser, resultMap, sectionName.concat(sectionSuffix));
					}
					
				}
				type = parser.next();
			}
		}
		
		/**
		 * Used to handle the special case for the supported renditions. It will process the attributes within
		 * the xml tag, creating a {@link TargetDimension} object and add it to the resultMap.
		 * @param parser
		 * @param resultMap
		 */
		private static void processRenditionTag(final XmlPullParser parser, final Map<String, Object> resultMap) {
			// Pull values out from the attributes listed in the tag
			String shortEdgeText = parser.getAttributeValue(null, "ShortEdge");
			String longEdgeText = parser.getAttributeValue(null, "LongEdge");
			
			// A rendition is added only when both attributes exist and parse as ints. Otherwise it
			// is ignored.
			if (shortEdgeText != null && longEdgeText != null) {
				Integer shortEdge = Ints.tryParse(shortEdgeText);
				Integer longEdge = Ints.tryParse(longEdgeText);
				
				if (shortEdge != null && longEdge != null) {
					@SuppressWarnings("unchecked")
					Collection<TargetDimension> renditions = (Collection<TargetDimension>) resultMap.get("SupportedRenditions");
					if (renditions == null) {
						renditions = new ArrayList<TargetDimension>();
						resultMap.put("SupportedRenditions", renditions);
					}
					
					try {
						// The long edge comes first. A rejected dimension is logged and dropped,
						// but the list stays in the map, possibly empty.
						renditions.add(new TargetDimension(longEdge, shortEdge));
					} catch(final IllegalArgumentException e) {
						DpsLog.e(DpsLogCategory.SETTINGS, e);
					}
				}
			}
		}
		
	}
}
