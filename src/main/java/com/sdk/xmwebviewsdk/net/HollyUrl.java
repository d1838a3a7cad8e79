/*
 * Mutable statics shared by the whole process; the three unassigned fields stay null until
 * CommonUtils sets them, so read them only afterwards.
 */
package com.sdk.xmwebviewsdk.net;

/**
 * The cloud service's endpoints. CommonUtils sets domainUrl, commonInteUrl and uploadVoiceFileUrl
 * for the chosen environment; the WebRTC hosts are fixed.
 */
public class HollyUrl {

    public static String domainUrl;

    public static String commonInteUrl;

    public static String uploadVoiceFileUrl;

    public static String webRtcUrl = "https://webrtc.im-cloud.example";

    public static String webRtcTestUrl = "https://webrtc-ceshi.im-cloud.example";
}
