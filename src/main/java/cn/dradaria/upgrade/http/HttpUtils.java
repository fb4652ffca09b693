/*
 * Sends one HTTP POST and returns the decoded response body. The request body is written as raw
 * bytes with fixed timeouts. A 200 response is read line by line into a string. A 600 response's
 * error body is only logged, and any other status leaves the content null. The connection is
 * always disconnected, and the collected text, possibly null, is passed to
 * CommonUtils.decodeResult together with the app id and key.
 */
package cn.dradaria.upgrade.http;

import cn.dradaria.upgrade.constants.HttpConstants;
import cn.dradaria.upgrade.util.CommonUtils;
import cn.dradaria.upgrade.util.Ulog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * @ClassName: HttpUtils
 * @Description: http请求接口
 */
public class HttpUtils {
    private static final String TAG = "HttpUtils";

    /**
     * @Function: post
     * @Description: Http POST请求，返回解密后的结果
     * @param params 请求参数
     * @throws IOException 
     */
    public static String post(String requestUrl, String params, 
            String appId, String appKey) 
            throws IOException {
        DataOutputStream requestStream;
        String httpContent = null;
        URL url = null;
        HttpURLConnection httpClient = null;
        try {
            url = new URL(requestUrl);

            httpClient = (HttpURLConnection) url.openConnection();
            // Output must be enabled before getOutputStream can be used to send the request body.
            httpClient.setDoOutput(true);
            httpClient.setRequestMethod("POST");
            httpClient.setUseCaches(false);
            httpClient.setConnectTimeout(HttpConstants.HTTP_TIME_OUT);
            httpClient.setReadTimeout(HttpConstants.HTTP_READ_TIME_OUT);

            requestStream = new DataOutputStream(httpClient.getOutputStream());
            // writeBytes keeps only the low eight bits of each char, so params must already be
            // ASCII text.
            requestStream.writeBytes(params);
            requestStream.flush();

            // getResponseCode completes the request and blocks until the status line arrives or
            // the read timeout expires.
            int responseCode = httpClient.getResponseCode();
            Ulog.e(TAG, "HttpResponseCode:" + responseCode);
            // Only status 200 assigns httpContent; every other status returns the decoded form of
            // null.
            if(responseCode == 200) {
                // 返回正常response
                InputStream iStream = httpClient.getInputStream();
                BufferedInputStream bs = new BufferedInputStream(iStream);
                StringBuilder str = new StringBuilder();
                // The bytes are decoded with the platform default charset.
                BufferedReader bReader = new BufferedReader(new InputStreamReader(bs));
                String temp;
                while ((temp = bReader.readLine()) != null) {
                    str.append(temp);
                    // readLine strips line terminators, so each line gets "\n" back; a body
                    // "a\r\nb" becomes "a\nb\n".
                    str.append("\n");
                }
                httpContent = str.toString();
                iStream.close();
            }else if(responseCode == 600) {
                // 返回加密报错
                InputStream iStream = httpClient.getErrorStream();
                BufferedInputStream bs = new BufferedInputStream(iStream);
                StringBuilder str = new StringBuilder();
                BufferedReader bReader = new BufferedReader(new InputStreamReader(bs));
                String temp;
                while ((temp = bReader.readLine()) != null) {
                    str.append(temp);
                    str.append("\n");
                }
                iStream.close();
                // The error text goes only to the log; httpContent stays null.
                Ulog.e(TAG, "encrypt 600 Error!!!:" + str.toString());
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // MalformedURLException is an IOException, so callers see a single failure type and
            // map it to NET_ERROR.
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }finally {
            if(null != httpClient) {
                // Runs on both the success path and the rethrow path, so the connection is
                // released either way.
                httpClient.disconnect();
            }
        }
        
        Ulog.d(TAG, "httpContent:" + httpContent);
        // Decoding runs even when httpContent is null, for example on a 600 or 404 response.
        return CommonUtils.getInstance().decodeResult(httpContent, appId, appKey);
    }
}
