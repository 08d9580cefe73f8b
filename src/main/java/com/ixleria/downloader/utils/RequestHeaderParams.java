/*
 * Collects device and app details into a string map for request headers. getHeaderMap calls one
 * getter per key. Most getters compute their value once and cache it in a public static field,
 * where null means not yet known. The vendor and network getters read fresh each time, while
 * protocol_version, channel and mobile return whatever was assigned to them from outside. Because
 * the fields are public and static, assigning one, or setting it back to null to force a
 * recompute, changes every later header map.
 */
package com.ixleria.downloader.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 请求头信息
 */
public class RequestHeaderParams {

    /**
     * Rebuilt on every getHeaderMap call. Callers receive the object this field holds, so any
     * change they make lasts only until the next call.
     */
    private static Map<String, String> headerMap;

    //应用名称
    public static String app_name = null;

    //应用版本号
    public static String version = null;

    //协议版本
    public static String protocol_version;

    //手机串号
    public static String imei = null;

    //手机Mac地址
    public static String mac_address = null;

    //设备平台
    public static String platform = null;

    //机型,如：RevoTAB,rk30sdk
    public static String model = null;

    //像素，如1280*800
    public static String screensize = null;

    //生产厂商,如：Acer,Motorola
    public static String vendor = null;

    //渠道标记
    public static String channel = null;

    //网络
    public static String network = null;

    //手机号
    public static String mobile = null;

    /**
     * Keys are the lowercase field names. HashMap accepts null values, so an unset field such as
     * channel appears as a key mapped to null rather than being left out.
     */
    public static Map<String, String> getHeaderMap(Context context) {
        headerMap = new HashMap<>();
        headerMap.put("app_name", getApp_name(context));
        headerMap.put("version", getVersion(context));
        headerMap.put("protocol_version", getProtocol_version());
        headerMap.put("imei", getImei(context));
        headerMap.put("mac_address", getMac_address(context));
        headerMap.put("platform", getPlatform(context));
        headerMap.put("model", getModel());
        headerMap.put("screensize", getScreensize(context));
        headerMap.put("vendor", getVendor());
        headerMap.put("channel", getChannel());
        headerMap.put("network", getNetwork(context));
        headerMap.put("mobile", getMobile());
        return headerMap;
    }

    public static String getApp_name(Context context) {
        PackageManager pm = null;
        ApplicationInfo ai = null;
        // The label is looked up only while app_name is still null; the first label obtained is
        // then reused on every later call.
        if (app_name == null) {
            try {
                pm = context.getApplicationContext().getPackageManager();
                ai = pm.getApplicationInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e){
                ai = null;
            }
            app_name = (String) pm.getApplicationLabel(ai);
        }
        return app_name;
    }

    public static String getVersion(Context context) {
        PackageManager manager;
        PackageInfo info;
        // If the package lookup fails, version stays null and the lookup is tried again on the
        // next call.
        if (version == null) {
            manager = context.getPackageManager();
            try {
                info = manager.getPackageInfo(context.getPackageName(), 0);
                version = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return version;
    }

    public static String getProtocol_version() {
        return protocol_version;
    }

    /**
     * The first non-null result from TelephonyManager is cached; a null result leaves imei null,
     * so the next call queries again.
     */
    public static String getImei(Context context) {
        if (imei == null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        }
        return imei;
    }

    /**
     * Read from the current Wi-Fi connection info once and then reused, even if the connection
     * changes.
     */
    public static String getMac_address(Context context) {
        if (mac_address == null) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            mac_address = info.getMacAddress();
        }
        return mac_address;
    }

    /**
     * Chooses pad or phone by isPad and appends Build.VERSION.RELEASE to the android_pad_ or
     * android_phone_ prefix. setPlatform can override the cached value.
     */
    public static String getPlatform(Context context) {
        if (platform == null) {
            if (isPad(context)) {
                platform = "android_pad_" + Build.VERSION.RELEASE;
            } else {
                platform = "android_phone_" + Build.VERSION.RELEASE;
            }
        }
        return platform;
    }

    /**
     * 根据屏幕尺寸判断是Pad（>=7英寸）还是Phone
     *
     * @param context
     * @return 是Pad时返回true
     */
    private static boolean isPad(Context context) {

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();

        DisplayMetrics dm = new DisplayMetrics();

        display.getMetrics(dm);

        // Width and height in inches are pixels over dpi, and the diagonal is their hypotenuse.
        // For example, 1280 by 800 pixels at 160 dpi gives 8 and 5 inches, and sqrt(64 + 25) ≈
        // 9.43, so the device counts as a pad.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);

        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);

        double screenInches = Math.sqrt(x + y);// 屏幕尺寸

        // A diagonal of exactly 7.0 inches counts as a pad.
        if (screenInches >= 7.0) {
            return true;
        }
        return false;
    }

