/*
 * Every CPU query is answered at once with UNKNOWN and feature 0; the timeout and keys are
 * ignored.
 */
package com.baidu.cyberplayer.utils;

/**
 * Stand-in for Baidu CyberPlayer's VersionManager (a native video decoder SDK that can't be had here).
 * It only answers the CPU check: no Baidu decoder exists for this machine, so the type is always
 * UNKNOWN and the app falls back to the system decoder.
 */
public class VersionManager {

    public enum CPU_TYPE {
        UNKNOWN, ARMV5_NORMAL, ARMV5_VFP, ARMV6_NORMAL, ARMV6_VFP, ARMV7_VFP, ARMV7_VFPV3, ARMV7_NEON, X86_NORMAL
    }

    public interface RequestCpuTypeAndFeatureCallback {
        void onComplete(CPU_TYPE type, int feature);
    }

    private static final VersionManager INSTANCE = new VersionManager();

    public static VersionManager getInstance() {
        return INSTANCE;
    }

    /** Answers on the calling thread: no decoder of this SDK matches this machine. */
    public void getCurrentSystemCpuTypeAndFeature(int timeout, String ak, String sk,
            RequestCpuTypeAndFeatureCallback callback) {
        callback.onComplete(CPU_TYPE.UNKNOWN, 0);
    }
}
