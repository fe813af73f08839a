/*
 * Static helpers for subclasses that read XML with an XmlPullParser. createParser makes a parser
 * over a stream with namespace processing off, the read methods consume and convert the text of
 * the current element, and skipTag passes over a whole subtree. The convert methods map null to a
 * default, and parseDateString reads timestamps through one shared, synchronized date format.
 */
package bravimex.hub.utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BaseXmlParser {
	
	/**
	 * This DateFormat subclass rewrites timezone designators before parsing:
	 * a trailing 'Z' becomes "GMT", and the colon in an offset like "+01:00"
	 * is removed, so that SimpleDateFormat can read them.
	 */
	private static final DateFormat _dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US){
		@Override
		public Date parse(String str, ParsePosition pos) {
			// The lookahead matches only a colon followed by exactly two digits at the very end,
			// so a value ending in +05:30 becomes +0530, while the colons in the time part stay.
			return str.endsWith("Z")
				? super.parse(str.substring(0, str.length() - 1) + "GMT", pos)
				: super.parse(str.replaceFirst(":(?=[0-9]{2}$)", ""), pos);
		}
	};
	
	protected static XmlPullParser createParser(InputStream stream) throws XmlPullParserException {
		XmlPullParser parser = PullParserFactory.getInstance().buildParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser detect the encoding from the stream itself.
        parser.setInput(stream, null);
        return parser;
	}
	
	protected static String readXmlText(XmlPullParser parser) throws XmlPullParserException, IOException {
		String result = null;
	    // Expects the parser on a START_TAG; for text content, it returns the text and moves on to
	    // the END_TAG, while an empty element leaves the parser on its END_TAG and returns null.
	    if (parser.next() == XmlPullParser.TEXT) {
	        result = parser.getText();
	        parser.nextTag();
	    }
	    return result;
	}
	
	/**
	 * This method will never return null, instead returning an empty string.
	 */
	protected static String readXmlTextNoFail(XmlPullParser parser) throws XmlPullParserException, IOException {
		String result = readXmlText(parser);
		return result != null ? result : "";
	}
	
	protected static int readTextAsInt(XmlPullParser parser) throws XmlPullParserException, IOException {
		return convertToInt(readXmlText(parser));
	}
	
	protected static boolean readTextAsBoolean(XmlPullParser parser) throws XmlPullParserException, IOException {
		return convertToBoolean(readXmlText(parser));
	}
	
	protected static boolean readTextAsBoolean(XmlPullParser parser, boolean defaultValue) throws XmlPullParserException, IOException {
		return convertToBoolean(readXmlText(parser), defaultValue);
	}
	
	protected static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Must be called on a START_TAG; depth counts that tag, so the loop ends right after its
		// matching END_TAG, skipping any nested elements along the way.
		int depth = 1;
	    while (depth != 0) {
	    	switch (parser.next()) {
	        	case XmlPullParser.START_TAG:
	        		depth++;
	        		break;
		        case XmlPullParser.END_TAG:
	        		depth--;
	        		break;
	        }
	    }
	}
	
	public static long convertToLong(String string, long defaultValue) {
		// Only null yields the default; a non-numeric string throws NumberFormatException.
		return string != null ? Long.parseLong(string) : defaultValue;
	}
	
	public static int convertToInt(String string, int defaultValue) {
		return string != null ? Integer.parseInt(string) : defaultValue;
	}
	
	public static int convertToInt(String string) {
		return convertToInt(string, 0);
	}
	
	public static boolean convertToBoolean(String string) {
		return convertToBoolean(string, false);
	}
	
	public static boolean convertToBoolean(String string, boolean defaultValue) {
		// Only the exact lowercase string true gives true; TRUE or 1 give false.
		return string != null ? string.equals("true") : defaultValue;
	}
	
	/**
	 * Synchronized because the shared SimpleDateFormat keeps parse state between calls; null or
	 * empty input returns null without parsing.
	 */
	public static synchronized Date parseDateString(String string) throws ParseException {
		return string != null && !string.isEmpty() ? _dateParser.parse(string) : null;
	}
}
