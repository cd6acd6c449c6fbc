/*
 * Minimal blocking HTTP client over HttpURLConnection that returns the UTF-8 body of a 200 reply
 * and null for anything else. Any other status, I/O failure or malformed URL is folded into that
 * null, so callers cannot tell the causes apart.
 */
package common.app.base.http;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpUtils {
    public static class HttpClient {
        public static String get(String url) {
            return request(url, null, null);
        }

        public static String post(String url, Map<String, String> headers, String body) {
            // A null body is sent as empty so output is still written, which makes
            // HttpURLConnection send a POST; get passes null to skip writing.
            return request(url, headers, body == null ? "" : body);
        }

        private static String request(String url, Map<String, String> headers, String body) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        conn.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                // Setting doOutput and writing the body must come before getResponseCode, which
                // sends the request.
                if (body != null) {
                    conn.setDoOutput(true);
                    conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
                }
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                return null;
            }
        }
    }
}
