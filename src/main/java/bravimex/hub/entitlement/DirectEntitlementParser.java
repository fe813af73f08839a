/*
 * Builds the XML credentials body sent when signing in and reads the sign-in reply into a
 * DirectEntitlementResponse. createCredentialsPayload escapes both values and fills a fixed
 * template. parseSignInResponse relies on createParser, readXmlTextNoFail and skipTag inherited
 * from BaseXmlParser to walk the reply. One shared instance is built through injection.
 */
package bravimex.hub.entitlement;

import bravimex.hub.utils.BaseXmlParser;

import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
public class DirectEntitlementParser extends BaseXmlParser {

    @Inject
    DirectEntitlementParser() {
    }

    public String createCredentialsPayload(String username,
                                           String password) throws DirectEntitlementParserException {

        Escaper escaper = XmlEscapers.xmlContentEscaper();

        final String xmlTemplate = "<credentials><emailAddress>%s</emailAddress><password>%s</password></credentials>";

        // A null value becomes an empty element, so a null username yields
        // "<emailAddress></emailAddress>" instead of the text "null".
        if (username == null) {
            username = "";
        }

        if (password == null) {
            password = "";
        }

        // The content escaper rewrites markup characters, so a password "a<b&c" is sent as
        // "a&lt;b&amp;c" and cannot break the template's structure.
        return (String.format((Locale) null, xmlTemplate, escaper.escape(username),
                escaper.escape(password)));
    }

    /**
     * A null stream returns a response with its defaults (-1, null, null). A non-null stream is
     * closed whether parsing succeeds or fails, and I/O, XML and number errors are wrapped in
     * DirectEntitlementParserException.
     */
    public DirectEntitlementResponse parseSignInResponse(InputStream inputStream) throws DirectEntitlementParserException {

        DirectEntitlementResponse response = new DirectEntitlementResponse();

        if (inputStream != null) {
            try {
                XmlPullParser parser = createParser(inputStream);
                String elementName = null;

                //-- Walking the XML elements and processing them
                while (parser.next() != XmlPullParser.END_TAG) {
                    // Only start tags are acted on. Child elements are consumed whole by
                    // readXmlTextNoFail or skipTag, so the next END_TAG that ends the loop belongs
                    // to the enclosing element.
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        elementName = parser.getName();
                        if (elementName.equals("result")) {
                            // A missing or non-numeric httpResponseCode attribute makes parseInt
                            // throw NumberFormatException, which is caught below and rethrown
                            // wrapped.
                            response.httpResponseCode = Integer.parseInt(parser.getAttributeValue(null,
                                    "httpResponseCode"));
                            response.errorCode = parser.getAttributeValue(null, "errorCode");
                        } else if (elementName.equals("authToken")) {
                            response.token = readXmlTextNoFail(parser);
                        } else {
                            // Unknown elements, including their children, are skipped so that
                            // their tags do not end the loop early.
                            skipTag(parser);
                        }
                    }
                }
            } catch (IOException e) {
                throw new DirectEntitlementParserException(e);
            } catch (XmlPullParserException e) {
                throw new DirectEntitlementParserException(e);
            } catch (NumberFormatException e) {
                throw new DirectEntitlementParserException(e);
            } finally {
                // A failure to close is swallowed so it cannot replace the parsed result or an
                // exception already being thrown.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {

                    }
                }
            }
        }
        return response;
    }
}
