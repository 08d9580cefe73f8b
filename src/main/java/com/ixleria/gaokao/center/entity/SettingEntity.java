/*
 * Holds one user's wifi-only play and download flags as ints, built by SettingHelper from a
 * setting table row; the constructor sets all three fields, and the setters change only this
 * in-memory object.
 */
package com.ixleria.gaokao.center.entity;

public class SettingEntity {


    public String user_id;
    public int onlyWifiPlay=1;
    public int onlyWifiDownload=1;

    public SettingEntity(String user_id, int onlyWifiPlay, int onlyWifiDownload) {
        this.user_id = user_id;
        this.onlyWifiPlay = onlyWifiPlay;
        this.onlyWifiDownload = onlyWifiDownload;
    }

    public int getOnlyWifiPlay() {
        return onlyWifiPlay;
    }

    public void setOnlyWifiPlay(int onlyWifiPlay) {
        this.onlyWifiPlay = onlyWifiPlay;
    }

    public int getOnlyWifiDownload() {
        return onlyWifiDownload;
    }

    public void setOnlyWifiDownload(int onlyWifiDownload) {
        this.onlyWifiDownload = onlyWifiDownload;
    }
}
