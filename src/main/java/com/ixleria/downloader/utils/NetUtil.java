/*
 * Network helpers. One method maps the active connection to the small codes listed above, one
 * builds plain GET connections, and one runs a form POST at once through commons-httpclient. Both
 * request paths share the same 15-second limits for connecting and for reading. The POST skips
 * null headers and null parameters, the same way the signature helper skips null values.
 */
package com.ixleria.downloader.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.PostMethod;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 网络工具。网络类型：0 无网络，1 2G，2 3G，3 4G，4 WIFI，5 其他网络。
 */
public final class NetUtil {

    /**
     * In milliseconds, used for the connect and read timeouts of both the GET connection and the
     * POST client.
     */
    private static final int TIMEOUT = 15000;

    private NetUtil() {
    }

    public static int getNetWorkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and having no active network both end up as 0 below.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 4;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            // Only mobile networks are split by subtype: LTE gives 3 and the five older types
            // listed give 1.
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return 1;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return 3;
                // Every other mobile subtype, unknown ones included, counts as 2.
                default:
                    return 2;
            }
        }
        // A network that is connected but is neither WiFi nor mobile, such as Ethernet, gives 5.
        return 5;
    }

    /**
     * 普通 GET 连接：不带 Range、不压缩（保证 Content-Length 准确），跟随重定向。
     */
    public static HttpURLConnection buildConnection(String url) throws Exception {
        // openConnection does not connect yet; the request goes out only when the caller connects
        // or reads.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setRequestMethod("GET");
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("Accept-Encoding", "identity");
        return conn;
    }

    /**
     * 同步执行一个表单 POST，返回已执行的请求。设置了 http.proxyHost 时经由该代理。
     */
    public static HttpMethod buildPostMethod(String url, Map<String, String> headers, Map<String, String> params) throws Exception {
        HttpClient client = new HttpClient();
        client.getHttpConnectionManager().getParams().setConnectionTimeout(TIMEOUT);
        client.getHttpConnectionManager().getParams().setSoTimeout(TIMEOUT);
        String proxyHost = System.getProperty("http.proxyHost");
        // A missing or empty proxyHost means a direct connection.
        if (proxyHost != null && proxyHost.length() > 0) {
            // The port defaults to 80, and a non-numeric http.proxyPort throws
            // NumberFormatException to the caller.
            client.getHostConfiguration().setProxy(proxyHost, Integer.parseInt(System.getProperty("http.proxyPort", "80")));
        }
        PostMethod post = new PostMethod(url);
        // Form values are encoded as UTF-8, the same encoding getSign uses when it hashes them.
        post.getParams().setContentCharset("UTF-8");
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getValue() != null) {
                    post.addRequestHeader(entry.getKey(), entry.getValue());
                }
            }
        }
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Null values are skipped here as in getSign, so a map signed by getSign and sent
                // here covers the same fields.
                if (entry.getValue() != null) {
                    post.addParameter(entry.getKey(), entry.getValue());
                }
            }
        }
        // Blocks until the response arrives, and an HTTP error status does not throw. Callers must
        // read the status and body from the returned method.
        client.executeMethod(post);
        return post;
    }
}
