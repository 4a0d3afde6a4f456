package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * WebApiFactory is responsible to construct AsyncHttpRequest objects
 * You supply it with a given url and Request-Properties
 */
public class WebApiFactory {

    /**
     * Only one cls value gives a request. Any other value, a null cls or a failing constructor
     * gives null.
     */
    public static AsyncHttpRequest createWebApi(String cls, String url, JSONObject child, HttpResponseListener listener) {

        AsyncHttpRequest webApi = null;

        try {

            switch (cls) {

                case "my.mobfox.com":
                    return new MobfoxHtmlRequest(url, child, listener);
            }

        } catch (Exception ee) {
            SdkLog.logWithLevel(String.format("Failed to create WebAPI: [%s]: [%s]", cls, ee.getLocalizedMessage()), WebApiFactory.class.getName(), LogLevel.INFO);
            webApi = null;
        }
        return webApi;
    }

}
