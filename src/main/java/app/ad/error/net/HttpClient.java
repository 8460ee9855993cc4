package app.ad.error.net;

import app.ad.error.Charsets;
import app.ad.error.net.connection.ConnectionProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Blocking HTTP calls of the SDK. Run them off the main thread. They never throw: a failed call
 * returns a response whose success is false.
 */
public class HttpClient {
    public final ConnectionProvider connectionProvider;

    public HttpClient(ConnectionProvider connectionProvider) {
        this.connectionProvider = connectionProvider;
    }

    public HttpResponse fetch(String url) {
        return request(url, "GET", null);
    }

    /**
     * A null body sends no request body. The response body is read for every status, from the
     * error stream when the status is 400 or more.
     */
    public HttpResponse request(String url, String method, String body) {
        HttpURLConnection connection = null;
        try {
            connection = connectionProvider.open(url);
            connection.setRequestMethod(method);
            if (body != null) {
                byte[] bytes = body.getBytes(Charsets.UTF_8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
            int statusCode = connection.getResponseCode();
            InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] bytes = in == null ? new byte[0] : readAll(in);
            return new HttpResponse(true, statusCode, bytes, new String(bytes, Charsets.UTF_8));
        } catch (Throwable e) {
            return new HttpResponse(false, 0, null, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
