/*
 * Sends a POST whose body is built from parmsMap and whose headers come from headerMap, then
 * returns the status code together with the whole reply as UTF-8 text. Both setters must be called
 * before doPost for their maps to count, and either map may be left null.
 */
package cn.dradaria.upgrade.util.encode;

import cn.dradaria.upgrade.constants.HttpConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Posts a parameter map as an url-encoded form and reads the reply, from the error stream for an
 * error status.
 */
public class HttpRequestor {
    /**
     * Values may be any object: doPost sends their toString and sends null as an empty value.
     */
    private Map<String, Object> parmsMap;
    private Map<String, String> headerMap;

    public void setParmsMap(Map<String, Object> parmsMap) {
        this.parmsMap = parmsMap;
    }

    public void setHeaderMap(Map<String, String> headerMap) {
        this.headerMap = headerMap;
    }

    public HttpRequestorResult doPost(String url) throws IOException {
        StringBuilder body = new StringBuilder();
        if (parmsMap != null) {
            for (Map.Entry<String, Object> entry : parmsMap.entrySet()) {
                // An ampersand goes before every pair except the first.
                if (body.length() > 0) {
                    body.append('&');
                }
                Object value = entry.getValue();
                // Key and value are both URL-encoded in the map's iteration order, so {"a": "x y",
                // "b": null} becomes a=x+y&b=.
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setReadTimeout(HttpConstants.HTTP_READ_TIME_OUT);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // These are set after Content-Type, so a "Content-Type" entry here replaces the form
            // type.
            if (headerMap != null) {
                for (Map.Entry<String, String> header : headerMap.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            int statusCode = connection.getResponseCode();
            // For a status of 400 or more the body comes from the error stream, which may be null;
            // the result is then an empty string.
            InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buff = new byte[4096];
                int numRead;
                while ((numRead = in.read(buff)) != -1) {
                    result.write(buff, 0, numRead);
                }
                in.close();
            }
            return new HttpRequestorResult(statusCode, result.toString("UTF-8"));
        } finally {
            // Runs even when writing or reading throws, and the IOException then reaches the
            // caller.
            connection.disconnect();
        }
    }

    public static class HttpRequestorResult {
        private final int statusCode;
        private final String result;

        HttpRequestorResult(int statusCode, String result) {
            this.statusCode = statusCode;
            this.result = result;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getResult() {
            return result;
        }
    }
}
