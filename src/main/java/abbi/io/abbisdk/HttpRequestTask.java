/*
 * Performs one HTTP request synchronously in run() and reports to the listener on whichever thread
 * runs it. GET params go into the query string and POST params into a {"data": params} body, with
 * a cached auth header and gzip accepted. A 200 reply is parsed as JSON, or as Base64 text holding
 * JSON, and goes to onResultWithHeaders with the headers. Other statuses and failures end in
 * onResult(null).
 */
package abbi.io.abbisdk;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestTask implements Runnable {

    private JSONObject params;
    private HttpResponseListener listener;
    private URL url;
    private String method;

    /**
     * Shared by all tasks and built once per process from the app key and secret, so later changes
     * to them are not picked up.
     */
    private static String authKey = null;

    protected HttpRequestTask(URL url, JSONObject params, String method, HttpResponseListener listener) {
        this.url = url;
        this.params = params;
        this.method = method;
        this.listener = listener;
    }

    @Override
    public void run() {

        HttpURLConnection urlConnection = null;
        try {

            StringBuffer queryParams = new StringBuffer();

            // GET sends params as a query string, URL-encoded as UTF-8 with spaces as %20. For
            // example, {"q":"a b&c","n":2} gives "?q=a%20b%26c&n=2", in keys() order.
            if ("GET".equals(this.method)) {

                Iterator it = this.params.keys();
                while (it.hasNext()) {

                    if (queryParams.length() == 0) {
                        queryParams.append("?");
                    }
                    else {
                        queryParams.append("&");
                    }

                    String key = (String) it.next();

                    try {
                        queryParams.append(URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(String.valueOf(this.params.get(key)), "UTF-8").replace("+", "%20"));
                    }
                    catch (JSONException e) {

                    }
                }

                String fullUrl = this.url.toString() + queryParams.toString();

                urlConnection = (HttpURLConnection) new URL(fullUrl).openConnection();
            }
            else {
                urlConnection = (HttpURLConnection) this.url.openConnection();

                // Only POST writes a body below; other non-GET methods send none.
                urlConnection.setDoOutput(true);
            }

            // Redirects are not followed. A 3xx status is not 200 and ends in onResult(null).
            urlConnection.setInstanceFollowRedirects(false);

            urlConnection.setDoInput(true);

            if (authKey == null) {
                // Joins key and secret with ";" and Base64-encodes the result without line breaks;
                // for example, key k and secret s give the Base64 of "k;s".
                authKey = Base64.encodeToString((SessionManager.getAppKey() + ";" + SessionManager.getAppSecret()).getBytes("UTF-8"), Base64.NO_WRAP);
            }

            urlConnection.setRequestProperty("X-ABBI-KEY", authKey);

            // Asking for gzip by hand turns off the connection's own decompression, so the stream
            // is unwrapped below.
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");

            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            urlConnection.setRequestMethod(method);

            urlConnection.connect();

            SdkLog.logWithLevel("JSON " + method + " Req" + " : " + this.params.toString(), getClass().getName(), LogLevel.INFO);

            if ("POST".equals(method)) {
                OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());

                JSONObject req = new JSONObject();
                // For example, params {"a":1} are sent as {"data":{"a":1}}.
                req.put("data", this.params);
                writer.write(req.toString());
                writer.flush();
                writer.close();
            }

            // For status 400 or above this throws, and the outer catch turns that into
            // onResult(null).
            InputStream inputStream = urlConnection.getInputStream();

            String contentEncoding = urlConnection.getContentEncoding();

            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(inputStream);
            }

            int response = urlConnection.getResponseCode();
            // Only 200 counts as success. A 204 or any other status gives onResult(null) without
            // reading the body.
            if (inputStream != null && response == HttpURLConnection.HTTP_OK) {

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder out = new StringBuilder();
                String line;
                // Line breaks are dropped. JSON still parses, and Base64 text is rejoined before
                // decoding.
                while ((line = reader.readLine()) != null) {
                    out.append(line);
                }

                SdkLog.logWithLevel("JSON " + method + "Res" + " : " + out.toString(), getClass().getName(), LogLevel.INFO);

                String resultStr = out.toString();

                JSONObject resultJson = null;

                try {
                    resultJson = new JSONObject(resultStr);

                    // If the listener itself throws a JSONException, resultJson is already set, so
                    // the fallback below does nothing.
                    listener.onResultWithHeaders(resultJson, urlConnection.getHeaderFields());
                }
                catch (JSONException e) {
                    // the body may be Base64-encoded JSON
                    if (resultStr != null && resultJson == null) {
                        // Text that is not valid Base64 throws IllegalArgumentException, and
                        // decoded text that is not JSON throws JSONException. Both escape this
                        // catch and end in onResult(null) through the outer catch.
                        byte[] data = Base64.decode(resultStr.getBytes(), Base64.DEFAULT);
                        String base64Decoded = new String(data, "UTF-8");

                        if (base64Decoded != null) {
                            resultJson = new JSONObject(base64Decoded);

                            listener.onResultWithHeaders(resultJson, urlConnection.getHeaderFields());
                        }
                    }
                }
            }
            else {
                listener.onResult(null);
            }
        } catch (Exception e) {
            // Any exception above, such as a connect or read failure, is logged and reported as
            // onResult(null).
            SdkLog.logException(e);

            SdkLog.logWithLevel("==ERR Failed invoke ABHttpReq" + e.getLocalizedMessage(), this.getClass().getName(), LogLevel.ERROR);

            listener.onResult(null);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
