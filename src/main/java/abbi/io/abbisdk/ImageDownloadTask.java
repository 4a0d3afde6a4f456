package abbi.io.abbisdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class ImageDownloadTask extends AsyncTask {

    protected Bitmap loadBitmap(Object... params) {
        Bitmap bitmap = null;
        try {
            // Only params[0] is read, and its toString() is used as the URL, so either a URL or a
            // String argument works.
            String uri = params[0].toString();
            URL url = new URL(uri);
            URLConnection urlConnection = url.openConnection();
            urlConnection.connect();

            InputStream is = urlConnection.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            bitmap = BitmapFactory.decodeStream(bis);
            bis.close();
            is.close();
        } catch (IOException e) {
            SdkLog.logWithLevel("Failed to retrieve image from S3", getClass().getName(), LogLevel.ERROR);
        }
        return bitmap;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadBitmap(params);
    }
}
