/*
 * Runs each GET or POST as an HttpRequestTask on a new thread of its own, so calls return at once
 * and the listener is invoked on that thread.
 */
package abbi.io.abbisdk;

import java.net.URL;

import org.json.JSONObject;

public class ThreadHttpSender {

    public void getAsync(URL url, JSONObject params, HttpResponseListener callback) {
        HttpRequestTask reqTask = new HttpRequestTask(url, params, "GET", callback);
        new Thread(reqTask).start();
    }

    public void postAsync(URL url, JSONObject params, HttpResponseListener callback) {
        HttpRequestTask reqTask = new HttpRequestTask(url, params, "POST", callback);
        new Thread(reqTask).start();
    }


}
