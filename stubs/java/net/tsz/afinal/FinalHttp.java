package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for afinal's FinalHttp (the afinal Android library is served by no registry): real HTTP
 * with HttpURLConnection on a background thread, the body read as UTF-8 and handed to the callback
 * on the main thread. POST bodies are form-encoded UTF-8.
 */
public class FinalHttp {

    private static final int TIMEOUT_MS = 10000;

    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    /** Adds every header with a value; null values are skipped. */
    public void addHeader(Map<String, String> headerMap) {
        for (Map.Entry<String, String> e : headerMap.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                headers.put(e.getKey(), e.getValue());
            }
        }
    }

    public void get(String url, AjaxCallBack<? super String> callBack) {
        send(url, null, callBack);
    }

    public void post(String url, AjaxParams params, AjaxCallBack<? super String> callBack) {
        StringBuilder form = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.getUrlParams().entrySet()) {
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        send(url, form.toString().getBytes(StandardCharsets.UTF_8), callBack);
    }

    private void send(final String url, final byte[] body, final AjaxCallBack<? super String> callBack) {
        final Map<String, String> requestHeaders = new LinkedHashMap<String, String>(headers);
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(TIMEOUT_MS);
                    conn.setReadTimeout(TIMEOUT_MS);
                    for (Map.Entry<String, String> e : requestHeaders.entrySet()) {
                        conn.setRequestProperty(e.getKey(), headerValue(e.getValue()));
                    }
                    if (body != null) {
                        conn.setDoOutput(true);
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        conn.setFixedLengthStreamingMode(body.length);
                        OutputStream out = conn.getOutputStream();
                        out.write(body);
                        out.close();
                    }
                    final int status = conn.getResponseCode();
                    if (status >= 300) {
                        final String msg = conn.getResponseMessage();
                        deliver(callBack, null, new IOException("HTTP " + status + " " + msg), status, msg);
                    } else {
                        deliver(callBack, readBody(conn.getInputStream()), null, status, null);
                    }
                } catch (IOException | RuntimeException e) {
                    deliver(callBack, null, e, 0, e.toString());
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }, "FinalHttp").start();
    }

    private static void deliver(final AjaxCallBack<? super String> callBack, final String body,
            final Throwable error, final int status, final String msg) {
        // Only onSuccess or onFailure is ever called here, while afinal's FinalHttp also calls
        // onStart before sending the request.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    callBack.onSuccess(body);
                } else {
                    callBack.onFailure(error, status, msg);
                }
            }
        });
    }

    private static String readBody(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) != -1; ) {
                buf.write(chunk, 0, n);
            }
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /** HTTP header values carry no raw non-ASCII text (the app name is Chinese): percent-encode those bytes as UTF-8. */
    private static String headerValue(String value) {
        StringBuilder sb = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            if (b >= 0x20 && b < 0x7f) {
                sb.append((char) b);
            } else {
                sb.append(String.format("%%%02X", b & 0xff));
            }
        }
        return sb.toString();
    }
}