    public static void setPlatform(String platform) {
        RequestHeaderParams.platform = platform;
    }

    public static String getModel() {
        if (model == null) {
            // Joins manufacturer and model with a comma; getVendor returns the manufacturer alone.
            model = Build.MANUFACTURER + "," + Build.MODEL;
        }
        return model;
    }

    public static String getScreensize(Context context) {
        if (screensize == null) {
            DisplayMetrics mDisplayMetrics = new DisplayMetrics();
            // 获取 WindowManager 对象
            WindowManager mWM = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            // 得到默认显示器的屏幕参数
            mWM.getDefaultDisplay().getMetrics(mDisplayMetrics);

            // 获取屏幕的宽和高： px 为单位
            int mWidthPixels = mDisplayMetrics.widthPixels;
            int mHeightPixels = mDisplayMetrics.heightPixels;
            // Uses the pixel size reported on the first call, e.g. 1280*800. The cached string is
            // not updated if the display metrics later change, such as after rotation.
            screensize = mWidthPixels + "*" + mHeightPixels;
        }
        return screensize;
    }

    public static String getVendor() {
        return Build.MANUFACTURER;
    }

    public static String getChannel() {
        return channel;
    }

    /**
     * Wi-Fi returns wifi without touching the network field. A mobile subtype listed below stores
     * 2g, 3g or 4g, and no active or available network stores N. An unknown or unlisted subtype,
     * or any other type name, returns the field unchanged, so the result can be null or left over
     * from an earlier call.
     */
    public static String getNetwork(Context context) {
        ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nwinfo = null;
        if (cManager != null) {
            nwinfo = cManager.getActiveNetworkInfo();
            if (nwinfo != null && nwinfo.isAvailable()) {
                String typename = nwinfo.getTypeName();
                if (typename != null) {
                    if (typename.equalsIgnoreCase("WIFI")) {
                        return "wifi";
                    } else if (typename.equalsIgnoreCase("MOBILE")) {
                        int type = nwinfo.getSubtype();
                        switch (type) {
                            // Breaks without assigning, so the last stored value is returned.
                            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                                break;
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                                network = "2g";
                                break;
                            case TelephonyManager.NETWORK_TYPE_EDGE: // Enhanced Data GSM Environment
                                network = "2g";
                                break;
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                                network = "3g";
                                break;
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                                network = "2g";
                                break;
                            case TelephonyManager.NETWORK_TYPE_EVDO_0: // EVDO rev0 (3G)
                                network = "3g";
                                break;
                            case TelephonyManager.NETWORK_TYPE_EVDO_A: // EVDO revA (3G)
                                network = "3g";
                                break;
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                                network = "2g";
                                break;
                            case TelephonyManager.NETWORK_TYPE_HSDPA: // High-Speed Downlink Packet Access
                                network = "3g";
                                break;
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                                network = "3g";
                                break;
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                                network = "3g";
                                break;
                            case TelephonyManager.NETWORK_TYPE_IDEN: // Integrated Digital Enhanced Network
                                network = "2g";
                                break;
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                network = "3g";
                                break;
                            // LTE is the only subtype mapped to 4g here.
                            case TelephonyManager.NETWORK_TYPE_LTE:
                                network = "4g";
                                break;
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                                network = "3g";
                                break;
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                                network = "3g";
                                break;
                        }
                    }
                }
            } else {
                network = "N";
            }
        } else {
            network = "N";
        }
        return network;
    }

    public static String getMobile() {
        return mobile;
    }

    public static void setMobile(String mobile) {
        RequestHeaderParams.mobile = mobile;
    }
}
