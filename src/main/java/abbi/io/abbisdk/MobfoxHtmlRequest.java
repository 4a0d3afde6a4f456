/*
 * GET request whose response body is XML. parseResponse returns the text of the first htmlString
 * element, which HttpGetTask then stores.
 */
package abbi.io.abbisdk;

import android.util.Xml;

import java.io.StringReader;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class MobfoxHtmlRequest extends AsyncHttpRequest {

    public MobfoxHtmlRequest(String url, JSONObject params, HttpResponseListener listener) {
        super(url, params, listener);
    }

    @Override
    protected String parseResponse(String response) {
        String result = null;
        try {
            XmlPullParser xmlParser = Xml.newPullParser();
            StringReader reader = new StringReader(response);
            xmlParser.setInput(reader);

            int event = xmlParser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {
                // The element name must match exactly. The first match ends the scan, and if there
                // is none, result stays null.
                if (event == XmlPullParser.START_TAG && xmlParser.getName().equals("htmlString")){
                    // next() moves to the event after the start tag, normally the element's text,
                    // which getText() returns.
                    event = xmlParser.next();
                    result = xmlParser.getText();
                    break;
                }
                event = xmlParser.next();
            }
        }
        catch (Exception ex) {
            // Malformed XML is logged at INFO level and yields null.
            SdkLog.logException(ex);
            SdkLog.logWithLevel("==ERR Failed parse mobfox " + (ex.getLocalizedMessage()), getClass().getName(), LogLevel.INFO);
        }

        return result;
    }

}
