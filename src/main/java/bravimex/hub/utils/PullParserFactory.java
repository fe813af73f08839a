package bravimex.hub.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A {@link XmlPullParserFactory} factory that accounts for
 * Android's {@link XmlPullParser} behavior.
 */
public class PullParserFactory {
	// Singleton
	private static PullParserFactory _instance = null;

	// implementation
	private XmlPullParserFactory _factory = null;

	// ctr
	private PullParserFactory() {
		try {
			// A creation failure becomes an unchecked exception. _instance stays null, so the next
			// getInstance call retries.
			_factory = XmlPullParserFactory.newInstance();
		}
		catch (XmlPullParserException xppe) {
			throw new RuntimeException(xppe);
		}
	}

	/**
	 * @return the singleton instance
	 */
	public static synchronized PullParserFactory getInstance() {
		// lazy load it
		if (_instance == null) {
			// Created under the class lock, so concurrent callers share one instance.
			_instance = new PullParserFactory();
		}
		return _instance;
	}

	/**
	 * Returns a new initialized instance of {@link XmlPullParser}
	 */
	public XmlPullParser buildParser() {
		// attempt to instantiate the parser returned by
		// Android, if that asserts then use factory.
		XmlPullParser parser = null;
		try {
			// Android's parser is preferred. An AssertionError is swallowed so the factory can be
			// used instead.
			parser = Xml.newPullParser();
		}
		catch (AssertionError assertionError) {/* continue */}
		try {
			// Every call returns a new parser, so parsers are never shared between callers.
			return (parser == null) ? _factory.newPullParser() : parser;
		}
		catch (XmlPullParserException xppe) {
			throw new RuntimeException(xppe);
		}
	}

}
