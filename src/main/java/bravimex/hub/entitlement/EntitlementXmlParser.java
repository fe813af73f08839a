package bravimex.hub.entitlement;

import bravimex.hub.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the entitlement server's answers: a root result element with an optional errorCode
 * attribute, holding a ticket element or entitlement elements (productId, type, subscriberId and
 * subscriberType attributes).
 */
@Singleton
public class EntitlementXmlParser extends BaseXmlParser {

    /**
     * Fields stay null, and the list empty, when the answer does not carry them.
     */
    public static class Result {
        public String errorCode = null;
        public String ticket = null;
        public List<Entitlement> entitlements = new ArrayList<Entitlement>();
    }

    @Inject
    EntitlementXmlParser() {
    }

    public Result parseResult(InputStream inputStream) throws EntitlementParserException {
        Result result = new Result();

        // A null stream, such as an error answer without a body, gives the empty result.
        if (inputStream != null) {
            try {
                XmlPullParser parser = createParser(inputStream);
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, "result");
                result.errorCode = parser.getAttributeValue(null, "errorCode");

                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String elementName = parser.getName();
                    if (elementName.equals("ticket")) {
                        result.ticket = readXmlTextNoFail(parser);
                    } else {
                        if (elementName.equals("entitlement")) {
                            Entitlement entitlement = new Entitlement();
                            entitlement.productId = parser.getAttributeValue(null, "productId");
                            entitlement.type = parser.getAttributeValue(null, "type");
                            entitlement.subscriberId = parser.getAttributeValue(null, "subscriberId");
                            entitlement.subscriberType = parser.getAttributeValue(null, "subscriberType");
                            result.entitlements.add(entitlement);
                        }
                        skipTag(parser);
                    }
                }
            } catch (IOException e) {
                throw new EntitlementParserException(e);
            } catch (XmlPullParserException e) {
                throw new EntitlementParserException(e);
            } finally {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }
}
