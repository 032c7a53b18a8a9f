/*
 * The constructor opens the connection and its output stream, so all headers are fixed there.
 * Callers then add file parts in order through the shared stream out and call finish once. finish
 * closes the body with the final boundary, waits for the status and reads the reply.
 */
package com.melsavo.app.conexiones;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * A multipart/form-data POST over the same pinned HTTPS connection as Connector, with the token as
 * Authorization. finish() returns the body lines of a 200 reply and throws for any other status.
 */
public class MultipartRequest {

    private static final String CRLF = "\r\n";

    /**
     * Separates the parts; the multipart format needs it to be absent from the file contents.
     */
    private final String boundary = "----melsavo" + System.currentTimeMillis();
    private final String charset;
    private final HttpsURLConnection connection;
    private final OutputStream out;

    public MultipartRequest(String requestURL, String charset, String token) throws IOException {
        this.charset = charset;
        connection = (HttpsURLConnection) new URL(requestURL).openConnection();
        connection.setSSLSocketFactory(Connector.getSocketFactory());
        // 50000 ms, i.e. 50 seconds, for each of connecting and reading.
        connection.setReadTimeout(50000);
        connection.setConnectTimeout(50000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", token);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        // Getting the stream connects, so request properties can no longer be changed after this
        // line.
        out = connection.getOutputStream();
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        // Guessed from the file name's extension; an unknown one is sent as
        // application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(uploadFile.getName());
        write("--" + boundary + CRLF
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + uploadFile.getName() + "\"" + CRLF
                + "Content-Type: " + (type != null ? type : "application/octet-stream") + CRLF + CRLF);
        try (InputStream in = new FileInputStream(uploadFile)) {
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read returns -1 at end of file.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        // Ends this part's data, so the next boundary starts on its own line.
        write(CRLF);
    }

    public List<String> finish() throws IOException {
        // The closing boundary carries a trailing "--"; without it the server sees an unfinished
        // body.
        write("--" + boundary + "--" + CRLF);
        out.close();
        // Blocks until the server replies, after the body has been sent.
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Server returned status " + status);
        }
        List<String> response = new ArrayList<>();
        // Decoded with the same charset as the parts; readLine strips the line endings.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset))) {
            String line;
            while ((line = reader.readLine()) != null) {
                response.add(line);
            }
        }
        connection.disconnect();
        return response;
    }

    private void write(String text) throws IOException {
        out.write(text.getBytes(charset));
    }
}
