/*
 * Keeps each setting in a volatile static field, so a value set on one thread is visible to reads
 * on any other. Setters are public, while getters are package-private, so only classes in this
 * package can read the values back.
 */
package com.cocos.analytics.util;

/**
 * What init stores, read by the uploader. The collector's URL has no default: the app sets it.
 */
public final class AppConfig {
    private static volatile String channelId;
    private static volatile String appId;
    private static volatile String appSecret;
    /**
     * Stays null until setUploadUrl is called; upload sends nothing while it is null or empty.
     */
    private static volatile String uploadUrl;

    private AppConfig() {
    }

    public static void setChannelId(String channelId) {
        AppConfig.channelId = channelId;
    }

    static String getChannelId() {
        return channelId;
    }

    public static void setAppId(String appId) {
        AppConfig.appId = appId;
    }

    static String getAppId() {
        return appId;
    }

    public static void setAppSecret(String appSecret) {
        AppConfig.appSecret = appSecret;
    }

    static String getAppSecret() {
        return appSecret;
    }

    public static void setUploadUrl(String uploadUrl) {
        AppConfig.uploadUrl = uploadUrl;
    }

    static String getUploadUrl() {
        return uploadUrl;
    }
}
