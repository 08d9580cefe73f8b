package net.tsz.afinal.http;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for afinal's AjaxParams (the afinal Android library is served by no registry): the form
 * parameters of one FinalHttp request. Null keys and values are left out.
 */
public class AjaxParams {

    private final ConcurrentHashMap<String, String> urlParams = new ConcurrentHashMap<String, String>();

    /**
     * put takes only strings here, while afinal's AjaxParams also takes files for multipart
     * upload.
     */
    public void put(String key, String value) {
        if (key != null && value != null) {
            urlParams.put(key, value);
        }
    }

    /** The live parameter map (the app signs it before posting). */
    public ConcurrentHashMap<String, String> getUrlParams() {
        return urlParams;
    }
}
