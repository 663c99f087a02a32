/*
 * Performs blocking GET requests with HttpURLConnection and returns the status code together with
 * the body, decoded as UTF-8, in an HttpResult. Every HTTP status, error or not, comes back as a
 * result. Only failures to connect or read surface as IOException. Each connection serves one
 * request and is disconnected afterwards.
 */
package eu.europa.ec.ecasmobile.client.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the HTTP requests of the ECAS client.
 */
public class EcasRestService {

    /**
     * Sends a GET request and reads the answer. The body of an error status is read too, so that
     * the caller can report the status.
     *
     * @param url the url to call
     * @return the status code and body of the answer
     * @throws IOException when the server cannot be reached or the answer cannot be read
     */
    public HttpResult get(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("GET");
            int statusCode = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, because getInputStream
            // throws for them. getErrorStream may return null when there is no body, and then the
            // body stays null.
            InputStream in = statusCode >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
            return new HttpResult(statusCode, in == null ? null : read(in));
        } finally {
            // Runs even when reading the body throws, so the connection is always released.
            connection.disconnect();
        }
    }

    /**
     * Copies the stream in chunks of 4096 bytes until read returns -1, then decodes all bytes at
     * once. A UTF-8 character split across two chunks therefore still decodes correctly. The
     * stream is closed even on failure.
     */
    private String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The status code and body of an answer.
     */
    public static class HttpResult {
        private final int statusCode;
        private final String body;

        public HttpResult(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getBody() {
            return body;
        }

        @Override
        public String toString() {
            return "HttpResult{statusCode=" + statusCode + ", body=" + body + "}";
        }
    }
}
