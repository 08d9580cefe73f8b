/*
 * A single static helper that turns a parameter map into a 32-character signature string, keeping
 * no state between calls. A null map throws NullPointerException.
 */
package com.ixleria.downloader.utils;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 接口签名：除 sign 外的参数按名字排序，以 k=v 用 & 连接，取小写十六进制 MD5。
 * 值为 null 的参数不参与签名（表单里也不会发送）。
 */
public class CommonRequestParams {

    public static String getSign(Map<String, String> params) {
        List<String> keys = new ArrayList<String>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null && !"sign".equals(entry.getKey())) {
                keys.add(entry.getKey());
            }
        }
        // Natural String order compares character codes, so uppercase names sort before lowercase
        // ones: {b=2, a=1, B=3} gives "B=3&a=1&b=2".
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Values are joined as they are, without URL encoding.
            sb.append(key).append('=').append(params.get(key));
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns negative bytes into 0-255, so each byte gives exactly two digits
                // and the 16-byte digest gives 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // MD5 and UTF-8 are always present in Java, so this path is not expected; any failure
            // is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
