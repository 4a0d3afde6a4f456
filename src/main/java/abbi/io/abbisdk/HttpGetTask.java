/*
 * Runs an AsyncHttpRequest as an AsyncTask. fetchResponse sends the request on a background
 * thread, gives the body to the request's parseResponse and records the outcome in json and
 * success. onPostExecute then calls the request's listener on the main thread: on HTTP 200 it
 * passes the result and the headers, otherwise it calls onResult(null). Only GET puts params in
 * the query string; POST sends them as a JSON body.
 */
package abbi.io.abbisdk;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class HttpGetTask extends AsyncTask<Void, Void, Void> {

    final AsyncHttpRequest request;

    /**
     * json and success are set on the background thread and read in deliverResult; AsyncTask makes
     * them visible to onPostExecute.
     */
    JSONObject json;

    private boolean success = false;

    /**
     * Kept as a field, not a local, so deliverResult can read the response headers afterwards.
     */
    HttpURLConnection urlConnection = null;


    HttpGetTask(AsyncHttpRequest request) {
        this.request = request;
    }


    @Override
    protected Void doInBackground(Void... params) {

        fetchResponse();

        return null;
    }

    protected void fetchResponse() {
        try {
            URL url = new URL(request.url);

            StringBuffer queryParams = new StringBuffer();

            // request.params must be non-null for every method, because it is iterated here and
            // logged below.
            if ("GET".equals(request.method)) {

                Iterator it = request.params.keys();
                while (it.hasNext()) {

                    if (queryParams.length() == 0) {
                        queryParams.append("?");
                    }
                    else {
                        queryParams.append("&");
                    }

                    String key = (String) it.next();

                    try {
                        // Each value must be a String. Any other type throws ClassCastException,
                        // which is not a JSONException, so it aborts the whole request through the
                        // outer catch. Keys and values are URL-encoded as UTF-8, spaces as %20.
                        queryParams.append(URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode((String) request.params.get(key), "UTF-8").replace("+", "%20"));
                    }
                    catch (JSONException e) {

                    }
                }

                String fullUrl = url.toString() + queryParams.toString();

                url = new URL(fullUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
            }
            else {
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setDoOutput(true);
            }

            // A 3xx reply is not followed. Its status is not 200, so it counts as a failure.
            urlConnection.setInstanceFollowRedirects(false);

            urlConnection.setDoInput(true);

            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            urlConnection.setRequestMethod(request.method);

            urlConnection.connect();

            SdkLog.logWithLevel("JSON " + request.method + " Req" + " : " + request.params.toString(), getClass().getName(), LogLevel.INFO);

            if ("POST".equals(request.method)) {
                OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());

                JSONObject req = new JSONObject();
                // Wraps params as {"data": params}; for example {"a":"b"} is sent as
                // {"data":{"a":"b"}}.
                req.put("data", request.params);
                writer.write(req.toString());
                writer.flush();
                writer.close();
            }

            // For status 400 or above getInputStream throws, so such replies end in the catch
            // below with success false.
            InputStream inputStream = urlConnection.getInputStream();

            int response = urlConnection.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder out = new StringBuilder();
                String line;
                // readLine drops line breaks, so a multi-line body reaches parseResponse joined
                // into one line.
                while ((line = reader.readLine()) != null) {
                    out.append(line);
                }

                SdkLog.logWithLevel("JSON " + request.method + "Res" + " : " + out.toString(), getClass().getName(), LogLevel.INFO);

                String resultStr  =  request.parseResponse(out.toString());

                // Wraps the parsed string as {"htmlString": result}; a null result leaves the key
                // out and gives {}.
                json = new JSONObject();
                json.put("htmlString", resultStr);

                success = true;
            }
            else {
                success = false;
            }
        } catch (Exception e) {
            // Any failure leaves success false, so deliverResult reports onResult(null) and json
            // stays unset.
            SdkLog.logException(e);

            SdkLog.logWithLevel("ABWebApi Failed - doHTTPNativeGet : " + e.getLocalizedMessage() + " , ERR " + e.getLocalizedMessage(), getClass().getName(), LogLevel.ERROR);

            success = false;
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    protected void deliverResult(Void nothing) {
        // Success passes json and the response's header map; failure passes null.
        if (success) {
            request.listener.onResultWithHeaders(json, urlConnection.getHeaderFields());
        } else {
            request.listener.onResult(null);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        deliverResult(result);
    }

}
