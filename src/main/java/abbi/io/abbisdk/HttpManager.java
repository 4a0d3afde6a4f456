/*
 * Entry point for the SDK's network calls. The constructor binds to ABHttpService, and
 * HttpServiceConnection later fills httpService and bound. get and post send through the service
 * while bound, and otherwise through ThreadHttpSender on a new thread. uploadIcon, uploadAsset and
 * postSnapshot JPEG-encode a bitmap to a temp file and upload it with MultipartUploader, blocking
 * the calling thread until the reply is read. The url getters take the server from a system
 * property first, then from the QA flag.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.http.ABHttpService;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.json.JSONObject;

public class HttpManager {

    /**
     * Static, so enableQaMode switches the default hosts for every instance.
     */
    private static Boolean qaMode = false;


    ABHttpService httpService;

    /**
     * False until the service connects. bindService reports the connection later, so requests made
     * right after construction take the thread path.
     */
    boolean bound;

    private ServiceConnection serviceConnection;

    private ThreadHttpSender httpClient;


    public HttpManager() {

        httpClient = new ThreadHttpSender();

        serviceConnection = new HttpServiceConnection(this);

        Intent intent = new Intent(ABBI.getApp(), ABHttpService.class);

        // BIND_AUTO_CREATE starts the service if needed; ABBI.getApp() must already return the
        // application here.
        ABBI.getApp().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

    }


    public static void enableQaMode() {
        Log.d("ABBISDK", "***"  + " WORKING WITH QA !! " + "***");

        qaMode = true;
    }

    public String getBaseUrl() {
        String server = System.getProperty("abbi.server");
        if (server != null) return server + "api/";
        return (qaMode ? "http://qa.stats.sdk.example/api/" : "https://stats.sdk.example/api/");
    }

    /**
     * Same rule as getBaseUrl, with "rtapi/" appended to the property value.
     */
    public String getRtApiUrl() {
        String server = System.getProperty("abbi.server");
        if (server != null) return server + "rtapi/";
        return (qaMode ? "http://qa.rtapi.sdk.example/api/" : "https://rtapi.sdk.example/api/");
    }

    /**
     * http req for icon
     */
    public void uploadIcon(String url) {

        Application app = ABBI.getApp();

        PackageManager pm = app.getPackageManager();

        File tempFile = null;
        try {
            // The icon may be any drawable (bitmap, adaptive or vector), so it is drawn onto a
            // bitmap of its own size.
            Drawable icon = pm.getApplicationIcon(app.getApplicationInfo());
            // Bitmap.createBitmap rejects a width or height of zero or less, which some drawables
            // report, and the catch below handles it.
            Bitmap bm = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            icon.setBounds(0, 0, bm.getWidth(), bm.getHeight());
            icon.draw(new Canvas(bm));
            // With a null suffix, createTempFile names the file "icon.jpg" followed by a random
            // part and ".tmp".
            tempFile = File.createTempFile("icon.jpg", null, app.getApplicationContext().getCacheDir());
            FileOutputStream fout = new FileOutputStream(tempFile);
            BufferedOutputStream bos = new BufferedOutputStream(fout);
            // JPEG at quality 50 drops the alpha channel.
            bm.compress(Bitmap.CompressFormat.JPEG, 50, bos);
            bos.close();
            // Opening the uploader already connects. readResponse then closes the body and throws
            // if the status is not 200.
            MultipartUploader multipart = new MultipartUploader(url, "UTF-8");
            multipart.addFile("userfile", tempFile);

            multipart.readResponse();

            SdkLog.logWithLevel("Integration Done!", this.getClass().getName(), LogLevel.INFO);
        } catch (Exception e) {
            SdkLog.logWithLevel("Failed to upload icon!", this.getClass().getName() + " , ERR " + e.getLocalizedMessage(), LogLevel.ERROR);
        } finally {
            // The temp file is removed whether the upload worked or not.
            if (tempFile != null) tempFile.delete();
        }
    }

    /**
     * http req for asset upload
     */
    public void uploadAsset(String url, Bitmap bitmap) {

        Application app = ABBI.getApp();

        File tempFile = null;
        try {
            // The millisecond prefix keeps names distinct between calls; the finally block deletes
            // the file.
            tempFile = File.createTempFile("asset_" + System.currentTimeMillis() + ".jpg", null, app.getApplicationContext().getCacheDir());
            FileOutputStream fout = new FileOutputStream(tempFile);
            BufferedOutputStream bos = new BufferedOutputStream(fout);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
            bos.close();
            MultipartUploader multipart = new MultipartUploader(url, "UTF-8");
            multipart.addFile("userfile", tempFile);

            multipart.readResponse();

            SdkLog.logWithLevel("Asset uploaded Done!", this.getClass().getName(), LogLevel.INFO);
        } catch (Exception e) {
            SdkLog.logWithLevel("Failed to upload image!", this.getClass().getName() + " , ERR " + e.getLocalizedMessage(), LogLevel.ERROR);
        } finally {
            if (tempFile != null) tempFile.delete();
        }

    }

    /**
     * GETs one promotion's content from the promotion's own url, with the device's uid as a query
     * parameter.
     */
    public void fetchPromotion(String uuid, String url, HttpResponseListener callback) {
        JSONObject params = new JSONObject();
        try {
            // A failed put is only logged; the GET still goes out.
            params.put("uid", uuid);
        } catch (Exception e) {
            SdkLog.logException(e);
        }
        get(params, url, callback);
    }

    /**
     * Blocks like uploadAsset; the snapshot filter calls it off the main thread.
     */
    public void postSnapshot(String url, Bitmap bitmap) {
        uploadAsset(url, bitmap);
    }


    public void get(JSONObject jsonObject, String url, HttpResponseListener callback) {
        try {
            SdkLog.logWithLevel(String.format("HTTP Get from url: %s, with JSON : %s", url, jsonObject.toString()), this.getClass().getName(), LogLevel.INFO);

            // Parsing first means a malformed url throws before any send, and the catch logs it
            // without calling callback.
            URL requestUrl = new URL(url);

            // Routes on the bound flag at call time, and each path wraps callback in its own
            // forwarding listener.
            if (bound == false) {
                SdkLog.logWithLevel("==ABHTTPMgr is not bound to a service ==> EXECUTE on main thread", this.getClass().getName(), LogLevel.INFO);

                httpClient.getAsync(requestUrl, jsonObject, new GetMainThreadCallback(this, callback));
            }
            else {
                httpService.send(requestUrl, jsonObject, new GetServiceCallback(this, callback));
            }
        } catch (Exception e) {
            // Errors here are only logged, and callback receives neither method.
            SdkLog.logException(e);

            SdkLog.logWithLevel("==ERR Failed do get http" + e.getLocalizedMessage(), this.getClass().getName(), LogLevel.ERROR);
        }
    }


    public void post(JSONObject jsonObject, String url, HttpResponseListener callback) {
        try {
            final URL requestUrl = new URL(url);



            // Same routing as get, but through postAsync or the service's sendRequest.
            if (bound == false) {
                SdkLog.logWithLevel("==ABHTTPMgr is not bound to a service ==> EXECUTE on main thread", this.getClass().getName(), LogLevel.INFO);


                httpClient.postAsync(requestUrl, jsonObject, new PostMainThreadCallback(this, callback));
            }
            else {
                httpService.sendRequest(requestUrl, jsonObject, new PostServiceCallback(this, callback));
            }
        } catch (Exception e) {
            // As in get, a failure to start the request never reaches callback.
            SdkLog.logException(e);

            SdkLog.logWithLevel("==ERR Failed do post http" + e.getLocalizedMessage(), this.getClass().getName(), LogLevel.ERROR);
        }
    }

}
