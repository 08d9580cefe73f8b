package net.ixleria.koolearnvideolib;

/**
 * 百度 CyberPlayer 原生解码器的播放器。本机没有百度解码库（VersionManager 只报 UNKNOWN），
 * 所以它和 MainVideoLibActivity 一样用系统解码器播放，返回值也相同。
 */
public class BMainVideoLibActivity extends MainVideoLibActivity {
}
