/*
 * Builds and sends a multipart/form-data POST by hand. The constructor opens the connection and
 * its output stream, addFile writes one file part, and readResponse writes the closing boundary,
 * sends, and returns the reply lines. Calls must come in that order, and readResponse ends the
 * uploader because it closes the writer.
 */
package abbi.io.abbisdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class MultipartUploader {

    private final String boundary;
    private String charset;
    private HttpURLConnection connection;
    private PrintWriter writer;
    private OutputStream outputStream;

    public MultipartUploader(String url, String charset) throws IOException {

        this.charset = charset;
        // The boundary is "===" plus the current time in milliseconds plus "===", and every part
        // of this request uses it.
        boundary = "===" + System.currentTimeMillis() + "===";
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setRequestProperty("User-Agent", "Guide SDK Agent");

        // Headers must be set before this call, which connects.
        outputStream = this.connection.getOutputStream();

        // Part headers go through this autoflushing writer and file bytes go straight to
        // outputStream, so the writer is flushed before raw bytes are written.
        writer = new PrintWriter(new OutputStreamWriter(this.outputStream, charset), true);
    }

    public List readResponse() throws IOException {

        List<String> response = new ArrayList<String>();

        writer.append("\r\n").flush(); // CRLF before boundary
        // Gives "\r\n--===...===--\r\n", the closing delimiter after the last part.
        writer.append("--" + boundary + "--").append("\r\n");
        writer.close();

        // check response
        int status = connection.getResponseCode();
        // Only 200 returns the body; any other status disconnects and throws IOException.
        if (status == HttpURLConnection.HTTP_OK) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                response.add(line);
            }
            reader.close();
            connection.disconnect();
        } else {
            connection.disconnect();
            throw new IOException("Server returned non-OK status: " + status);
        }

        return response;
    }

    public void addFile(String fieldName, File file) throws IOException {

        // Filename and content type stay fixed regardless of file; guessContentTypeFromName gives
        // image/png for this name.
        String fileName = "screenshot.png";

        writer.append("--" + boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\""  + fieldName + "\"; filename=\"" + fileName + "\"")
                .append("\r\n");
        writer.append(
                "Content-Type: " + URLConnection.guessContentTypeFromName(fileName))
                .append(
                        "\r\n");
        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
        writer.append("\r\n");
        writer.flush();



        // The file is copied in 4096-byte chunks, so its size is not limited by memory.
        byte[] buf = new byte[4096];
        int bytesRead = 0;
        FileInputStream fin = new FileInputStream(file);
        try {
            while ((bytesRead = fin.read(buf)) != -1) {
                outputStream.write(buf, 0, bytesRead);
            }

            outputStream.flush();
        } finally {
            fin.close();
        }

        // Ends the part's data so the next boundary, or the closing one, starts on its own line.
        writer.append("\r\n");
        writer.flush();

    }
}
